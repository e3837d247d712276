/*
 * Runs the search screen: a text box, a suggestion list under it, and a pager with a hot tab and a
 * history tab. Each text change broadcasts whether the box is empty. For non-empty text it also
 * asks a search index endpoint for suggestions, which are shown only if the box still holds the
 * text that was sent. A newline in the text, the search icon and a tapped suggestion all go to
 * startSearch. startSearch records the term, refreshes the history tab and opens
 * SearchRelActivity. onCreate runs initPager first so that history exists before any search can
 * start.
 */
package com.jalvonex.kuaiyou.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.adapters.PagerAdapter;
import com.jalvonex.kuaiyou.adapters.ScrollingTabsAdapter;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.database.DatabaseOperator;
import com.jalvonex.kuaiyou.fragments.SearchHistoryFragment;
import com.jalvonex.kuaiyou.fragments.SearchHotFragment;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.selfViews.SearchScrollableTabView;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.jalvonex.kuaiyou.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySearch extends BaseActivity {

    private static final String TAG = "ActivitySearch";

    /**
     * Set in initPager; startSearch calls updateList on it so the history tab shows a new term at
     * once.
     */
    private SearchHistoryFragment history;

    private ImageView searchImageView;
    private EditText editText;

    private ListView associationListView;
    private SearchAssociationAdapter sAdapter;

    /**
     * One client serves every suggestion request. Earlier requests are not cancelled, so parseData
     * checks each reply against the current text.
     */
    private AsyncHttpClient httpClient = new AsyncHttpClient();

    /**
     * The latest text seen by afterTextChanged, also refreshed in onResume. Suggestion replies are
     * compared with it to drop answers for text that has since changed.
     */
    private String keyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        searchImageView = (ImageView) findViewById(R.id.search_button);
        searchImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startSearch(editText.getText().toString(), true);
            }
        });

        initPager();

        editText = (EditText) findViewById(R.id.search_text);
        associationListView = (ListView) findViewById(R.id.associationList);
        sAdapter = new SearchAssociationAdapter(this);
        associationListView.setAdapter(sAdapter);
        associationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startSearch(sAdapter.getItem(position).toString(), true);
            }
        });

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Hides the suggestion list as soon as the box is empty. Non-empty text leaves it
                // as it is until a reply arrives.
                if (Utils.isEmpty(s.toString())) {
                    associationListView.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                LogUtil.w(TAG,s.toString());
                keyword = s.toString();
                // The keyboard's enter key adds a newline, which is taken as a submit. The code
                // assumes the newline is the last character and drops it, so "abc\n" searches
                // "abc" and a lone "\n" becomes "", which startSearch rejects with a toast.
                // Clearing the box afterwards runs afterTextChanged again with empty text.
                if (keyword.contains("\n")) {
                    keyword = editText.getText().toString();
                    keyword = keyword.substring(0, keyword.length() -1);
                    startSearch(keyword, true);
                    editText.setText("");
                } else {
                    // Broadcasts action "notnull" with issearch 1 for non-empty text and 0 for
                    // empty text, so other parts of the app can follow whether the box is empty.
                    Intent intent = new Intent();
                    intent.setAction("notnull");
                    if (!keyword.isEmpty()) {
                        intent.putExtra("issearch", 1);
                    } else {
                        intent.putExtra("issearch", 0);
                    }
                    sendBroadcast(intent);
                    if (!Utils.isEmpty(keyword)) {
                        // The keyword is URL-encoded into the query string, so "a b" is sent as
                        // "a+b".
                        String url = String.format("http://v1.android.search.example/api/searchindex?keyword=%s", URLEncoder.encode(keyword));
                        // Captures the text this request was made for. The reply handler compares
                        // it with the field keyword, which may have changed by the time the reply
                        // arrives.
                        final String typed = keyword;
                        httpClient.get(url, new MsgpackHttpResponseHandler(ActivitySearch.this, url, false) {
                            @Override
                            public void onSuccess(JSONObject response) {
                                try {
                                    parseData(response);
                                } catch (JSONException e) {
                                    LogUtil.e(TAG, e.getMessage(), e);
                                }
                            }
                            @Override
                            public void onFailure(Throwable e) {
                                LogUtil.e(TAG, e.getMessage(), e);
                            }
                            private void parseData(JSONObject response)
							        throws JSONException {
								// Only a reply whose "c" is 200 is used. "v"."list" is read as
								// text and parsed by Gson into strings. A null or empty list
								// leaves the current suggestions as they are, and so does a reply
								// for text that is no longer in the box.
								if (response.getInt("c") == 200) {
                                    String keyList = response.getJSONObject("v").getString("list");
                                    Type listType = new TypeToken<ArrayList<String>>() {}.getType();
                                    Gson gson = new Gson();
                                    List<String> keywords = gson.fromJson(keyList, listType);
                                    if (keywords != null && keywords.size() > 0 && typed.equals(keyword)) {
                                        sAdapter.setKeywords(keywords);
                                        sAdapter.notifyDataSetChanged();
                                        // Only shows a hidden list. If the list is already
                                        // visible, the new keywords just redraw it.
                                        if (associationListView.getVisibility() == View.GONE) {
                                            associationListView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
							}
                        });
                    }
                }
            }
        });
    }

    /**
     * Pages are added hot first and history second. An offscreen limit equal to the page count
     * keeps both fragments alive, so history is still attached when updateList is called from
     * another tab.
     */
    private void initPager() {
        FragmentManager manager = getSupportFragmentManager();
        PagerAdapter mPagerAdapter = new PagerAdapter(manager);

        history = SearchHistoryFragment.newInstance();
        mPagerAdapter.addFragment(SearchHotFragment.newInstance());
        mPagerAdapter.addFragment(history);

        ViewPager mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setPageMargin(getResources().getInteger(R.integer.viewpager_margin_width));
        mViewPager.setPageMarginDrawable(R.drawable.viewpager_margin);
        mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());
        mViewPager.setAdapter(mPagerAdapter);

        initScrollableTabs(mViewPager);
    }

    /**
     * Tab titles come from the search_tab_titles array, and the tab strip is bound to the same
     * pager so tabs and pages move together.
     */
    private void initScrollableTabs(ViewPager mViewPager) {
        SearchScrollableTabView mScrollingTabs = (SearchScrollableTabView) findViewById(R.id.scrollingTabs);
        ScrollingTabsAdapter mScrollingTabsAdapter = new ScrollingTabsAdapter(this,
                getResources().getStringArray(R.array.search_tab_titles));
        mScrollingTabs.setAdapter(mScrollingTabsAdapter);

        mScrollingTabs.setViewPager(mViewPager);
    }

    /**
     * 从搜索框开始搜索
     */
    public void startSearch(String content, boolean from) {
        // Empty input only shows a short toast. The "from" parameter is not read.
        if (Utils.isEmpty(content)) {
            Toast.makeText(this, "搜索内容不能为空", Toast.LENGTH_SHORT).show();
        } else {
            // Logs a Flurry event with the term under "Key_Word" before the term is saved.
            Map<String, String> map = new HashMap<String, String>();
            map.put("Key_Word", content);
            FlurryAgent.logEvent(Constants.KUAIGAME_SEARCH, map);
            // Saves or updates the term in the search history table, then has the history tab
            // reload it.
            DatabaseOperator.getInstance(this).insertOrUpdateSearch(content);
            history.updateList();

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("keyword", content);
            intent.putExtras(bundle);
            intent.setClass(this, SearchRelActivity.class);
            startActivity(intent);
            // Clearing the box runs afterTextChanged with empty text, which broadcasts issearch 0.
            // The suggestion list is then hidden explicitly.
            editText.setText("");
            associationListView.setVisibility(View.GONE);
        }
    }

    /**
     * Back hands control to BaseActivity.exit and consumes the event. Other keys go to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit(this);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Broadcasts the box's empty or non-empty state again when the screen comes back, because no
     * text change happens while it is paused.
     */
    @Override
    protected void onResume() {
        keyword = editText.getText().toString();
        Intent intent = new Intent();
        intent.setAction("notnull");
        if (!keyword.isEmpty()) {
            intent.putExtra("issearch", 1);
        } else {
            intent.putExtra("issearch", 0);
        }
        sendBroadcast(intent);

        super.onResume();
    }

    /**
     * Lets other code hide the suggestion list directly.
     */
    public void listviewgone() {
        associationListView.setVisibility(View.GONE);
    }

    /**
     * Holds the suggestion strings. setKeywords swaps in the reply's list object rather than
     * copying it, and clear empties whichever list is current, in place.
     */
    class SearchAssociationAdapter extends BaseAdapter {

        private List<String> keywords = new ArrayList<String>();
        private LayoutInflater vi;

        public SearchAssociationAdapter(Activity activity) {
            vi = LayoutInflater.from(activity);
        }

        public void setKeywords(List<String> keywords) {
            this.keywords = keywords;
        }

        public void clear() {
            keywords.clear();
        }

        @Override
        public int getCount() {
            return keywords.size();
        }

        @Override
        public Object getItem(int position) {
            return keywords.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class Holder {
            TextView keyword;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder viewHolder;

            // Rows are reused through the Holder tag. A recycled row without a tag is inflated
            // fresh.
            if (convertView == null || convertView.getTag() == null) {
                viewHolder = new Holder();
                convertView = vi.inflate(R.layout.search_association_list_item, null);
                viewHolder.keyword = (TextView) convertView.findViewById(R.id.keyword);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (Holder) convertView.getTag();
            }

            viewHolder.keyword.setText(keywords.get(position));

            return convertView;
        }
    }

}
