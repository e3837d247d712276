/*
 * Shows a game's resource sections (image gallery, news, gossip, reviews, strategies) and sends
 * taps on them to list or article screens. The host first passes in the review, strategy and
 * gossip lists and the status code, then calls refreshView with a count for each section.
 * refreshView either shows or hides each section by its count and fills in the first review and
 * strategy titles, or shows the retry panel with an image picked by the status. The retry panel
 * asks each registered host activity to refresh, and a later refreshView call hides the panel
 * again.
 */
package com.jalvonex.kuaiyou.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.activity.HomeGameDetailActivity;
import com.jalvonex.kuaiyou.activity.HomeInforMoreActivity;
import com.jalvonex.kuaiyou.activity.HomeMitoMoreActivity;
import com.jalvonex.kuaiyou.activity.HotGameDetailActivity;
import com.jalvonex.kuaiyou.activity.InforDetailActivity;
import com.jalvonex.kuaiyou.bean.HomeResourcesBean;

import java.util.ArrayList;

public class NewHomeResourcesFragment extends Fragment implements
		View.OnClickListener {

	private TextView review_more_tv, review_title, strategy_more_tv,
			strategy_title, news_more_tv, gossip_more_tv,mito_more_tv;
	/**
	 * Only refreshView sets these. jump forwards appId, so a "more" tap before the first refresh
	 * sends a null appid.
	 */
	private String appId, titleName;
	private Activity activity;
	private LinearLayout informationlayout, mitolayout, gossiplayout, evalayout, raiderlayout;
	private View loading, reload;
	private int evanum, raidernum, gossipnum;
	private ImageView nodataornonet;
	/**
	 * Starts at 0, so refreshView takes the data branch unless setnoDataOrnoNet was called first.
	 */
	private int noDataOrnoNet = 0;
	/**
	 * Either host may be set, or both; the retry handler calls refresh on each one that is
	 * non-null.
	 */
	private HotGameDetailActivity hotgda;
	private HomeGameDetailActivity homegda;
	/**
	 * refreshView and onClick read element 0 of the review and strategy lists. A list must
	 * therefore hold at least one item whenever its count passed to refreshView is positive.
	 */
	private ArrayList<HomeResourcesBean> evaluationsLists = null;
	private ArrayList<HomeResourcesBean> raidersLists = null;
	private ArrayList<HomeResourcesBean> gossipsLists = null;

	public static NewHomeResourcesFragment newInstance() {
		return new NewHomeResourcesFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached here because jump and evaluationJump use it to build and start their intents.
		activity = getActivity();
	}

	public void setHotGameDetailActivity(HotGameDetailActivity hotc) {
		this.hotgda = hotc;
	}

	public void setHomeGameDetailActivity(HomeGameDetailActivity homec) {
		this.homegda = homec;
	}

	/**
	 * type=0 有数据 1无数据 2无网络
	 */
	public void setnoDataOrnoNet(int type) {
		this.noDataOrnoNet = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.resources_fragment, container,
				false);
		informationlayout = (LinearLayout) view.findViewById(R.id.news_layout);
		mitolayout = (LinearLayout) view.findViewById(R.id.mito_layout);
		gossiplayout = (LinearLayout) view.findViewById(R.id.gossip_layout);
		evalayout = (LinearLayout) view.findViewById(R.id.review_layout);
		raiderlayout = (LinearLayout) view.findViewById(R.id.strategy_layout);

		mito_more_tv = (TextView) view.findViewById(R.id.mito_more);
		mito_more_tv.setOnClickListener(this);
		
		// 新闻

		news_more_tv = (TextView) view.findViewById(R.id.news_more);
		news_more_tv.setOnClickListener(this);

		//八卦
		gossip_more_tv = (TextView) view.findViewById(R.id.gossip_more);
		gossip_more_tv.setOnClickListener(this);

		review_more_tv = (TextView) view.findViewById(R.id.review_more);
		review_more_tv.setOnClickListener(this);

		strategy_more_tv = (TextView) view.findViewById(R.id.strategy_more);
		strategy_more_tv.setOnClickListener(this);

		review_title = (TextView) view.findViewById(R.id.review_title);
		review_title.setOnClickListener(this);

		strategy_title = (TextView) view.findViewById(R.id.strategy_title);
		strategy_title.setOnClickListener(this);

		loading = view.findViewById(R.id.loading);
		reload = view.findViewById(R.id.reload);
		// Swaps the retry panel for the spinner before asking the host to reload. The spinner
		// stays up until the host calls refreshView again.
		reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reload.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
				if (hotgda != null) {
					hotgda.refresh();
				}
				if (homegda != null) {
					homegda.refresh();
				}
			}

		});

		// 没有数据的图片
		nodataornonet = (ImageView) reload.findViewById(R.id.nodataornonet);
		return view;
	}

	public void setEvaData(ArrayList<HomeResourcesBean> evaluationsList) {
		this.evaluationsLists = evaluationsList;
	}

	public void setRaiderData(ArrayList<HomeResourcesBean> raidersList) {
		this.raidersLists = raidersList;
	}
	
	public void setGossipData(ArrayList<HomeResourcesBean> gossipsList) {
		this.gossipsLists = gossipsList;
	}
	
	
	@Override
	public void onClick(View v) {
		// Type codes passed to jump: "0" opens the gallery list in HomeMitoMoreActivity; "1" news,
		// "4" gossip, "2" reviews and "3" strategies all open HomeInforMoreActivity. The two
		// titles open the first article of their list directly.
		switch (v.getId()) {
		case R.id.mito_more:
			jump("0", HomeMitoMoreActivity.class);
			break;
		case R.id.news_more:
			jump("1", HomeInforMoreActivity.class);
			break;
		case R.id.gossip_more:
			jump("4",HomeInforMoreActivity.class);
			break;
		case R.id.review_more:
			jump("2", HomeInforMoreActivity.class);
			break;
		case R.id.review_title:
			evaluationJump(evaluationsLists.get(0).articleid);
			break;
		case R.id.strategy_more:
			jump("3", HomeInforMoreActivity.class);
			break;
		case R.id.strategy_title:
			evaluationJump(raidersLists.get(0).articleid);
			break;
		}
	}

	/**
	 * Must run after onCreateView, since it touches the views. The counts only decide visibility.
	 * For example, evacount 3 and raidercount 0 shows the review block with the first review's
	 * title and hides the strategy block.
	 */
	public void refreshView(String appid, String title, int newscount,
			int imgcount, int evacount, int raidercount,int gossipcount) {
		appId = appid;
		titleName = title;
		this.evanum = evacount;
		this.raidernum = raidercount;
		this.gossipnum = gossipcount;
		// 有数据的情况下
		if (noDataOrnoNet == 0) {
			reload.setVisibility(View.GONE); // another tab's retry may have brought the data
			loading.setVisibility(View.GONE);
			// 图文介绍
			if (imgcount > 0) {
				mitolayout.setVisibility(View.VISIBLE);
			} else {
				mitolayout.setVisibility(View.GONE);
			}

			// 资讯新闻
			if (newscount > 0) {
				informationlayout.setVisibility(View.VISIBLE);
			} else {
				informationlayout.setVisibility(View.GONE);
			}
			
			if(gossipcount>0){
				gossiplayout.setVisibility(View.VISIBLE);
			}else{
				gossiplayout.setVisibility(View.GONE);
			}

			// 评测博客
			if (evacount > 0) {
				evalayout.setVisibility(View.VISIBLE);
				review_title.setText(evaluationsLists.get(0).title);
			} else {
				evalayout.setVisibility(View.GONE);
			}
			// 攻略
			if (raidercount > 0) {
				raiderlayout.setVisibility(View.VISIBLE);
				strategy_title.setText(raidersLists.get(0).title);
			} else {
				raiderlayout.setVisibility(View.GONE);
			}

		} else {
			// 无网络或者无数据的时候
			if (noDataOrnoNet == 1) {
				nodataornonet.setImageResource(R.drawable.req_net_no_data);
			} else if (noDataOrnoNet == 2) {
				nodataornonet.setImageResource(R.drawable.requestfail);
			}

			reload.setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
		}

	}

	/**
	 * Only types "0" and "1" get a titlename extra; for "2", "3" and "4" the target activity
	 * receives none.
	 */
	public void jump(String type, Class<?> cls) {
		Intent intent = new Intent();
		intent.putExtra("type", type);
		intent.putExtra("appid", appId);
		// Passed as a format template with its %s and %d placeholders still unfilled.
		intent.putExtra(
				"picurl",
				"http://v1.android.games.example/games/getappimagegrouplist?appid=%s&pindex=%d&psize=%d");
		if (type.equals("1")) {
			intent.putExtra("titlename", "新闻");
		} else if (type.equals("0")) {
			intent.putExtra("titlename", "游戏美图");
		}

		intent.setClass(activity, cls);
		activity.startActivity(intent);
	}

	/**
	 * Opens the article detail screen for one article id; the review and strategy titles both use
	 * it.
	 */
	public void evaluationJump(String articleid) {
		Intent intent = new Intent();
		intent.putExtra("articleid", articleid);
		intent.setClass(activity, InforDetailActivity.class);
		activity.startActivity(intent);

	}

}
