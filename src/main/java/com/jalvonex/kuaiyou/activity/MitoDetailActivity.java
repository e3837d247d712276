/*
 * Shows a swipeable, full-screen gallery of images and lets the user pin short text comments onto
 * a long-pressed spot of an image. The images come either from the list passed in the launching
 * intent or from a server fetch for a group id. onCreate reads the extras, initView binds the
 * widgets, initData picks the passed list or refresh(), and refreshView builds an
 * ImagePagerAdapter over picUrls. Each page adds its stored replies as "newtext"-tagged TextViews
 * to the shared vpLayout field, and GetLeast5 and the three-row mode list choose which of them
 * show, using the "clvposition" local string. TouchImageReceiver moves those overlays as the image
 * pans or zooms, and SendCommentsReceiver adds one after a successful post.
 */
package com.jalvonex.kuaiyou.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.bean.MitoGroupBean;
import com.jalvonex.kuaiyou.bean.ReplyInfoList;
import com.jalvonex.kuaiyou.bean.ReplyList;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.http.SyncHttpClient;
import com.jalvonex.kuaiyou.selfViews.InputMethodRelativeLayout;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.jalvonex.kuaiyou.widget.GalleryViewPager;
import com.jalvonex.kuaiyou.widget.TouchImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;

/**
 * Every gesture callback and onTouch return false, so events pass on to the pager and image views;
 * single-tap behaviour lives in the separate public onSingleTapUpView instead.
 */
public class MitoDetailActivity extends BaseActivity implements View.OnTouchListener, GestureDetector.OnGestureListener {

    private static String TAG = MitoDetailActivity.class.getSimpleName();

    /**
     * One static client shared by every instance of the activity; refresh() uses it for the
     * group-detail GET.
     */
    private static AsyncHttpClient httpClient = new AsyncHttpClient();

    /**
     * Blocking client used only from the comment-posting worker thread; its onRequestFailed
     * override returns null.
     */
    private static SyncHttpClient syncHttpClient = new SyncHttpClient() {
        @Override
        public String onRequestFailed(Throwable error, String content) {
            return null;
        }

    };


    private TextView prompt_btn;

    private ListView clvList; // tab列表
    CornerListViewAdapter clvAdapter;

    DisplayImageOptions options;
    private ImageLoader imageLoader = ImageLoader.getInstance();//imageLoader对象
    private GalleryViewPager viewpager;

    private LayoutInflater mInflater;
    private View loading;
    private View reload;
    private ImageView nodataornonet;


    /**
     * Static and replaced on each refreshView call, so it refers to the adapter of the most
     * recently built pager.
     */
    public static ImagePagerAdapter pageAdapter;// 显示大图的adapter
    private RelativeLayout mitodetailhead;
    private LinearLayout tabcomment1;// tab条
    private TextView tab_comments_text1;
    private ImageView tab_comments_icon1;
    private InputMethodRelativeLayout mtlayout;

    private TextView title;// 标题
    private String groupid;
    private ImageButton backbtn;// 返回键
    private Button dlbtn;// 下载按钮
    private EditText ev_comments_ed;
    private TextView words_count;
    private Button sendbtn; // 发送点评的按钮
    private String sendString; // 点评内容
    private RelativeLayout vpLayout;
    /**
     * Filled from the TouchImageView's last touch on a long press, and possibly shifted left
     * before sending; SendCommentsReceiver reads it again to place the new overlay.
     */
    private float image_click_x;// 长按图片的x坐标
    private float image_click_y;// 长按图片的y坐标
    private float image_hight;// 图片高度
    private float image_width;// 图片宽度
    /**
     * Taken from the "picurls" extra; when groupid is 0000 or 00000 this same list object becomes
     * picUrls.
     */
    private ArrayList<String> screenimages;// 轮播页面的图片链接地址


    /**
     * TOUCH_RESULT is registered through the global registerReceiver, while SEND_COMMENTS goes
     * through LocalBroadcastManager, so each must be sent with the matching mechanism.
     */
    TouchImageReceiver touchReceiver; // 点评位置实时跟随图片
    SendCommentsReceiver scReceiver; // 发送点评成功，通知其他数据刷新
    private String TOUCH_RESULT = "TouchedImage"; // 点评跟随图片Action
    private String SEND_COMMENTS = "SendComments"; // 刷新点评列表Action
    /**
     * initData and parseData replace this reference rather than filling it, and the pager adapter
     * keeps the list it was built with, so refreshView has to run after each replacement.
     */
    public ArrayList<String> picUrls = new ArrayList<String>();
    /**
     * Reply groups from the server, one per image; instantiateItem matches them to pages by
     * reply_image_url.
     */
    ArrayList<ReplyInfoList> replyInfoLists = new ArrayList<ReplyInfoList>();
    ArrayList<ReplyList> replyLists = new ArrayList<ReplyList>();
    /**
     * Flipped on every onSingleTapUpView; it starts false, so the first tap shows the header.
     */
    private boolean onSingleTap = false; // 单点图片标题栏显示与消失（即GONE\VISIBLE）
    private MitoGroupBean mgb = new MitoGroupBean(); // javabean实例
    private String titleName = ""; // 头部标题
    /**
     * 1-based. It starts at 1 because onPageSelected is not called for the initial page 0, and
     * savePictoC reads picUrls at pagerPosition - 1.
     */
    private int pagerPosition = 1; // viewPager位置
    /**
     * 0-based copy of the selected page, written in onPageSelected and only logged.
     */
    private int currentID = 0;
    /**
     * Written as a side effect of the adapter's getCount and only logged.
     */
    private int viewpagercounts = 0; // viewpager数目
    /**
     * Last zoom factor broadcast by the image view; the long-press check accepts any vertical
     * position once Scale times the fitted image height reaches the screen height.
     */
    private float Scale = 1.0F; // 图片当前缩放比例


    /**
     * The tab click handler reorders these entries, moving the current mode into index 2, and
     * comments_icon is swapped in step so each text keeps its icon at the same index.
     */
    String[] comments_text = {"显示全部点评", "显示最近五条", "隐藏全部点评"}; // tab数据文本
    int[] comments_icon = {R.drawable.picture_show_icon, R.drawable.picture_part_icon, R.drawable.picture_hidden_icon}; // tab数据图标
    /**
     * One flag shared by all pages: any page that starts loading clears it, and any that finishes
     * sets it, so with neighbours preloaded it reflects the most recent load event rather than the
     * visible page.
     */
    private boolean completed = false; // 图片加载完成后才可以切换点评显示方式

    /**
     * 轮播控件的监听事件
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            Log.i(TAG + "/" + "mOnPageChangeListener" + "/" + "onPageScrollStateChanged", state + "");
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            Log.i(TAG + "/" + "mOnPageChangeListener" + "/" + "onPageScrolled", position + "/" + positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // The pager reports a 0-based index; the title and savePictoC use the 1-based value.
            pagerPosition = position + 1;
            // Only groupid 00000 counts the passed list for the denominator; other ids use the
            // server's totalcount string.
            if (groupid != "00000" && !"00000".equals(groupid)) {
                title.setText(pagerPosition + "/" + mgb.totalcount);
            } else {
                title.setText(pagerPosition + "/" + screenimages.size());
            }
            currentID = position;
            Log.i(TAG, "currentID==" + position);
        }
    };


    /**
     * 图片详情页
     * onCreate加载view,
     * initView绑定组件,initData加载数据
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws, so the
        // order of these calls matters.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
        MitoDetailActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  //隐藏状态栏
        setContentView(R.layout.mitodetail);
        mInflater = LayoutInflater.from(this);
        //获取相关数据
        groupid = getIntent().getStringExtra("groupid");
        titleName = getIntent().getStringExtra("title");
        screenimages = getIntent().getStringArrayListExtra("picurls");
        Log.i(TAG, "groupid==" + groupid);
        // initView runs first because initData can call refreshView at once, which needs title and
        // viewpager bound.
        initView();
        initData();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.req_net_no_data)
                .showImageOnLoading(R.drawable.kuaiyou) // 设置图片在下载期间显示的图片
                .showImageOnFail(R.drawable.req_net_no_data)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();


        // 初始化点评list列表组件
        clvAdapter = new CornerListViewAdapter(this);
        // The adapter reads comments_text and comments_icon each time getView runs, so later swaps
        // show up when it is rebuilt.
        clvList.setAdapter(clvAdapter);

        // 接收触摸图片的广播
        touchReceiver = new TouchImageReceiver();
        IntentFilter touchFilter = new IntentFilter();
        touchFilter.addAction(TOUCH_RESULT);
        // Registered with the context, so onDestroy has to unregister it through the context as
        // well.
        registerReceiver(touchReceiver, touchFilter);
        // 接收发送点评成功的广播
        scReceiver = new SendCommentsReceiver();
        IntentFilter sendCommentsFilter = new IntentFilter();
        sendCommentsFilter.addAction(SEND_COMMENTS);
        // Local registration: only broadcasts sent through LocalBroadcastManager in this process,
        // such as the one after a successful post, reach scReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(scReceiver, sendCommentsFilter);

        Animation anim_alpha_a_show = AnimationUtils.loadAnimation(this, // 提示框动画
                R.anim.alpha);
        prompt_btn.startAnimation(anim_alpha_a_show);
    }

    @Override
    protected void onDestroy() {
        // Each receiver is unregistered with the same manager it was registered with, before
        // super.onDestroy.
        unregisterReceiver(touchReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scReceiver);
        super.onDestroy();
    }

    /**
     * 加载数据
     */
    public void initData() {

        // groupid为0000或00000时直接显示传入的图片，否则从服务器获取
        if ("0000".equals(groupid) || groupid == "0000"
                || "00000".equals(groupid) || groupid == "00000") {
            // The passed list is adopted by reference, so the adapter and savePictoC read the
            // intent's list directly; a missing "picurls" extra leaves it null and size() throws
            // here.
            picUrls.clear();
            picUrls = screenimages;
            refreshView(titleName, picUrls.size() + "");
            loading.setVisibility(View.GONE);
        } else {
            refresh();
        }
    }

    /**
     * 获取服务器上图片的数据
     */
    @SuppressWarnings("resource")
    public void refresh() {
        // groupid is inserted into the query string as given; the result replaces picUrls only
        // once parseData succeeds.
        picUrls.clear();
        final String url = String.format("http://v1.android.app.example/api/getimagegroupdetail?groupid=%s", groupid);
        httpClient.get(this, url, new MsgpackHttpResponseHandler(this, url, true) {

            // On code 200 the "v" object is turned into mgb by Gson, and its list and replyinfo
            // are adopted by reference; any other code shows the reload view. Parse errors go to
            // the caller, whose finally block still rebuilds the pager.
            private void parseData(JSONObject response) throws JSONException {
                if (response.getInt("c") == 200) {
                    JSONObject info = response.getJSONObject("v");
                    Log.i(TAG, "info===" + info.toString());
                    Gson gson = new Gson();
                    mgb = gson.fromJson(info.toString(), MitoGroupBean.class);
                    // 获取到图片资料连接之后
                    picUrls.clear();
                    picUrls = mgb.list;
                    replyInfoLists = mgb.replyinfo;
                } else {
                    reload.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(org.json.JSONObject response) {
                try {
                    parseData(response);
                } catch (JsonSyntaxException e) {
                    LogUtil.e(TAG, e.getMessage(), e);
                } catch (JSONException e) {
                    LogUtil.e(TAG, e.getMessage(), e);
                } finally {
                    // 更新视图
                    refreshView(mgb.title, mgb.totalcount);
                    loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                try {
                    String s = getCache();
                    if (s == null || "60".equals(s) || s == "60") {
                        nodataornonet.setImageResource(R.drawable.requestfail);
                        reload.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                        LogUtil.e(TAG, e.getMessage(), e);
                    } else {
                        JSONObject response = new JSONObject(s);
                        parseData(response);
                    }
                } catch (JSONException e1) {
                    LogUtil.e(TAG, e1.getMessage(), e1);
                } finally {
                    // 更新视图
                    refreshView(mgb.title, mgb.totalcount);
                    loading.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * 绑定视图
     */
    public void initView() {

        // 显示全部点评、显示最近五条、隐藏全部点评 提示框
        mitodetailhead = (RelativeLayout) this.findViewById(R.id.mitodetailhead);
        // Alpha 205 of 255 gives a mostly opaque black bar over the image.
        mitodetailhead.setBackgroundColor(Color.argb(205, 0, 0, 0));
        // bringToFront keeps the header, prompt, mode list and tab drawn above the full-screen
        // pager.
        mitodetailhead.bringToFront();
        prompt_btn = (TextView) findViewById(R.id.prompt_btn);
        prompt_btn.bringToFront();

        loading = findViewById(R.id.loading);
        reload = findViewById(R.id.reload);
        // Retry hides the error view, shows the spinner again and repeats the whole server fetch.
        reload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reload.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                refresh();
            }
        });
        nodataornonet = (ImageView) reload.findViewById(R.id.nodataornonet);
        title = (TextView) this.findViewById(R.id.title); // 标题
        backbtn = (ImageButton) this.findViewById(R.id.back);
        backbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dlbtn = (Button) this.findViewById(R.id.dlbtn);
        // The toast appears straight away; the save itself runs on a new thread after a one-second
        // pause, because savePictoC opens a network stream.
        dlbtn.setOnClickListener(new OnClickListener() { // 下载按钮的点击事件
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                String msg = "图片已保存到手机图库";
                Toast.makeText(MitoDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        savePictoC();
                    }
                }).start();

            }
        });
        clvList = (ListView) this.findViewById(R.id.tab_comments);
        clvList.bringToFront();
        tabcomment1 = (LinearLayout) this.findViewById(R.id.tabcomment1);
        tabcomment1.bringToFront();
        tab_comments_icon1 = (ImageView) findViewById(R.id.tab_comments_icon1);
        tab_comments_text1 = (TextView) findViewById(R.id.tab_comments_text1);
        // Acts only once an image has finished loading. It opens the list and moves the current
        // mode into index 2. Example: with texts {all, five, hide} and the tab showing "five", i=1
        // matches and the order becomes {all, hide, five}. At i=2 the entry equals the tab text
        // again and swaps with itself, so the adapter is rebuilt once more with the same order.
        tabcomment1.setOnClickListener(new OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                if (completed) {
                    tabcomment1.setVisibility(View.GONE);
                    clvList.setVisibility(View.VISIBLE);

                    for (int i = 0; i < comments_text.length; i++) {
                        if (tab_comments_text1.getText().toString().equals(comments_text[i])) {
                            comments_text[i] = comments_text[2];
                            comments_text[2] = tab_comments_text1.getText().toString();
                            int comments_icon_temp = comments_icon[i];
                            comments_icon[i] = comments_icon[2];
                            comments_icon[2] = comments_icon_temp;
                            clvAdapter = new CornerListViewAdapter(MitoDetailActivity.this);
                            clvList.setAdapter(clvAdapter);
                        }
                    }
                }

            }
        });
        // Restores the saved mode into the collapsed tab, defaulting to "显示最近五条"; a stored value
        // that matches no entry leaves the tab as the layout defines it.
        for (int i = 0; i < comments_text.length; i++) {
            if (comments_text[i].equals(getLocalString("clvposition", "显示最近五条"))) {
                tabcomment1.setVisibility(View.VISIBLE);
                clvList.setVisibility(View.GONE);
                tab_comments_icon1.setBackgroundResource(comments_icon[i]);
                tab_comments_text1.setText(comments_text[i]);
            }
        }

        viewpager = (GalleryViewPager) findViewById(R.id.viewPager);

    }


    /**
     * 刷新视图
     */
    public void refreshView(String titlec, String totalcount) {
        // The title always restarts at page 1, because a new adapter puts the pager back at its
        // first page.
        title.setText("1" + "/" + totalcount);
        // Three pages are kept alive on each side of the current one, so instantiateItem can run
        // for up to seven pages, each reassigning vpLayout and touching completed.
        viewpager.setOffscreenPageLimit(3);
        viewpager.setOnPageChangeListener(mOnPageChangeListener);
        viewpager.setOnTouchListener(this);
        // The adapter wraps the current picUrls list object, so the list must already hold the
        // URLs to show.
        pageAdapter = new ImagePagerAdapter(picUrls);// 创建大图的适配器
        viewpager.setAdapter(pageAdapter);


    }

    /**
     * 保存至手机图库
     */
    public void savePictoC() {
        // Runs on a worker thread. It downloads the current page's URL, decodes it and inserts it
        // into the system image store, then recycles the bitmap. A stream error, empty data or
        // bytes that do not decode end the method without saving.
        Bitmap mBitmap = null;
        byte[] data = null;
        try {
            // pagerPosition is 1-based, hence the minus one; page 3 reads picUrls index 2.
            String picurl = picUrls.get(pagerPosition - 1);
            URL url = new URL(picurl);
            InputStream inputStream = url.openStream();
            data = readInputStream(inputStream);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data == null) {
            return;
        }
        mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (mBitmap == null) {
            return;
        }
        MediaStore.Images.Media.insertImage(getContentResolver(), mBitmap, "GalleryApp", "下载");
        mBitmap.recycle();

    }

    /**
     * 将流转换为byte数组
     */
    public static byte[] readInputStream(InputStream inStream) throws Exception {
        // Reads in 4 KB chunks until read returns -1 and then closes both streams. A 10,000-byte
        // stream is copied as 4096 + 4096 + 1808 bytes.
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 * 4];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outSteam.write(buffer, 0, len);
        }
        outSteam.close();
        inStream.close();
        return outSteam.toByteArray();
    }


    /**
     * 获取到滑动图片的数据(存放图片链接)
     */
    private class ImagePagerAdapter extends PagerAdapter {

        /**
         * The same list object given to the constructor, not a copy, so later edits to it change
         * what the pager shows.
         */
        protected ArrayList<String> mResources;
        /**
         * -1 matches no real position, so the first setPrimaryItem call always counts as a change
         * of page.
         */
        protected int mCurrentPosition = -1;
        private LayoutInflater inflater;

        public ImagePagerAdapter(ArrayList<String> images) {
            mResources = images;
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            // Records the page count in the activity's field as a side effect of the pager's count
            // query.
            viewpagercounts = mResources.size();
            return mResources.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page key is the inflated layout itself, as returned by instantiateItem.
            return view.equals(object);
        }

        @SuppressLint("NewApi")
        @Override
        public void setPrimaryItem(ViewGroup container, int position,
                                   Object object) {
            // The pager calls this repeatedly; the body runs only when the primary page changes.
            // It resets the zoom of the previous image, makes the new page's TouchImageView the
            // gallery's current view, and points vpLayout at that page's overlay layout. It then
            // lays out the overlays through GetLeast5 using the bitmap's width and height.
            super.setPrimaryItem(container, position, object);
            if (mCurrentPosition != position) {
                final float w, h;
                GalleryViewPager galleryContainer = (GalleryViewPager) container;
                if (galleryContainer.mCurrentView != null) {
                    galleryContainer.mCurrentView.resetScale();
                }
                mCurrentPosition = position;
                galleryContainer.mCurrentView = (TouchImageView) ((View) object)
                        .findViewById(R.id.image);
                vpLayout = (RelativeLayout) ((View) object)
                        .findViewById(R.id.vp_layout);
                w = galleryContainer.mCurrentView.bmWidth;
                h = galleryContainer.mCurrentView.bmHeight;
                GetLeast5(w, h);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public Object instantiateItem(final ViewGroup view, final int position) {
            // Inflated without attaching; the layout is added to the pager by hand at the end of
            // this method.
            View imageLayout = inflater.inflate(R.layout.item_pager_image,
                    view, false);
            final TouchImageView imageView = (TouchImageView) imageLayout
                    .findViewById(R.id.image);
            final TextView tv = (TextView) imageLayout.findViewById(R.id.text);
            // Shows the 1-based page number on the page.
            tv.setText(position + 1 + "");
            // Links the image view to this activity and group; destroyItem clears the link with
            // nulls.
            imageView.setActivity(MitoDetailActivity.this, groupid);

            final View loadingitem = imageLayout
                    .findViewById(R.id.loading);
            final View reloaditem = imageLayout.findViewById(R.id.reload);
            final ImageView nodornon = (ImageView) reloaditem
                    .findViewById(R.id.nodataornonet);
            reloaditem.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
            Log.i(TAG, "picurl===" + mResources.get(position));
            // Loads asynchronously. The listener toggles the shared completed flag and this page's
            // own spinner and error view, which the final variables captured above refer to.
            imageLoader.displayImage(mResources.get(position), imageView, options, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    completed = false;
                    loadingitem.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    loadingitem.setVisibility(View.GONE);
                    nodornon.setImageResource(R.drawable.req_net_no_data);
                    reloaditem.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    completed = true;
                    if (loadingitem.getVisibility() == View.VISIBLE) {
                        loadingitem.setVisibility(View.GONE);
                    }
                    loadingitem.setVisibility(View.GONE);
                }
            });
            // vpLayout now points at this page's overlay layout, so the reply overlays added below
            // land on this page until setPrimaryItem points it elsewhere.
            vpLayout = (RelativeLayout) imageLayout
                    .findViewById(R.id.vp_layout);

            imageView.setOnLongClickListener(new View.OnLongClickListener() {

                @SuppressLint("NewApi")
                @Override
                public boolean onLongClick(View v) {
                    image_click_x = imageView.image_x;
                    image_click_y = imageView.image_y;
                    final float h = imageView.bmHeight;
                    final float w = imageView.bmWidth;
                    // Height of the image when fitted to the screen width. Example: a 1080 px wide
                    // screen and an 800×600 bitmap give 1080 / 800 × 600 = 810.
                    float iamgeview_h = screenWidth / w * h;
                    // 长按位置在图片范围内，或图片放大后已铺满屏幕高度
                    if (!(image_click_y < (screenHeight - iamgeview_h) / 2) && !(image_click_y > (screenHeight - iamgeview_h) / 2 + iamgeview_h) || !(Scale * iamgeview_h < screenHeight)) {


                        // show() comes first because AlertDialog builds its own content when
                        // shown; setting the window content afterwards replaces it with the
                        // comment layout.
                        final AlertDialog dlg = new AlertDialog.Builder(MitoDetailActivity.this).create();
                        dlg.show();
                        Window window = dlg.getWindow();
                        window.setContentView(R.layout.edit_comments);
                        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        window.setGravity(Gravity.BOTTOM);
                        sendbtn = (Button) dlg.findViewById(R.id.send_comments); // 发送点评的按钮
                        words_count = (TextView) dlg.findViewById(R.id.words_count);
                        words_count.setText(getString(R.string.already_words, 0));
                        sendString = ""; // a new box starts empty, not with the comment sent before
                        ev_comments_ed = (EditText) dlg.findViewById(R.id.ev_comments);
                        ev_comments_ed.setFocusable(true);
                        //显示软键
                        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        InputMethodManager inputManager = (InputMethodManager) ev_comments_ed.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        ev_comments_ed.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count,
                                                          int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // sendString is an activity field, so besides feeding the counter
                                // it is also the text SendCommentsReceiver later shows.
                                sendString = s.toString();
                                words_count.setText(getString(R.string.already_words, sendString.length()));
                            }
                        });
                        sendbtn.setOnClickListener(new OnClickListener() { // 发送点评的按钮

                            @SuppressLint("NewApi")
                            @Override
                            public void onClick(View v) {
                                // Blank text only shows a toast and leaves the dialog open.
                                if (sendString == null || sendString.equals("")) {
                                    Toast.makeText(MitoDetailActivity.this, "请输入点评内容", Toast.LENGTH_SHORT).show();
                                } else {
                                    final Map<String, String> postData = new HashMap<String, String>();

                                    Log.i(TAG + "/" + "sendbtn.setOnClickListener", viewpagercounts + "/" + currentID);
                                    // Rough overlay width of 30 px per character plus 50. Example:
                                    // 10 characters give 350; with a 1080 px screen and a press at
                                    // x 900 only 180 px remain, so x moves to 1080 - 350 = 730.
                                    final int tv_w = sendString.length() * 30 + 50;
                                    if (screenWidth - image_click_x < tv_w) { // 如果评论显示不全，则左移
                                        image_click_x = screenWidth - tv_w;
                                    }
                                    // The reply is stored as "text,x,y", with x and y as fractions
                                    // of the screen. A press at (540, 480) on 1080×1920 sends
                                    // "text,0.5,0.25", which instantiateItem parses back from the
                                    // last two fields.
                                    final String SendComments = sendString + "," + image_click_x / screenWidth + "," + image_click_y / screenHeight;
                                    dlg.dismiss();
                                    // The synchronous client blocks, so packing and posting happen
                                    // on a new thread.
                                    new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            HttpEntity he = null;
                                            try {
                                                // Packs a MessagePack map of groupid, this page's
                                                // image URL and the reply string; if packing throws,
                                                // he stays null.
                                                MessagePack msgPack = new MessagePack();
                                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                                Packer packer = msgPack.createPacker(out);
                                                postData.put("groupid", groupid);
                                                postData.put("image_url", mResources.get(position));
                                                postData.put("reply_content", SendComments);

                                                Log.i(TAG, mResources.get(position) + sendString);
                                                try {
                                                    packer.write(postData);
                                                    byte[] msgBytes = out.toByteArray();
                                                    he = new ByteArrayEntity(msgBytes);
                                                } catch (Exception e) {
                                                    LogUtil.e(TAG, e.getMessage(), e);
                                                }
                                            } catch (Exception e) {
                                                LogUtil.e(TAG, e.getMessage(), e);
                                            }

                                            // The user's uid and aid go in the query string.
                                            final String url = String.format("http://v1.android.app.example/api/createimagereply?uid=%s&aid=%s", Constants.firstUser.uid, Constants.firstUser.aid);

                                            syncHttpClient.post(MitoDetailActivity.this, url, he, null, new MsgpackHttpResponseHandler(MitoDetailActivity.this, url, false) {

                                                // Called on this worker thread: the toast is shown on the UI thread.
                                                private void failure() {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(MitoDetailActivity.this, R.string.submitfail, Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }

                                                private void success(JSONObject response) {
                                                    try {
                                                        parseData(response);
                                                    } catch (Exception e) {
                                                        LogUtil.e(TAG, e.getMessage(), e);
                                                    }
                                                }

                                                // On code 200 it reads reply_id and sends a local
                                                // SEND_COMMENTS broadcast carrying the press point,
                                                // the bitmap size from the long press and the text;
                                                // other codes show the failure toast. A missing
                                                // field throws, and success() only logs it, with no
                                                // toast.
                                                private void parseData(JSONObject response) throws Exception {
                                                    int code;
                                                    code = response.getInt("c");
                                                    Log.i(TAG, "code===" + code);
                                                    if (code == 200) {
                                                        JSONObject v = response.getJSONObject("v");
                                                        String reply_id = v.getString("reply_id");
                                                        Intent intent = new Intent();
                                                        intent.setAction(SEND_COMMENTS);
                                                        intent.putExtra("image_click_x", image_click_x);
                                                        intent.putExtra("image_click_y", image_click_y);
                                                        intent.putExtra("iamgeview_w", w);
                                                        intent.putExtra("iamgeview_h", h);
                                                        intent.putExtra("sendString", sendString);
                                                        intent.putExtra("reply_id", reply_id);
                                                        LocalBroadcastManager.getInstance(MitoDetailActivity.this).sendBroadcast(intent); // 应用内广播
                                                    } else {
                                                        failure();
                                                    }

                                                }

                                                // 请求成功，回调
                                                @SuppressWarnings("unused")
                                                @Override
                                                public void onSuccess(JSONObject response) {
                                                    // The response is handled first and then logged.
                                                    success(response);
                                                    Log.i(TAG, "success===" + response.toString());
                                                }

                                                @Override
                                                public void onFailure(Throwable e) {
                                                    Log.i(TAG, "onFailure===" + e.getMessage());
                                                    failure();
                                                }
                                            });
                                        }
                                    }).start();
                                }
                            }
                        });
                    } else {
                        // Presses outside the image band with the image not zoomed enough get only
                        // this hint.
                        Toast.makeText(MitoDetailActivity.this, "请长按图片有效位置", Toast.LENGTH_SHORT).show();
                    }
                    // Returning false reports the long click as not consumed.
                    return false;
                }
            });


            // 加载显示点评内容
            if (replyInfoLists != null) { // 对绑定回复图片进行校验
                for (int i1 = 0; i1 < replyInfoLists.size(); i1++) {
                    if (mResources.get(position).equals(replyInfoLists.get(i1).reply_image_url)) {
                        replyLists = replyInfoLists.get(i1).reply_list;
                        if (replyLists != null) {
                            // Children added later draw above earlier ones, so reply index 0 is
                            // added last and ends up on top.
                            for (int j = replyLists.size() - 1; j >= 0; j--) { // 后面的点评显示在前面，不被前面覆盖
                                TextView textView = (TextView) mInflater.inflate(R.layout.comments_show, null);
                                String reply_content = replyLists.get(j).reply_content;
                                // 格式为“内容,x,y”，内容本身可能含有逗号，坐标取最后两段
                                String[] replyContent = reply_content.split(",");
                                // The last two comma fields are screen fractions. Example:
                                // "a,b,0.5,0.25" on 1080×1920 puts the view at (540, 480).
                                float reply_content_x = Float.parseFloat(replyContent[replyContent.length - 2]);
                                float reply_content_y = Float.parseFloat(replyContent[replyContent.length - 1]);
                                textView.setX(screenWidth * reply_content_x);
                                textView.setY(screenHeight * reply_content_y);
                                // Cuts at the second-to-last comma, so "a,b,0.5,0.25" shows "a,b";
                                // commas inside the text survive.
                                textView.setText(reply_content.substring(0, reply_content.lastIndexOf(',', reply_content.lastIndexOf(',') - 1)));
                                // The "newtext" tag is how every other method finds overlays, and
                                // the numeric id orders them by recency; a non-numeric reply_id
                                // throws NumberFormatException here.
                                textView.setTag("newtext");
                                textView.setId(Integer.parseInt(replyLists.get(j).reply_id));
                                vpLayout.addView(textView);
                            }
                        }
                    }
                }
            }
            // 默认隐藏点评
            for (int i1 = 0; i1 < vpLayout.getChildCount(); i1++) {
                if (vpLayout.getChildAt(i1).getTag() != null
                        && vpLayout.getChildAt(i1).getTag().equals("newtext")) {
                    vpLayout.getChildAt(i1).setVisibility(View.GONE);
                }
            }

            ((ViewPager) view).addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            TouchImageView imageView = (TouchImageView) ((View) view).findViewById(R.id.image);
            // Detaches the image view from the activity and group before the page leaves the
            // pager.
            imageView.setActivity(null, null);
            vpLayout = (RelativeLayout) ((View) view).findViewById(R.id.vp_layout);
            container.removeView((View) view);
        }


        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null keeps no adapter state, so pages are rebuilt from the URL list after
            // recreation.
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }

        @Override
        public void finishUpdate(ViewGroup container) {
        }
    }


    /**
     * 根据不同的点评显示方式情况,加载点评内容(图片进行缩放时,实时更新点评位置)
     */
    @SuppressLint("NewApi")
    public void GetLeast5(float iamgeview_w, float iamgeview_h) {
        // In five-most-recent mode it takes the last five children after index 0 that carry the
        // tag, and stores their text and position in slots counted from the end (last child goes
        // to slot 0). It sorts the slots by y and spreads them at least 60 px apart, then writes
        // them back and shows them while hiding older ones. Unfilled slots keep y 0 and text null.
        if (getLocalString("clvposition", "显示最近五条").equals("显示最近五条")) {
            float[] X_coordinate = new float[5];
            float[] Y_coordinate = new float[5];
            String[] Comments_coordinate = new String[5];
            // Child 0 is skipped as the page's base view. Example: with 8 children, indexes 7 down
            // to 3 qualify and fill slots 0 to 4.
            for (int i = vpLayout.getChildCount() - 1; i > 0; i--) { // 列出最新的五条点评(越后面的点评显示的越靠前)
                if (vpLayout.getChildAt(i).getTag() != null
                        && vpLayout.getChildAt(i).getTag().equals("newtext")
                        && i > vpLayout.getChildCount() - 6) {
                    Comments_coordinate[vpLayout.getChildCount() - i - 1] = ((TextView) vpLayout.getChildAt(i)).getText().toString();
                    X_coordinate[vpLayout.getChildCount() - i - 1] = vpLayout.getChildAt(i).getX();
                    Y_coordinate[vpLayout.getChildCount() - i - 1] = vpLayout.getChildAt(i).getY();
                }
            }

            // Selection-style sort on y, ascending, with x and text swapped in step so each slot
            // stays one overlay; empty slots (y 0) sort to the front.
            for (int i = 0; i < Y_coordinate.length; i++) { // 按纵坐标从小到大排序
                for (int j = i + 1; j < Y_coordinate.length; j++) {
                    if (Y_coordinate[i] > Y_coordinate[j]) {
                        float temp_y = Y_coordinate[i];
                        Y_coordinate[i] = Y_coordinate[j];
                        Y_coordinate[j] = temp_y;

                        float temp_x = X_coordinate[i];
                        X_coordinate[i] = X_coordinate[j];
                        X_coordinate[j] = temp_x;

                        String temp_string = Comments_coordinate[i];
                        Comments_coordinate[i] = Comments_coordinate[j];
                        Comments_coordinate[j] = temp_string;
                    }
                }
            }
            int count_cc = 1;
            for (int i = 0; i < Y_coordinate.length - 1; i++) { // 相邻点评间距过小时错开显示
                // Empty slots with y 0 never push their neighbour. Example: y 100 then 130 becomes
                // 100 then 160. If the pushed value passes the image's bottom edge, (screenHeight
                // - h)/2 + h, it is placed above the first slot instead at Y[0] - 60, then - 120,
                // and so on.
                if (Y_coordinate[i + 1] - Y_coordinate[i] < 60 && Y_coordinate[i] != 0) {
                    Y_coordinate[i + 1] = Y_coordinate[i] +60;
                    if(Y_coordinate[i+1] > (screenHeight - iamgeview_h) / 2 + iamgeview_h){
                        Y_coordinate[i+1] = Y_coordinate[0] - count_cc * 60;
                        count_cc++;
                    }
                }
            }

            for (int i = vpLayout.getChildCount() - 1; i > 0; i--) {
                if (i > vpLayout.getChildCount() - 6) {
                    ((TextView) vpLayout.getChildAt(i)).setText(Comments_coordinate[5 - (vpLayout.getChildCount() - i)]);
                    vpLayout.getChildAt(i).setX(X_coordinate[5 - (vpLayout.getChildCount() - i)]);
                    vpLayout.getChildAt(i).setY(Y_coordinate[5 - (vpLayout.getChildCount() - i)]);
                    vpLayout.getChildAt(i).setVisibility(View.VISIBLE);
                } else {
                    vpLayout.getChildAt(i).setVisibility(View.GONE);
                }
            }
        } else {
            // Hide-all mode hides every child after index 0; the remaining mode, show all, hides
            // untagged children and shows every tagged overlay.
            if (getLocalString("clvposition", "显示最近五条").equals("隐藏全部点评")) {
                for (int i = 1; i < vpLayout.getChildCount(); i++) {
                    vpLayout.getChildAt(i).setVisibility(View.GONE);
                    if (vpLayout.getChildAt(i).getTag() != null
                            && vpLayout.getChildAt(i).getTag().equals("newtext")) {
                        vpLayout.getChildAt(i).setVisibility(View.GONE);
                    }
                }
            } else {
                for (int i = 1; i < vpLayout.getChildCount(); i++) {
                    vpLayout.getChildAt(i).setVisibility(View.GONE);
                    if (vpLayout.getChildAt(i).getTag() != null
                            && vpLayout.getChildAt(i).getTag().equals("newtext")) {
                        vpLayout.getChildAt(i).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }


    /**
     * None of the gesture callbacks consume their event.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * 点击事件
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * 单击图片事件
     */
    public boolean onSingleTapUpView(MotionEvent e) {
        // Each tap flips the header state. Showing it works for any groupid except 0000, where the
        // tap closes the activity instead; hiding applies to every id.
        onSingleTap = !onSingleTap;
        if (onSingleTap) { // 顶部「标题」显示隐藏
            if (!"0000".equals(groupid) && groupid != "0000") {
                mitodetailhead.setVisibility(View.VISIBLE);
                title.setVisibility(View.VISIBLE);
            } else {
                finish();
            }
        } else {
            mitodetailhead.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
        }
        return true;
    }

    // viewpager list listView事件
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the pager's own touch handling in place.
        return false;
    }

    /**
     * 发送点评成功,大图下显示全部点评、仅显示五条、隐藏点评内容
     *
     */
    private class SendCommentsReceiver extends BroadcastReceiver {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only reply_id and the bitmap size come from the intent; the text and position come
            // from the activity's sendString and image_click_x/y fields, and the new view goes
            // into whatever page vpLayout points at now.
            String reply_id = intent.getStringExtra("reply_id");
            float iamgeview_w = intent.getFloatExtra("iamgeview_w", 0);
            float iamgeview_h = intent.getFloatExtra("iamgeview_h", 0);
            TextView textView = (TextView) mInflater.inflate(R.layout.comments_show, null);
            textView.setText(sendString);
            textView.setX(image_click_x);
            textView.setY(image_click_y);
            textView.setId(Integer.parseInt(reply_id));
            textView.setTag("newtext");
            vpLayout.addView(textView);
            // Sized for every child but index 0; a tagged child at index i is stored at i - 1, and
            // untagged slots stay 0.
            int[] childid = new int[vpLayout.getChildCount() - 1];
            for (int i = 0; i < vpLayout.getChildCount(); i++) {

                if (vpLayout.getChildAt(i).getTag() != null
                        && vpLayout.getChildAt(i).getTag().equals("newtext")) {
                    childid[i - 1] = vpLayout.getChildAt(i).getId();
                }
            }
            // Sorted from largest id to smallest, so the first five entries are the five newest
            // ids. Example: ids 3, 9, 4, 12, 7, 20 sort to 20, 12, 9, 7, 4, 3, and id 3 falls
            // outside the top five.
            for (int i = 0; i < childid.length; i++) { // 按点评ID从大到小排序
                for (int j = i + 1; j < childid.length; j++) {
                    if (childid[i] < childid[j]) {
                        int temp_id = childid[i];
                        childid[i] = childid[j];
                        childid[j] = temp_id;
                    }
                }
            }
            for (int i = vpLayout.getChildCount() - 1; i >= 0; i--) { // 判断最新点评的显示状态
                if (vpLayout.getChildAt(i).getTag() != null
                        && vpLayout.getChildAt(i).getTag().equals("newtext")) {
                    // In five-most-recent or hide-all mode each overlay is hidden and the mode is
                    // switched to and saved as "显示最近五条"; then the overlay is re-shown if its id is
                    // among the top five, or among all ids when there are fewer than five.
                    // Show-all mode leaves visibility untouched.
                    if (getLocalString("clvposition", "显示最近五条").equals("显示最近五条")
                            || getLocalString("clvposition", "显示最近五条").equals("隐藏全部点评")) { // 仅显示最近五条或隐藏全部点评
                        vpLayout.getChildAt(i).setVisibility(View.GONE);
                        for (int j = 0; j < comments_text.length; j++) {
                            if (comments_text[j].equals("显示最近五条")) {
                                tabcomment1.setVisibility(View.VISIBLE);
                                tabcomment1.bringToFront();
                                tab_comments_icon1.setBackgroundResource(comments_icon[j]);
                                tab_comments_text1.setText(comments_text[j]);
                                clvList.setVisibility(View.GONE);
                                setLocalString("clvposition", comments_text[j]);
                            }
                        }
                        if (childid.length >= 5) {
                            for (int j = 0; j < 5; j++) {
                                if (vpLayout.getChildAt(i).getId() == childid[j]) {
                                    vpLayout.getChildAt(i).setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            for (int j = 0; j < childid.length; j++) {
                                if (vpLayout.getChildAt(i).getId() == childid[j]) {
                                    vpLayout.getChildAt(i).setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                }
            }
            // With the mode now five-most-recent (or still show-all), GetLeast5 re-spaces or shows
            // overlays for that mode.
            GetLeast5(iamgeview_w, iamgeview_h); // 点评叠加显示
        }
    }

    /**
     * 点评位置实时跟随图片
     *
     */
    private class TouchImageReceiver extends BroadcastReceiver {
        /**
         * The previous broadcast's zoom factor, starting at 1, compared with each new one to tell
         * a pan from a zoom.
         */
        float scale = 1;

        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG + "=====", scale + "," + intent.getFloatExtra("Scale", 1));

            // Shared with the long-press check so it knows how far the image is zoomed.
            Scale = intent.getFloatExtra("Scale", 1); // 点评指定是缩放大小改变
            float image_move_x = intent.getFloatExtra("image_move_x", 0); // 移动的距离（x轴方向）
            float image_move_y = intent.getFloatExtra("image_move_y", 0); // 移动的距离（y轴方向）
            image_width = intent.getFloatExtra("origWidth", 0); // 图片的宽度
            image_hight = intent.getFloatExtra("origHeight", 0); // 图片的高度

            for (int i1 = 0; i1 < vpLayout.getChildCount(); i1++) {
                if (vpLayout.getChildAt(i1).getTag() != null
                        && vpLayout.getChildAt(i1).getTag().equals("newtext")) {

                    // Unchanged zoom other than 1 means a pan, so each overlay moves by the
                    // broadcast deltas.
                    if (scale == intent.getFloatExtra("Scale", 1) && intent.getFloatExtra("Scale", 1) != 1) { // 缩放不变时，点评随图片平移

                        vpLayout.getChildAt(i1).setX(vpLayout.getChildAt(i1).getX() + image_move_x);
                        vpLayout.getChildAt(i1).setY(vpLayout.getChildAt(i1).getY() + image_move_y);

                    } else if (scale < intent.getFloatExtra("Scale", 1)) { // 放大，远离屏幕中心
                        float center_x = screenWidth / 2;
                        float X = vpLayout.getChildAt(i1).getX() - center_x;
                        float center_y = screenHeight / 2;
                        float Y = vpLayout.getChildAt(i1).getY() - center_y;
                        // Scales each overlay's offset from the screen centre by new/old zoom.
                        // Example: centre x 540, overlay at 740, zoom 1 to 2 gives 540 + 200 / 1 ×
                        // 2 = 940.
                        vpLayout.getChildAt(i1).setX(center_x + X / scale * intent.getFloatExtra("Scale", 1));
                        vpLayout.getChildAt(i1).setY(center_y + Y / scale * intent.getFloatExtra("Scale", 1));
                    } else {
                        // 缩小
                        float center_x = screenWidth / 2;
                        float X = vpLayout.getChildAt(i1).getX() - center_x;
                        float center_y = screenHeight / 2;
                        float Y = vpLayout.getChildAt(i1).getY() - center_y;
                        // Same formula when shrinking, or when both factors are 1, where the
                        // position is unchanged.
                        vpLayout.getChildAt(i1).setX(center_x + X / scale * intent.getFloatExtra("Scale", 1));
                        vpLayout.getChildAt(i1).setY(center_y + Y / scale * intent.getFloatExtra("Scale", 1));
                    }


                }
            }
            // Kept for the next broadcast's comparison.
            scale = intent.getFloatExtra("Scale", 0);
            Log.i(TAG, scale + "," + image_move_x + "," + image_move_y);
        }

    }


    /**
     * 点评列表的自定义适配器
     * 包括：显示全部点评、显示最新五条评论、隐藏全部点评
     */
    class CornerListViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;
        private Map<Integer, View> viewMap = new HashMap<Integer, View>();

        public CornerListViewAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }

        public int getCount() {
            // One row for each of the three display modes.
            return 3;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            convertView = viewMap.get(position);

            if ((convertView == null) || (convertView.getTag() == null)) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.tab_comments_item, null);
                viewHolder.tcLayout = (LinearLayout) convertView
                        .findViewById(R.id.tabcomment);
                viewHolder.iv = (ImageView) convertView
                        .findViewById(R.id.tab_comments_icon);
                viewHolder.tv = (TextView) convertView
                        .findViewById(R.id.tab_comments_text);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Row 2 is where the tab click moves the current mode, and it gets its own background
            // shape.
            if (position == 2) { // 隐藏
                viewHolder.tcLayout.setBackgroundResource(R.drawable.shape_comments);
            }

            // 根据评论位置设置点评样式
            viewHolder.iv.setBackgroundResource(comments_icon[position]);
            viewHolder.tv.setText(comments_text[position]);

            // Choosing a row collapses the list into the tab, saves the mode, and applies it to
            // the overlays on the page vpLayout points at. Show all reveals every overlay,
            // five-most-recent shows tagged children with index above count - 6, and anything else
            // hides them. Example: with 9 children, indexes 4 to 8 stay visible.
            viewHolder.tcLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) { // 点评展示状态改变
                    tabcomment1.setVisibility(View.VISIBLE);
                    tabcomment1.bringToFront();
                    tab_comments_icon1.setBackgroundResource(comments_icon[position]);
                    tab_comments_text1.setText(comments_text[position]);
                    clvList.setVisibility(View.GONE);
                    setLocalString("clvposition", comments_text[position]);

                    for (int i1 = vpLayout.getChildCount() - 1; i1 >= 0; i1--) { // 根据点评状态设置图片点评
                        if (vpLayout.getChildAt(i1).getTag() != null
                                && vpLayout.getChildAt(i1).getTag().equals("newtext")) {
                            if (getLocalString("clvposition", "").equals("显示全部点评")) {
                                vpLayout.getChildAt(i1).setVisibility(View.VISIBLE);
                            } else if (getLocalString("clvposition", "").equals("显示最近五条")) {
                                if (i1 > vpLayout.getChildCount() - 6) {
                                    vpLayout.getChildAt(i1).setVisibility(View.VISIBLE);
                                } else {
                                    vpLayout.getChildAt(i1).setVisibility(View.GONE);
                                }
                            } else {
                                vpLayout.getChildAt(i1).setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });

            return convertView;
        }

        /**
         * Holds the row's container, icon and label.
         */
        class ViewHolder {
            LinearLayout tcLayout;
            ImageView iv;
            TextView tv;
        }
    }


}
