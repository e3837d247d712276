/*
 * Lets the user edit their profile: nickname, email, phone, gender and avatar. It shows values
 * saved in local preferences first, then replaces them with the server's copy fetched by refresh.
 * Picking an avatar uploads it on a worker thread and stores the returned URL in imageurl, and a
 * flag blocks submitting until that upload reports back. Submitting checks the fields, packs them
 * with MessagePack, and posts them on another worker thread. On a 200 reply the values are written
 * back to preferences, so the next visit shows them before the network answers.
 */
package com.jalvonex.kuaiyou.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.bean.FirstUser;
import com.jalvonex.kuaiyou.bean.UserModifySubmitInfo;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.http.SyncHttpClient;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.jalvonex.kuaiyou.utils.UploadUtil;
import com.jalvonex.kuaiyou.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;

/**
 * The shared state between the UI thread and the two worker threads is imageurl, upload and the
 * edited field strings; the workers write them and the UI thread reads them.
 */
public class ImproveInfoActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "ImproveInfoActivity";
	private ImageButton backbtn, surebtn;
	private EditText emailedit, nnedit, phoneedit;
	private String picpath = "", imageurl;
	private String nickname = "";
	private String email = "";
	private String phonenum = "";
	private String sex = "1";
	private ImageView headpic;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	private FirstUser fu = new FirstUser();
	/**
	 * Static, so every instance of this screen shares one async client for the profile fetch.
	 */
	private static AsyncHttpClient httpClient = new AsyncHttpClient();
	/**
	 * Used only for the submit post, which already runs on its own thread, so a blocking call is
	 * acceptable there.
	 */
	private static SyncHttpClient syncHttpClient = new SyncHttpClient() {

		@Override
		public String onRequestFailed(Throwable error, String content) {
			return null;
		}
	};
	private Handler handler = null;
	/**
	 * Written by the upload thread and read by runnableUi after it is posted to the UI thread.
	 */
	private boolean upload = false;
	private LinearLayout uploading;
	private RadioGroup rg;
	private static final int PHOTO_REQUEST_CUT = 3;
	/**
	 * Set false while an avatar upload is in flight so the sure button cannot submit a stale or
	 * empty imageurl.
	 */
	private boolean submitflag = true;
	final HashMap<String, String> postData = new HashMap<String, String>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.improveinfo);
		// The loader must be initialised before initView, because initView may already display a
		// cached avatar path.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.showImageForEmptyUri(R.drawable.head_icon)
				.showImageOnFail(R.drawable.head_icon)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		handler = new Handler();
		initView();
		// The fields are filled from preferences in initView and then overwritten when the server
		// reply arrives, so the user sees something at once.
		refresh();
	}

	public void initView() {
		headpic = (ImageView) findViewById(R.id.headpic);
		headpic.setOnClickListener(this);
		uploading = (LinearLayout) findViewById(R.id.uploading);
		uploading.setVisibility(View.GONE);
		backbtn = (ImageButton) findViewById(R.id.back);
		backbtn.setOnClickListener(this);
		surebtn = (ImageButton) findViewById(R.id.sure);
		surebtn.setOnClickListener(this);
		nnedit = (EditText) findViewById(R.id.nickname);
		emailedit = (EditText) findViewById(R.id.emails);
		rg = (RadioGroup) findViewById(R.id.rg);
		// The listener is attached before the saved gender is applied below, so checking a button
		// here also goes through it.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.male) {
					sex = "1";
				} else {
					sex = "0";
				}

			}
		});
		phoneedit = (EditText) findViewById(R.id.birthview);
		phoneedit.setInputType(InputType.TYPE_CLASS_PHONE);

		picpath = getLocalString("HeadPicPath", "");
		if (picpath != null && picpath != "" && !"".equals(picpath)) {
			imageLoader.displayImage(picpath, headpic, options);
		}
		nickname = getLocalString("NickName", "");
		if (nickname != null && nickname != "" && !"".equals(nickname)) {
			nnedit.setText(nickname);
		}
		email = getLocalString("Email", "");
		if (email != null && email != "" && !"".equals(email)) {
			emailedit.setText(email);
		}
		// With nothing stored, Sex reads as an empty string, and the female button gets checked.
		sex = getLocalString("Sex", "");
		if (sex == "1" || "1".equals(sex)) {
			rg.check(R.id.male);
		} else {
			rg.check(R.id.female);
		}
		phonenum = getLocalString("PhoneNum", "");
		phoneedit.setText(phonenum);
	}

	private void refresh() {
		// uid and aid come from the global Constants.firstUser, so it must be populated before
		// this screen opens.
		String url = String.format("http://api.gamevendor.example/service/getuserinfo?uid=%s&aid=%s", Constants.firstUser.uid, Constants.firstUser.aid);
		httpClient.get(this, url, new MsgpackHttpResponseHandler(this, url, true) {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					parseData(response);
				} catch (JsonSyntaxException e) {
					LogUtil.e(TAG, e.getMessage(), e);
					Toast.makeText(ImproveInfoActivity.this,
							R.string.get_data_failed, Toast.LENGTH_SHORT)
							.show();
				} catch (JSONException e) {
					LogUtil.e(TAG, e.getMessage(), e);
				}
			}

			@Override
			public void onFailure(Throwable e) {
				try {
					// On a network failure the handler's cached reply is tried. A null cache or
					// the value "60" is treated as no usable cache, and only a toast is shown.
					String str = getCache();
					if (str != null && !"60".equals(str)
							&& str != "60") {
						Log.i(TAG, "cache==" + str);
						JSONObject response = new JSONObject(str);
						parseData(response);
					} else {
						Toast.makeText(ImproveInfoActivity.this,
								R.string.get_data_failed, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e1) {
					LogUtil.e(TAG, e1.getMessage(), e1);
				}
			}

			private void parseData(JSONObject response)
					throws JSONException {
				// The reply wraps a status in "c" and the payload in "v". Only status 200 is
				// parsed, and any other code shows the failure toast.
				int code = response.getInt("c");
				if (code == 200) {
					JSONObject info = response.getJSONObject("v");
					Log.i(TAG, "info===" + info.toString());
					if (info.toString() != null) {
						Gson gson = new Gson();
						// Gson replaces the whole fu object, and imageurl is taken from it so a
						// submit without a new upload resends the current avatar URL.
						fu = gson.fromJson(info.toString(), FirstUser.class);
						imageurl = fu.imgurl;
					}
					// Only a user that came replaces the fields loaded from preferences.
					refreshView();
				} else {
					Toast.makeText(ImproveInfoActivity.this,
							R.string.get_data_failed, Toast.LENGTH_SHORT)
							.show();
				}
			} 
		});
	}

	private void refreshView() {
		nnedit.setText(fu.nickname);
		emailedit.setText(fu.email);
		phoneedit.setText(fu.phone);
		// Gender "1" means male. Any other value, including null, selects female.
		if (fu.gender == "1" || "1".equals(fu.gender)) {
			rg.check(R.id.male);
		} else {
			rg.check(R.id.female);
		}
		imageLoader.displayImage(fu.imgurl, headpic, options);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.back:
			intent = new Intent(ImproveInfoActivity.this, MeActivity.class);
			// Result code 20 tells the caller that the user left through the back button.
			setResult(20, intent);
			finish();
			break;
		case R.id.sure:
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden first so the validation toasts are not hidden behind it.
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}
			if (submitflag) {
				nickname = nnedit.getText().toString().trim();
				// After trimming, replaceBlank is applied too, so a nickname made only of blanks
				// ends up empty and is rejected.
				nickname = Utils.replaceBlank(nickname);
				if (nickname == "" || "".equals(nickname) || nickname == null) {
					Toast.makeText(ImproveInfoActivity.this, "昵称不能为空",
							Toast.LENGTH_SHORT).show();
					return;
				}
				email = emailedit.getText().toString().trim();
				// Email is optional: an empty value passes, and a non-empty one must satisfy
				// Utils.isEmail.
				if (Utils.isEmail(email) || email == null || email == ""
						|| "".equals(email)) {
					
				} else {
					Toast.makeText(ImproveInfoActivity.this, "不是合法的邮件地址",
							Toast.LENGTH_SHORT).show();
					return;
				}
				phonenum = phoneedit.getText().toString().trim();
				// The phone is optional too. A non-empty value must pass either the mobile check
				// or the landline check.
				if (Utils.isMobileNO(phonenum) || Utils.isPhone(phonenum) || phonenum == null || phonenum == "" || ""
						.equals(phonenum)) {
				} else {
					Toast.makeText(ImproveInfoActivity.this, "请正确输入电话号码",
							Toast.LENGTH_SHORT).show();
					return;
				}
				submitUserInfo();
			} else {
				Toast.makeText(ImproveInfoActivity.this, "正在上传图片，请稍候",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.headpic:
			Intent intent1 = new Intent();
			intent1.setType("image/*");
			intent1.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent1, 1);
			break;
		default:
			break;
		}
	}

	private void submitUserInfo() {

		List<UserModifySubmitInfo> umss = new ArrayList<UserModifySubmitInfo>();
		UserModifySubmitInfo ums = new UserModifySubmitInfo();

		// This local map shadows the field of the same name, and it is the one the worker thread
		// fills and sends.
		final HashMap<String, String> postData = new HashMap<String, String>();

		ums.setEmail(email);
		ums.setGender(sex);
		ums.setImgurl(imageurl);
		ums.setNickname(nickname);
		ums.setPhone(phonenum);

		umss.add(ums);

		String url = String.format("http://api.gamevendor.example/service/modifyuserinfo?uid=%s&aid=%s", Constants.firstUser.uid, Constants.firstUser.aid);
		Log.i(TAG, "url===" + url);
		// The post runs off the UI thread because syncHttpClient blocks, so its callbacks also run
		// on this worker thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpEntity he = null;

				try {
					MessagePack msgPack = new MessagePack();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					Packer packer = msgPack.createPacker(out);

					postData.put("nickname", nickname);
					postData.put("email", email);
					postData.put("phone", phonenum);
					postData.put("gender", sex);
					postData.put("imgurl", imageurl);

					try {
						// The map is written as a MessagePack map. If packing throws, he stays
						// null and the post below is still made.
						packer.write(postData);
						byte[] outbytes = out.toByteArray();
						he = new ByteArrayEntity(outbytes);
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage(), e);
					}
				} catch (Exception e) {
					LogUtil.e(TAG, e.getMessage(), e);
				}
				syncHttpClient.post(ImproveInfoActivity.this, url, he, null,
						new MsgpackHttpResponseHandler(
								ImproveInfoActivity.this, url, false) {

							@Override
							public void onSuccess(JSONObject response) {
								success(response);
								Log.i(TAG, "success===" + response.toString());
							}

							@Override
							public void onFailure(Throwable e) {
								Log.i(TAG, "onFailure===" + e.getMessage());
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
								setToast(R.string.submitfail);
							}

							private void parseData(JSONObject response)
									throws Exception {
								int code = response.getInt("c");
								Log.i(TAG, "code===" + code);
								if (code == 200) {
									// Only after the server accepts the data are the values
									// persisted. An email or phone that fails its check is not
									// written, so clearing one leaves the old stored value in
									// place.
									setLocalString("HeadPicPath", picpath);
									setLocalString("NickName", nickname);
									if (Utils.isEmail(email)) {
										setLocalString("Email", email);
									}
									if (Utils.isMobileNO(phonenum) || Utils.isPhone(phonenum)) {
										setLocalString("PhoneNum", phonenum);
									}
									setLocalString("Sex", sex);
									setToast(R.string.submitsucces);

								} else {
									// On a non-200 code, "v" is read as a string and only logged,
									// and the user sees the generic failure toast.
									String info = response.getString("v");
									Log.i(TAG, "info===" + info
											.toString());
									setToast(R.string.submitfail);
								}

							}
						});

			};
		}).start();
	}

	// The submit callbacks run on the worker thread: the toast is shown on the UI thread.
	public void setToast(final int submitid) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ImproveInfoActivity.this, submitid, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code is handled here. For the gallery pick (code 1) the returned Uri is
		// resolved to a file path through the MediaStore DATA column.
		if (resultCode == RESULT_OK) {
			Uri uri = data.getData();
			try {
				String[] projection = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(uri, projection, null, null, null);
				int colum_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String path = cursor.getString(colum_index);
				Log.i("headpic", "path===" + path);
				// Only paths ending in jpg or png are accepted. For example, "/sdcard/a.jpeg" ends
				// in "peg" and is rejected.
				if (!path.endsWith("jpg") && !path.endsWith("png")) {
					Constants.alert(this, "您选择的不是有效图片");
					picpath = "";
				} else {
					UploadPic(path);
					picpath = "file://" + path;
				}
			} catch (Exception e) {
				Log.i(TAG, e.toString());
				picpath = "";
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks a crop activity for a 1:1 crop scaled to 250 by 250 JPEG, returned inline in the
	 * result, under request code PHOTO_REQUEST_CUT (3).
	 */
	private void crop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);
		intent.putExtra("outputFormat", "JPEG");// 返回格式
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	public void UploadPic(String pt) {
		// Submitting stays blocked and the progress view stays visible until runnableUi runs,
		// whatever the upload outcome.
		submitflag = false;
		uploading.setVisibility(View.VISIBLE);
		final File file = new File(pt);
		if (file != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {

					// Runs on the worker thread. A null result, a missing "v" or "uimage", or an
					// empty URL all count as failure.
					JSONObject result = UploadUtil
							.uploadFile(file, "http://api.gamevendor.example/service/user/uploadimg");
					Log.i(TAG, "result===" + result);
					if (result != null) {
						try {
							JSONObject info = result.getJSONObject("v");
							imageurl = info.getString("uimage");
							Log.i(TAG, "imageurl===" + imageurl);
							if (imageurl == null || ""
									.equals(imageurl) || imageurl == "") {
								upload = false;
								// The handler was created in onCreate on the main thread, so
								// runnableUi runs there and can touch views.
								handler.post(runnableUi);
							} else {
								upload = true;
								handler.post(runnableUi);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							upload = false;
							handler.post(runnableUi);
						}
					} else {
						upload = false;
						handler.post(runnableUi);
					}
				}
			}).start();
		}
	}

	/**
	 * Runs on the UI thread after every upload attempt. It always re-enables submit and hides the
	 * progress view.
	 */
	Runnable runnableUi = new Runnable() {
		@Override
		public void run() {
			submitflag = true;
			if (upload) {
				uploading.setVisibility(View.GONE);
				imageLoader.displayImage(picpath, headpic, options);
			} else {
				// upload is reset to true here, but each upload attempt sets it again before
				// posting this runnable.
				upload = true;
				uploading.setVisibility(View.GONE);
				Toast.makeText(ImproveInfoActivity.this, R.string.uploadpicfail,
						Toast.LENGTH_SHORT).show();
				;
			}

		}

	};
}
