/*
 * Displays a web page whose address comes from the url intent extra, with JavaScript on and
 * clicked links kept inside the same WebView. Leaving by the back button or the hardware back key
 * first opens Tab_MainActivity when Constants.loadingad is set, then finishes. onDestroy blanks
 * and releases the WebView.
 */
package com.jalvonex.kuaiyou.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.constant.Constants;

public class ActivityAdPage extends BaseActivity {
	
	private TextView title;
	private WebView web;
	private ImageButton back;
	
	@SuppressLint({ "SetJavaScriptEnabled"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_center);
		web = (WebView)findViewById(R.id.web);
		web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); 
		title = (TextView)findViewById(R.id.title);
		title.setText("web");
        String URL = this.getIntent().getStringExtra("url");
		web.loadUrl(URL);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new MyWebViewClient(web,URL));
        back=(ImageButton)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Same rule as onKeyDown: the main tab screen is started before finishing only
				// while Constants.loadingad is true.
				if(Constants.loadingad){
					Intent intent2=new Intent();
					intent2.setClass(ActivityAdPage.this, Tab_MainActivity.class);
					startActivity(intent2);
				}
				ActivityAdPage.this.finish();	
			}
        	
        });
        
	}
	
	class MyWebViewClient extends WebViewClient{
		 

		/**
		 * The arguments are ignored; the client keeps no state of its own.
		 */
		public MyWebViewClient(WebView web, String url) {
		}

		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	      view.loadUrl(url);  
	      return false;
	    }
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
		// The view is blanked and stopped before the reference is dropped. web is null afterwards,
		// so nothing may use it once onDestroy has run.
		web.loadUrl("about:blank");
		web.stopLoading();
		web = null;
		super.onDestroy();              
	}
	
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	  
	   if (keyCode == KeyEvent.KEYCODE_BACK)
	   {
		   	if(Constants.loadingad){
		   		Intent intent2=new Intent();
		   		intent2.setClass(this, Tab_MainActivity.class);
		   		startActivity(intent2);
		   	}
		  finish();
	    // Returning true consumes the back key, so the base class never handles it.
	    return true;
	   }
	  
	   return super.onKeyDown(keyCode, event);
	  }
	
}
