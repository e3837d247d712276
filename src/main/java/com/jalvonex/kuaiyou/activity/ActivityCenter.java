/*
 * Hosts a campaign web page that can ask the app to share content, and reports each share's
 * outcome back to that page. The page is loaded with the user's uid, aid and app version, and
 * calls SendDataToAndroidClient on the KYCWAndroid bridge. That call is moved to the UI thread
 * through handler, checked against the campaign host, turned into a platform name and handed to
 * OnekeyShare. The share callback gets the same handler. Its messages 0, 1 and 2 set flag and run
 * SendMToWeb, which posts a notification and calls GetDataFromAndroidClient in the page.
 */
package com.jalvonex.kuaiyou.activity;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OneKeyShareCallback;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.http.RequestParams;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.jalvonex.kuaiyou.utils.Utils;

@SuppressLint("JavascriptInterface")
public class ActivityCenter extends BaseActivity {

	private static final String TAG = "ActivityCenter";
	private static final String WebInterface ="KYCWAndroid";
	private static final String SAVEIMAGENAME = "/kuaigameshoot";
	/**
	 * Static, so the last chosen path is shared by all instances; showShare sets it again on each
	 * share.
	 */
	private static String saveImagePath;
	private NotificationManager manager;
	private Notification notification;
	private WebView web;
	private ImageButton back;
	private String URL=null;
	private String uid=null;
	private String aid=null;
	private String device=null;
	private String Type=null;
	private String version=null;
	private String imageurl=null;
	private String content=null;
	private String title=null;
	private String url=null;
	/**
	 * Tid and Type hold the last share request and are sent back with its result; flag holds that
	 * result's code.
	 */
	private String Tid;
	private int flag;
	
    /**
     * Built while the activity is constructed on the main thread, so posted runnables and share
     * messages run there.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
        	switch(msg.what)
        	{
        	//分享失败
        	case 0:{
        		flag=0;
        		SendMToWeb();
        		break;}
        	//分享成功
        	case 1:{
        		flag=1;
        		SendMToWeb();
        		break;}
        	//取消分享
        	case 2:{
        		flag=2;
        		SendMToWeb();
        		break;}
        		
        	default:
        		break;
        	}
        	
        }
        
    };

    
    @Override
	public void onCreate(Bundle savedInstanceState)  {  
    	super.onCreate(savedInstanceState);       
    	setContentView(R.layout.activity_center);
    	initdata();
		// Exposes runJavaScript to the page as the global object KYCWAndroid.
		web.addJavascriptInterface(new runJavaScript(),WebInterface);
        web.setWebViewClient(new MyWebViewClient(web,URL));
    	}
	
	private void initdata()
	{
		LogUtil.i(TAG, "系统版本："+Utils.getVersion(this));
		web = (WebView)findViewById(R.id.web);
		web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); 
		WebSettings websetting = web.getSettings();
		websetting.setJavaScriptEnabled(true);
		// File access, saved form data and saved passwords are turned off. Zoom support is off
		// even though built-in zoom controls are requested.
		websetting.setAllowFileAccess(false);
		websetting.setBuiltInZoomControls(true);
		websetting.setSaveFormData(false);
		websetting.setSavePassword(false);
		websetting.setSupportZoom(false);
		// A fixed iPad user agent is sent, so the server sees the request as coming from that
		// browser.
		websetting.setUserAgentString("Mozilla/5.0 (iPad; U; CPU OS 3_2 like Mac OS X;en-us) AppleWebKit/531.21.10 (KHTML, like Gecko) Version/4.0.4 Mobile/7B334bSafari/531.21.10");
		
		URL ="http://campaign.example/Android/index.php?uid="+"%s&aid="+"%s&version="+"%s"+"?uid="+Constants.firstUser.uid+"&aid="+Constants.firstUser.aid+"&version="+"1.0.1";
		// With uid 12, aid 3 and version 1.0.1 this gives index.php?uid=12&aid=3&version=1.0.1.
		// The url field is also the reference that isCampaignPage compares against.
		url=String.format("http://campaign.example/Android/index.php?uid=%s&aid=%s&version=%s",Constants.firstUser.uid,Constants.firstUser.aid,Utils.getVersion(this));
		LogUtil.i(TAG,url);
		web.loadUrl(url);
		back=(ImageButton)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
        });
		}

	public void SendMToWeb(){
		// The notification is posted for every outcome, even when the page is already gone.
		addNotificaction(flag);
		RequestParams params = new RequestParams();
		params.put("uid", Constants.firstUser.uid);
		params.put("device", "jhk");
		params.put("flag", String.valueOf(flag));
		params.put("type", Type);
		params.put("tid", Tid);
		// The share's outcome may come after onDestroy has dropped the page.
		if (web != null) {
			// The params text sits inside single quotes in a javascript: URL, so the page receives
			// it as one string argument.
			web.loadUrl("javascript:GetDataFromAndroidClient('"+params+"')");
		}
	}
	
	final class MyShareContentCustomize implements ShareContentCustomizeCallback {

		public MyShareContentCustomize() {
		}

		public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		}
	}
	
	private void gettype(String type) {  
	    // A non-numeric type throws NumberFormatException. Codes other than 1, 2, 5 and 6 leave
	    // Type as it was after the previous request, or null on the first.
	    switch(Integer.parseInt(type)) {  
		    case 1:
		    	Type = "SinaWeibo";
		    break;  
		    case 2:  
		       Type = "TencentWeibo";
		    break;  
		    case 5:  
		    	Type = "Wechat";
		    break;  
		    case 6:  
		       Type = "WechatMoments";  
		    break;  
	    }  
	}
	
	private void showShare(String type,String imageurl,String content,String title,String url){
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.icon, getResources().getString(R.string.app_name));
		oks.setAddress("");
		oks.setTitle(title);
		oks.setTitleUrl("http://sharesdk.cn");
		oks.setText(content);
		String state = Environment.getExternalStorageState();
		// External storage is used only when it is mounted and its root exists. Otherwise the
		// app's internal files directory is used; /kuaigameshoot is appended in both cases.
		if (state.equals(Environment.MEDIA_MOUNTED) && Environment.getExternalStorageDirectory().exists()) {
			saveImagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + SAVEIMAGENAME;
		} else {
			saveImagePath = getApplicationContext().getFilesDir().getAbsolutePath() + SAVEIMAGENAME;
		}

	    oks.setImageUrl(imageurl);

		oks.setComment(getResources().getString(R.string.app_name));
		oks.setSite(getResources().getString(R.string.app_name));
		oks.setSiteUrl(url);
		oks.setPlatform(type);
		oks.setSilent(true);
		// Results come back through handler as messages 0, 1 or 2, which set flag and trigger
		// SendMToWeb.
		oks.setCallback(new OneKeyShareCallback(handler));
		oks.show(this);
		
	}

	@Override
	protected void onResume() {    
		super.onResume();         
	}	
	
	@Override
	protected void onPause() {        
		super.onPause();           
	}
	
	@Override
	protected void onDestroy() {  
		// After this, web is null. SendMToWeb then skips the page call and isCampaignPage returns
		// false, so late share results and bridge calls no longer reach a page.
		web.loadUrl("about:blank");
		web.stopLoading();
		web = null;
		super.onDestroy();              
	}
	
	final class runJavaScript{
		//返回分享的数据
			@JavascriptInterface
			public void SendDataToAndroidClient(final String type,final String imageurl,final String content,final String title,final String url,final String tid){
				// Bridge methods are called off the UI thread. Posting to handler moves the page
				// check, the state updates and the share UI onto the main thread, where web.getUrl
				// may be called.
				handler.post(new Runnable() {
					public void run() {
						// A request from a page on another host or scheme is dropped before Tid or
						// Type change.
						if (!isCampaignPage()) {
							return;
						}
						Tid=tid;
						gettype(type);
						showShare(Type,imageurl,content,title,url);
					}
				});
			}
		}
	
	private boolean isCampaignPage() {
		if (web == null || url == null) {
			return false;
		}
		String current = web.getUrl();
		if (current == null) {
			return false;
		}
		Uri home = Uri.parse(url);
		Uri page = Uri.parse(current);
		// Host and scheme are compared case-insensitively, and path and query are ignored. An
		// https page on the same host as an http url is rejected, while any path on the same host
		// and scheme passes.
		return home.getHost() != null && home.getHost().equalsIgnoreCase(page.getHost())
				&& home.getScheme() != null && home.getScheme().equalsIgnoreCase(page.getScheme());
	}
	
	class MyWebViewClient extends WebViewClient{


		public MyWebViewClient(WebView web, String url) {

		}

		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	      view.loadUrl(url);  
	      return false;
	    }
	}
	
	
	private void addNotificaction(int flag){
		String textshare = null;
		// An unknown flag leaves textshare null, giving a notification with no text.
		switch(flag){
		case 0:
			textshare="分享失败咯！";
			break;
		case 1:
			textshare="分享成功咯~";
			break;
		case 2:
			textshare="您取消了分享";
			break;
		default:
			break;
		}
		
		NotificationManager manager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		final int NOTIFY_ID = 165191050;
		// One fixed id is cancelled and then reused, so only the latest share result stays in the
		// notification bar.
		manager.cancel(NOTIFY_ID);
		long when = System.currentTimeMillis();
		Notification notification=new Notification(R.drawable.push_icon, "", when);
		Intent intent = new Intent();
		// The PendingIntent wraps an empty Intent; FLAG_AUTO_CANCEL below removes the notification
		// when it is tapped.
		PendingIntent pi = PendingIntent.getActivity(ActivityCenter.this, 0, intent, 0);
		notification.tickerText=textshare;
		notification.setLatestEventInfo(ActivityCenter.this, "亲~", textshare, pi);
		notification.flags =Notification.FLAG_AUTO_CANCEL;
		manager.notify(NOTIFY_ID, notification);
		
		
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	     // Only result code 200 is forwarded to the base class; any other result stops here.
	     if (resultCode == 200) {
	            super.onActivityResult(requestCode, resultCode, data);
	        }
	}

}
