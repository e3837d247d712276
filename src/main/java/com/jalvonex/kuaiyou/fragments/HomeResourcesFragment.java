/*
 * Shows a game's resources section: a pictures row, a news row, and lists of evaluation and raider
 * articles, each row opening another activity when tapped. A host detail activity drives it:
 * setEvaData and setRaiderData store the article lists, setnoDataOrnoNet picks normal or error
 * mode, and refreshView then applies the counts and builds the rows. refreshView touches views
 * found in onCreateView, so it must run after the view exists, and the lists must be set first for
 * their rows to appear. The reload button calls back into whichever host activity was registered,
 * which is expected to repeat that sequence.
 */
package com.jalvonex.kuaiyou.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.activity.HomeGameDetailActivity;
import com.jalvonex.kuaiyou.activity.HomeInforMoreActivity;
import com.jalvonex.kuaiyou.activity.HomeMitoMoreActivity;
import com.jalvonex.kuaiyou.activity.HotGameDetailActivity;
import com.jalvonex.kuaiyou.activity.InforDetailActivity;
import com.jalvonex.kuaiyou.bean.HomeResourcesBean;
import com.jalvonex.kuaiyou.selfViews.RecyclingImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 游戏资源 fragment
 */
public class HomeResourcesFragment extends Fragment implements OnClickListener {
    private RelativeLayout mitolayout;
    private RelativeLayout informationlayout;
    private RelativeLayout evalayout;
    private TextView evaluamore;
    private RelativeLayout raiderlayout;
    private ImageView nodataornonet;
    private TextView raidersmore;
    private LinearLayout evaluationlistlayout;
    private LinearLayout raiderslistlayout;
    /**
     * Host activity captured in onCreate; setChildItems, jump and evaluationJump all need it, so
     * they must not run before onCreate.
     */
    private Activity activity;
    private View loading;
    private View reload;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Article lists supplied by the host; they stay null until setEvaData and setRaiderData are
     * called, and each click handler for the "more" buttons does nothing while its list is null.
     */
    private ArrayList<HomeResourcesBean> evaluationsLists = null;
    private ArrayList<HomeResourcesBean> raidersLists = null;
    private String titleName = "";
    private String appId;
    private HotGameDetailActivity hotgda;
    private HomeGameDetailActivity homegda;
    /**
     * Display mode read by refreshView: 0 builds the normal content, 1 and 2 show the reload view
     * with different images, and any other value shows the reload view without changing its image.
     */
    private int noDataOrnoNet = 0;
    /**
     * Total article counts passed to refreshView; onClick compares them with the list sizes to
     * decide whether more articles exist than are shown.
     */
    private int evanum;
    private int raidernum;

    public static HomeResourcesFragment newInstance() {
        return new HomeResourcesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    public void setHotGameDetailActivity(HotGameDetailActivity hotc) {

        this.hotgda = hotc;
    }

    public void setHomeGameDetailActivity(HomeGameDetailActivity homec) {

        this.homegda = homec;
    }

    public void setnoDataOrnoNet(int type) {

        noDataOrnoNet = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.resources, container, false);
        mitolayout = (RelativeLayout) view.findViewById(R.id.mitolayout);
        mitolayout.setOnClickListener(this);
        informationlayout = (RelativeLayout) view
                .findViewById(R.id.informationlayout);
        informationlayout.setOnClickListener(this);
        evalayout = (RelativeLayout) view.findViewById(R.id.evalayout);
        evaluationlistlayout = (LinearLayout) view
                .findViewById(R.id.evaluationlistlayout);
        evaluamore = (TextView) view.findViewById(R.id.evaluamore);
        evaluamore.setOnClickListener(this);
        raiderlayout = (RelativeLayout) view.findViewById(R.id.raiderlayout);
        raiderslistlayout = (LinearLayout) view
                .findViewById(R.id.raiderslistlayout);
        raidersmore = (TextView) view.findViewById(R.id.raidersmore);
        raidersmore.setOnClickListener(this);
        loading = view.findViewById(R.id.loading);

        reload = view.findViewById(R.id.reload);
        // Hides the reload view and shows loading before asking the host to fetch again; both host
        // references may be set, and then both are refreshed.
        reload.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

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
        // The status image is looked up inside the reload view, so it is only seen while reload is
        // visible.
        nodataornonet = (ImageView) reload.findViewById(R.id.nodataornonet);
        return view;
    }

    public void setEvaData(ArrayList<HomeResourcesBean> evaluationsList) {

        this.evaluationsLists = evaluationsList;
    }

    public void setRaiderData(ArrayList<HomeResourcesBean> raidersList) {

        this.raidersLists = raidersList;
    }

    public void refreshView(String appid, String title, int newscount,
            int imgcount, int evacount, int raidercount) {

        appId = appid;
        titleName = title;
        evanum = evacount;
        raidernum = raidercount;
        // In normal mode each section is shown only when its count is positive and the loading and
        // reload views are hidden.
        if (noDataOrnoNet == 0) {

            reload.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
            // Old rows are removed first because setChildItems only appends; without this each
            // refresh would duplicate the lists.
            evaluationlistlayout.removeAllViews();
            raiderslistlayout.removeAllViews();

            if (imgcount > 0) {
                mitolayout.setVisibility(View.VISIBLE);
            } else {

                mitolayout.setVisibility(View.GONE);
            }

            if (newscount > 0) {
                informationlayout.setVisibility(View.VISIBLE);
            } else {
                informationlayout.setVisibility(View.GONE);
            }

            // A section can be visible with no rows: evacount 5 with a null or empty list shows
            // the empty evaluation header, while evacount 0 hides it even if the list holds 3
            // items.
            if (evacount > 0) {
                evalayout.setVisibility(View.VISIBLE);
                if (null != evaluationsLists && evaluationsLists.size() > 0) {

                    setChildItems(evaluationsLists, evaluationlistlayout);
                }
            } else {
                evalayout.setVisibility(View.GONE);
            }

            if (raidercount > 0) {
                raiderlayout.setVisibility(View.VISIBLE);
                if (null != raidersLists && raidersLists.size() > 0) {
                    setChildItems(raidersLists, raiderslistlayout);
                }
            } else {
                raiderlayout.setVisibility(View.GONE);
            }
        } else {

            // Error mode leaves the sections as they were and only switches to the reload view
            // with the matching image.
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
     * Inflates one row per bean in list order, fills title, summary and icon, and appends it to
     * the given layout without clearing it first.
     */
    public void setChildItems(ArrayList<HomeResourcesBean> items, LinearLayout layout) {

        for (int i = 0; i < items.size(); i++) {
            View view = null;
            view = LayoutInflater.from(activity).inflate(
                    R.layout.evaandraiderlistitem, null);
            RecyclingImageView iconImg = (RecyclingImageView) view
                    .findViewById(R.id.sItemIcon);
            TextView title = (TextView) view.findViewById(R.id.sItemTitle);
            TextView desc = (TextView) view.findViewById(R.id.sItemDesc);
            String titleContent = items.get(i).title;
            String descContent = items.get(i).summary;
            // Copied into a final local so each row's listener keeps its own article id.
            final String articleid = items.get(i).articleid;
            title.setText(titleContent);
            desc.setText(descContent);
            // A null image URL skips loading, so that row's icon keeps whatever the item layout
            // defines.
            if (null != items.get(i).imgurl) {
                imageLoader.displayImage(items.get(i).imgurl, iconImg);
            }

            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Raider rows go through this same method, so both kinds of article open the
                    // same detail screen.
                    evaluationJump(articleid);

                }
            });

            layout.addView(view);
        }

    }

    @Override
    public void onClick(View v) {
        // Header rows always open their list screen; the "more" buttons open it only when the
        // total exceeds the rows shown, e.g. evanum 10 with 3 items opens it, evanum 3 with 3
        // items shows a toast instead.
        switch (v.getId()) {
            case R.id.mitolayout:
                jump("0", HomeMitoMoreActivity.class);
                break;
            case R.id.informationlayout:
                jump("1", HomeInforMoreActivity.class);
                break;
            case R.id.evaluamore:
                if (evaluationsLists != null) {
                    if (evanum > evaluationsLists.size()) {
                        jump("2", HomeInforMoreActivity.class);
                    } else {

                        Toast.makeText(activity, "没有更多评测数据", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                break;
            case R.id.raidersmore:

                if (raidersLists != null) {
                    if (raidernum > raidersLists.size()) {
                        jump("3", HomeInforMoreActivity.class);
                    } else {

                        Toast.makeText(activity, "没有更多攻略数据", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the intent for a list screen: type selects the content ("0" pictures, "1" news, "2"
     * evaluations, "3" raiders), appid is whatever the last refreshView stored, and picurl is a
     * format template with appid, page index and page size placeholders for the target to fill.
     */
    public void jump(String type, Class<?> cls) {
        Intent it = new Intent();
        it.putExtra("type", type);
        it.putExtra("appid", appId);
        it.putExtra("picurl",
                "http://v1.android.gameserver.example/gameapi/getappimagegrouplist?appid=%s&pindex=%d&psize=%d");

        // Only types "0" and "1" get a title extra; evaluation and raider screens receive none.
        if (type.equals("1")) {

            it.putExtra("titlename", "新闻");
        } else if (type.equals("0")) {
            it.putExtra("titlename", "游戏美图");
        }
        it.setClass(activity, cls);
        activity.startActivity(it);
    }

    // 跳转至测评
    public void evaluationJump(String articleid) {
        Intent it = new Intent();
        // Only the article id is passed; the detail activity is left to load the article content
        // itself.
        it.putExtra("articleid", articleid);
        it.setClass(activity, InforDetailActivity.class);
        activity.startActivity(it);
    }

}
