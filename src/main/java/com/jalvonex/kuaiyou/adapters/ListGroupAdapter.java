/*
 * Shows VisitBookModel books under letter headers and lets a fast-scroll ListView jump between
 * letters through SectionIndexer. addBookList gives each book a firstLetter, sorts every book by
 * it and rebuilds sections and alphaIndexer. The SectionIndexer methods and the header logic in
 * getView read those structures, so they only have data after addBookList has run. getView shows a
 * row's letter header only when its letter differs from the row above it.
 */
package com.jalvonex.kuaiyou.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.bean.VisitBookModel;
import com.jalvonex.kuaiyou.selfViews.RecyclingImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ListGroupAdapter extends BaseAdapter implements SectionIndexer {
	private List<VisitBookModel> list = new ArrayList<VisitBookModel>();
	private LayoutInflater mInflater;
	private HashMap<String, Integer> alphaIndexer;
	private String[] sections;
	ImageLoader imageLoader = ImageLoader.getInstance();

	public ListGroupAdapter(Context mContext) {
		this.mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * Returns a random uppercase letter from A to Z; ch does not affect the result, so a book can
	 * land under a different letter on each call.
	 */
	private String getPinYinHeadChar(char ch) {
		// 模拟A-Z随机
		int word = (int) (Math.random() * 26 + 65);
		return String.valueOf((char) word);
	}

	/**
	 * Appends the new books, then redraws letters for the whole list, earlier books included, and
	 * re-sorts it. sections has one slot per book plus a leading "#", so letters repeat: sorted
	 * letters B, B, D give sections [#, B, B, D] and alphaIndexer {#:0, B:0, D:2}.
	 */
	public void addBookList(ArrayList<VisitBookModel> books) {
		list.addAll(books);
		alphaIndexer = new HashMap<String, Integer>();
		sections = new String[list.size() + 1];
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).book_name != null) {
				list.get(i).firstLetter = getPinYinHeadChar(list.get(i).book_name
						.charAt(0));
			}
		}
		Collections.sort(list, new Comparator<VisitBookModel>() {
			public int compare(VisitBookModel book, VisitBookModel book1) {
				return book.firstLetter.compareTo(book1.firstLetter);
			}
		});
		for (int i = 0; i < list.size(); i++) {
			// 当前首字母
			String currentStr = list.get(i).firstLetter;
			sections[i + 1] = currentStr;
			// Only the first position of each letter is kept, and a jump to that letter lands
			// there.
			if (!alphaIndexer.containsKey(currentStr)) {
				alphaIndexer.put(currentStr, i);
			}
		}
		sections[0] = "#";
		alphaIndexer.put("#", 0);

		notifyDataSetChanged();
	}

	/**
	 * Leaves sections and alphaIndexer unchanged and does not notify the view.
	 */
	public void clean() {
		list.clear();
	}

	class ViewHolder {
		RecyclingImageView iv;
		TextView sItemTitle;
		TextView sItemAuthor;
		TextView sItemPart;
		TextView sItemSub;
		TextView firstLetter;
		LinearLayout letterLayout;
	}

	public HashMap<String, Integer> getAlphaIndexer() {
		return alphaIndexer;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getPositionForSection(int i) {
		// Maps a section slot to the first row with its letter; in the example above, slot 2 (B)
		// gives row 0.
		return alphaIndexer.get(sections[i]);
	}

	@Override
	public int getSectionForPosition(int position) {
		// 当前汉语拼音首字母
		String currentStr = list.get(position).firstLetter;

		// Returns the first slot that holds the row's letter, so with [#, B, B, D] a B row gives 1
		// and a D row gives 3; returns 0 ("#") if no slot matches.
		for (int i = 0; i < sections.length; i++) {
			if (sections[i].equals(currentStr)) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.books, null);
			holder.letterLayout = (LinearLayout) convertView
					.findViewById(R.id.letter_layout);
			holder.firstLetter = (TextView) convertView
					.findViewById(R.id.first_letter);
			holder.iv = (RecyclingImageView) convertView
					.findViewById(R.id.sItemIcon);
			holder.sItemTitle = (TextView) convertView
					.findViewById(R.id.sItemTitle);
			holder.sItemAuthor = (TextView) convertView
					.findViewById(R.id.sItemAuthor);
			holder.sItemPart = (TextView) convertView
					.findViewById(R.id.sItemPart);
			holder.sItemSub = (TextView) convertView.findViewById(R.id.sItemSub);
			convertView.setTag(holder);
		}

		VisitBookModel book = list.get(position);
		holder.sItemTitle.setText(book.book_name);
		// The "@@" separators in the author string become two spaces.
		holder.sItemAuthor.setText(book.book_author.replaceAll("@@", "  "));
		// progresstype "1" shows the ongoing "updated to N" label and any other value shows the
		// completed "N in total" label, N being totalpart.
		if (book.progresstype == "1" || "1".equals(book.progresstype)) {
			holder.sItemPart.setText("更新至" + book.totalpart + "话");
		} else {
			holder.sItemPart.setText("已完结,共" + book.totalpart + "话");
		}
		if (book.key_name == null || book.key_name == ""
				|| "".equals(book.key_name)) {
			holder.sItemSub.setText(book.subject_name);
		} else {
			// At most the first two comma-separated keys follow the subject: subject S with keys
			// "a,b,c" shows "S、a、b".
			String[] keys = book.key_name.split(",");
			if (keys != null && keys.length > 0) {
				String sub = book.subject_name + "、" + keys[0];
				if (keys.length > 1) {
					sub = sub + "、" + keys[1];
				}
				holder.sItemSub.setText(sub);
			}
		}
		imageLoader.displayImage(book.coverurl, holder.iv);
		String currentStr = book.firstLetter;
		// Row 0 is compared with a space, which no A-Z letter equals, so the first row always
		// shows its header.
		String previewStr = (position - 1) >= 0 ? list.get(position - 1).firstLetter
				: " ";
		if (!currentStr.equals(previewStr)) {
			holder.letterLayout.setVisibility(View.VISIBLE);
			holder.firstLetter.setText(currentStr);
		} else {
			holder.letterLayout.setVisibility(View.GONE);
		}
		return convertView;
	}

}
