/*
 * Shows home-page ads as image pages in a ViewPager that appears endless, and opens the screen or
 * sends the broadcast that matches each ad's type when its image is tapped. setData swaps in a new
 * list and forces the pager to rebuild its pages. instantiateItem maps any pager position back
 * onto the list and loads the ad image through the shared ImageLoader.
 */
package com.jalvonex.kuaiyou.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.activity.ActivityAdPage;
import com.jalvonex.kuaiyou.activity.HomeGameDetailActivity;
import com.jalvonex.kuaiyou.activity.HomeGameNewsActivity;
import com.jalvonex.kuaiyou.activity.HomeMitoMoreActivity;
import com.jalvonex.kuaiyou.activity.HotGameDetailActivity;
import com.jalvonex.kuaiyou.activity.InforDetailActivity;
import com.jalvonex.kuaiyou.bean.IndexAd;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.selfViews.TopRecyclingImageView;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

	private Context context;
	/**
	 * Starts as an empty list, so an adapter made with only a Context builds no pages until
	 * setData is called; setData must not be given null, because instantiateItem calls size() on
	 * it.
	 */
	private List<IndexAd> ads = new ArrayList<IndexAd>();

	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Ad images are cached in memory and on disc and decoded as RGB_565, with separate placeholder
	 * drawables for an empty URI, for loading and for failure.
	 */
	private DisplayImageOptions topOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.showImageForEmptyUri(R.drawable.index_top_loadempty)
			.showImageOnLoading(R.drawable.index_top_loading)
			.showImageOnFail(R.drawable.index_top_fail)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	public ViewPagerAdapter(List<IndexAd> ads, Context context) {
		this.ads = ads;
		this.context = context;
	}

	public ViewPagerAdapter(Context context){
		this.context=context;
	}

	public void setData(List<IndexAd> ads) {
		this.ads = ads;
		this.notifyDataSetChanged();
	}

	/**
	 * Pages made before setData (empty ones while there were no ads) are made again from the new
	 * ads.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page key returned by instantiateItem is the inflated view itself, so identity
		// comparison is enough.
		return view == object;
	}

	@Override
	public int getCount() {
		// The count is effectively unbounded so the user can keep swiping either way;
		// instantiateItem wraps each position onto the real list.
		return Integer.MAX_VALUE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the same view that instantiateItem added to the container.
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = null;

		// With no ads, null is returned and nothing is added to the container.
		if (ads.size() < 1) {
			return view;
		}

		view = LayoutInflater.from(context).inflate(R.layout.item_viewpager, container,false);
		TopRecyclingImageView imageview = (TopRecyclingImageView) view.findViewById(R.id.image);

		// Wraps the position with modulo; with 3 ads, position 7 gives 7 % 3 = 1, the second ad.
		final IndexAd ad = ads.get(position % ads.size());
		imageview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The click is logged before the switch, so taps on ads of an unknown type are
				// logged too, even though the default branch then does nothing.
				FlurryAgent.logEvent(Constants.KUAIGAME_HOMEPAGE_AD_CLICK);

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				switch (ad.getAdtype()) {
				case Constants.AD_TYPE_HOT_GAME:
					intent.putExtra("appid", ad.getAppid());
					intent.setClass(context, HotGameDetailActivity.class);
					context.startActivity(intent);
					break;
				case Constants.AD_TYPE_GAME:
					intent.putExtra("appid", ad.getAppid());
					intent.setClass(context, HomeGameDetailActivity.class);
					context.startActivity(intent);
					break;
				case Constants.AD_TYPE_GAME_LIST:
					// The game-list and "me" types send a broadcast with an action instead of
					// starting an activity, leaving the handling to whichever receiver listens for
					// that action.
					intent.setAction(Constants.OPEN_HOT_ACTION);
	         		context.sendBroadcast(intent);
					break;

				case Constants.AD_TYPE_NEWS:
					// The news, test, strategy and bagua types all open HomeGameNewsActivity and
					// differ only in the "type" extra (0, 1, 2 and 3); the all-news type passes no
					// extra.
					intent.setClass(context, HomeGameNewsActivity.class);
					bundle.putInt("type", 0);
					intent.putExtras(bundle);
					context.startActivity(intent);
					break;
				case Constants.AD_TYPE_TEST:
					intent.setClass(context, HomeGameNewsActivity.class);
					bundle.putInt("type", 1);
					intent.putExtras(bundle);
					context.startActivity(intent);
					break;
				case Constants.AD_TYPE_STRATEGY:
					intent.setClass(context, HomeGameNewsActivity.class);
					bundle.putInt("type", 2);
					intent.putExtras(bundle);
					context.startActivity(intent);
					break;
				case Constants.AD_TYPE_ALL_NEWS:
					intent.setClass(context, HomeGameNewsActivity.class);
					context.startActivity(intent);
					break;
				case Constants.AD_TYPE_PICTURES:
					// The picture list URL still holds two %d placeholders when it is passed as an
					// extra; nothing here fills them.
					String picurl = "http://v1.android.gameportal.example/gameportal/getimagegrouplist?pindex=%d&psize=%d";
					String title="美女美图";
					intent.putExtra("picurl", picurl);
					intent.putExtra("titlename", title);
					intent.setClass(context, HomeMitoMoreActivity.class);
					context.startActivity(intent);
					break;
				case Constants.AD_TYPE_ME:
					intent.setAction(Constants.OPEN_ME_ACTION);
					context.sendBroadcast(intent);
					break;
				case Constants.AD_TYPE_PAGE:
					intent.setClass(context, ActivityAdPage.class);
					intent.putExtra("url", ad.getAdurl());
					context.startActivity(intent);
					break;
				case Constants.AD_TYPE_ARTICLE:
					intent.putExtra("articleid",ad.getAppid());
					intent.setClass(context, InforDetailActivity.class);
					context.startActivity(intent);
					break;
				case Constants.AD_TYPE_BAGUA:
					intent.setClass(context, HomeGameNewsActivity.class);
					bundle.putInt("type",3);
					intent.putExtras(bundle);
					context.startActivity(intent);
					break;
				default:
					break;

				}

			}
		});

		imageLoader.displayImage(ad.getAdimgurl(), imageview, topOptions);
		// The page is added at index 0 of the container before being returned as its own key.
		container.addView(view, 0);

		return view;
	}

}
