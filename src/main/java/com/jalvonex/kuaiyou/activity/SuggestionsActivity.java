/*
 * Collects feedback text and posts it to the server as a MessagePack map holding one key, content.
 * A counter under the box shows the text length as it changes. Empty or whitespace-only text is
 * rejected with a toast. The request runs on a new thread because the client blocks. Its result
 * comes back to the UI thread through showResult, which finishes the screen only on success.
 */
package com.jalvonex.kuaiyou.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.constant.URLs;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.http.SyncHttpClient;
import com.jalvonex.kuaiyou.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;
import org.msgpack.MessagePack;

/**
 * 意见反馈：内容以msgpack {content} 提交到 user/feedback，空内容不提交
 */
public class SuggestionsActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "SuggestionsActivity";
	/**
	 * The field is static, so every instance of this screen shares one client.
	 */
	private static SyncHttpClient syncHttpClient = new SyncHttpClient() {
		@Override
		public String onRequestFailed(Throwable error, String content) {
			return null;
		}
	};
	private EditText suggestions;
	private TextView wordlength;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggestions);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
		suggestions = (EditText) findViewById(R.id.suggestions);
		wordlength = (TextView) findViewById(R.id.wordlength);
		// The counter starts at 0 because the listener only fires once text changes.
		wordlength.setText(getString(R.string.already_words, 0));
		suggestions.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// This counts the raw text, spaces included, while submit trims it: "  ab " shows
				// 5 but sends "ab".
				wordlength.setText(getString(R.string.already_words, s.length()));
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.sure:
			// Trimming makes text that is only whitespace count as empty.
			String content = suggestions.getText().toString().trim();
			if ("".equals(content)) {
				Toast.makeText(this, "反馈内容不能为空", Toast.LENGTH_SHORT).show();
			} else {
				submit(content);
			}
			break;
		}
	}

	private void submit(String content) {
		// The URL is filled from Constants.firstUser's uid and aid, so that user must be set
		// before the feedback is sent.
		final String url = String.format(URLs.FEEDBACK_URL, Constants.firstUser.uid, Constants.firstUser.aid);
		Map<String, String> postData = new HashMap<String, String>();
		postData.put("content", content);
		HttpEntity he = null;
		try {
			he = new ByteArrayEntity(new MessagePack().write(postData));
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
		}
		// A final copy is needed so the anonymous Runnable can capture it. If packing threw, it
		// stays null and the error has already been logged.
		final HttpEntity entity = he;
		// SyncHttpClient在调用线程上请求，所以放到子线程
		new Thread(new Runnable() {
			@Override
			public void run() {
				syncHttpClient.post(SuggestionsActivity.this, url, entity, null,
						new MsgpackHttpResponseHandler(SuggestionsActivity.this, url, false) {
							@Override
							public void onSuccess(JSONObject response) {
								// Only a "c" value of 200 counts as success. A response without
								// "c" reads as 0 and is reported as a failure.
								showResult(response.optInt("c") == 200);
							}

							@Override
							public void onFailure(Throwable error) {
								LogUtil.e(TAG, String.valueOf(error.getMessage()), error);
								showResult(false);
							}
						});
			}
		}).start();
	}

	/**
	 * The response callbacks run on the worker thread, so the toast and finish are posted to the
	 * UI thread. On failure the screen stays open so the user can try again.
	 */
	private void showResult(final boolean ok) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SuggestionsActivity.this, ok ? R.string.submitsucces : R.string.submitfail,
						Toast.LENGTH_SHORT).show();
				if (ok) {
					finish();
				}
			}
		});
	}
}
