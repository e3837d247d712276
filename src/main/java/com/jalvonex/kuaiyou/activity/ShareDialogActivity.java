/*
 * Shows a comment or reply dialog for an app and posts the entered text to the server. init reads
 * the target app, the reply name and the id from the intent, shows the reply label when
 * Constants.replyflag is set, and toggles the soft keyboard after a short delay. Submitting packs
 * the fields with MessagePack and posts them on a new thread; the response handler calls setToast,
 * which returns a result code to the caller and finishes the activity on the UI thread.
 */
package com.jalvonex.kuaiyou.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.bean.CommentSubmitInfo;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.http.SyncHttpClient;
import com.jalvonex.kuaiyou.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;

public class ShareDialogActivity extends BaseActivity {
	private final static String TAG = "ShareDialogActivity";
	/**
	 * Set to this activity in init; the cancel button uses it to finish.
	 */
	public ShareDialogActivity mContext;
	private TextView mTip;

	/**
	 * The three intent extras fall back to "" when absent.
	 */
	private String replyName;
	private String appId;
	private String replyid;
	private String content;
	private Intent intent;
	private EditText rccontent;
	/**
	 * Static, so all instances share this client; a failed request returns null from
	 * onRequestFailed.
	 */
	private static SyncHttpClient syncHttpClient = new SyncHttpClient() {
		@Override
		public String onRequestFailed(Throwable error, String content) {
			return null;
		}
	};
	View lastView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_dialog);
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/*
	 * 初始化
	 */
	public void init() {
		intent = getIntent();
		// 接受要评论哪个人的id
		replyName = intent.getStringExtra("replyname") == null ? ""
				: intent.getStringExtra("replyname");
		appId = intent.getStringExtra("appid") == null ? "" : intent
				.getStringExtra("appid");
		replyid = intent.getStringExtra("replyid") == null ? "" : intent
				.getStringExtra("replyid");
		mContext = this;
		
		mTip = (TextView) findViewById(R.id.mTip);
		mTip.setVisibility(View.INVISIBLE);

		// The flag is consumed here, so a later open that is not a reply shows no label.
		if (Constants.replyflag) {
			Constants.replyflag = false;
			mTip.setVisibility(View.VISIBLE);
			mTip.setText("回复：" + replyName);
		}

		rccontent = (EditText) findViewById(R.id.rccontent);
		rccontent.setFocusable(true);
		rccontent.setFocusableInTouchMode(true);
		rccontent.requestFocus();

		Timer timer = new Timer();
		// Runs once after 500 ms on the Timer's own thread and toggles the soft keyboard rather
		// than forcing it open.
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 500);

		Button mBtnYes = (Button) findViewById(R.id.mBtnYes);
		mBtnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				content = rccontent.getText().toString();
				// Only non-empty text is submitted; empty input shows a toast and keeps the dialog
				// open.
				if (content != "" && !"".equals(content) && content != null) {
					submitComment();
				} else {
					Toast.makeText(ShareDialogActivity.this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button mBtnNo = (Button) findViewById(R.id.mBtnNo);
		mBtnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				mContext.finish();
			}
		});
	}

	private void submitComment() {
		//隐藏软键盘
		InputMethodManager inputManager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		// url地址
		final String url = String.format("http://v1.android.appstore.example/store/sendcomment?appid=%s&uid=%s&aid=%s",
				appId, Constants.firstUser.uid, Constants.firstUser.aid);
				
		final List<CommentSubmitInfo> csis = new ArrayList<>();
		CommentSubmitInfo csi = new CommentSubmitInfo();
		final HashMap<String, String> postData = new HashMap<>();
		csi.setAppid(appId); // 应用id
		csi.setComment(content); // 评论的内容
		csi.setReplyid(replyid); // 若为回复，该字段是被回复人的id
		csis.add(csi);
		if (csis.size() != 0) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					HttpEntity he = null;
					MessagePack msgPack = new MessagePack();
					// 以ByteArrayOutputStream取代
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					Packer packer = msgPack.createPacker(out);

					// Body keys are appid, comment and replycid; the reply id is sent under
					// replycid.
					postData.put("appid", appId);
					postData.put("comment", content);
					postData.put("replycid", replyid);
					// If packing throws, he stays null and the post is still made with that
					// entity.
					try {
						packer.write(postData);
						byte[] outbytes = out.toByteArray();
						he = new ByteArrayEntity(outbytes);
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage(), e);
					}
					// Called on the worker thread started below, so the handler's callbacks and
					// setToast run there too.
					syncHttpClient.post(ShareDialogActivity.this, url, he, null,
							new MsgpackHttpResponseHandler(ShareDialogActivity.this, url, false) {
								@Override
								public void onSuccess(JSONObject response) {
									success(response);
								}

								@Override
								public void onFailure(Throwable e) {
									e.printStackTrace();
									failure();
								}

								private void success(JSONObject response) {
									try {
										parseData(response);
									} catch (Exception e) {
										LogUtil.e(TAG, e.getMessage(), e);
									}
								}


								private void failure() {
									// Network failure finishes with result code 0.
									setToast(R.string.submitfail,0);
								}

								private void parseData(JSONObject response)
										throws Exception {
									int code = response.getInt("c");

									// Status 200 finishes with result code 200; any other status
									// finishes with 202 after logging the payload.
									if (code == 200) {
										String info = response
												.getString("v");
										Log.i(TAG, "info===" + info.toString());
										setToast(R.string.submitsucces,200);
										
									} else {
										String info = response
												.getString("v");
										Log.i(TAG, "info===" + info.toString());
										setToast(R.string.submitfail,202);
									}

								}
							});
				}
			});
			thread.start();
		}
	}

	/**
	 * Called on the submit's worker thread: the toast, the result and the finish run on the UI
	 * thread, and the worker thread ends.
	 */
	public void setToast(final int submitid, final int resultCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ShareDialogActivity.this, submitid, Toast.LENGTH_LONG).show();
				// The result is set before finish so the calling screen receives this code.
				setResult(resultCode);
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes every key, not only Back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes without calling setResult, so the caller gets the default canceled
			// result.
			finish();
		}
		return true;
	}
}
