/*
 * Static helpers with no shared state: MD5 hashing and request signing, device and network queries
 * through Android system services, storage and package lookups, boolean flags in shared
 * preferences, date and size formatting, HTML-aware truncation and regex checks for mail and phone
 * numbers. signatureURL and encodeMD5String both turn bytes into lower-case hex through md5Hex.
 * The only values these methods write are the fallback device id and the first-launch flag, both
 * in shared preferences. Several lookups catch their checked failures and return a neutral value
 * (empty string, 0 or -1) instead of throwing.
 */
package com.jalvonex.kuaiyou.utils;

import java.io.File;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 常用的静态工具方法
 */
public class Utils {
	/**
	 * Log tag for the failures caught and logged below.
	 */
	private static final String TAG = "Utils";

	/** null 或空串 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Signs the sorted parameters: key = md5(prefix + "k=v&k=v" + secret), lower-case hex.
	 * Returns the query with URL-encoded values and the key appended.
	 */
	public static String signatureURL(String prefix, Map<String, String> params, String secret)
			throws Exception {
		// plain builds the hashed text with raw values, while query carries the same pairs with
		// URL-encoded values, so for a value "a b" the key is computed over "a b" but the query
		// holds "a+b".
		StringBuilder plain = new StringBuilder();
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// A separator goes before every pair but the first, so neither string starts or ends
			// with '&'.
			if (plain.length() > 0) {
				plain.append('&');
				query.append('&');
			}
			plain.append(entry.getKey()).append('=').append(entry.getValue());
			query.append(entry.getKey()).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		// The prefix and secret wrap the pair text with no separator, e.g. prefix "p", pairs "a=1"
		// and secret "s" hash the string "pa=1s".
		String key = md5Hex((prefix + plain + secret).getBytes("UTF-8"));
		return query.append("&key=").append(key).toString();
	}

	/** 字符串的 MD5（小写十六进制） */
	public static String encodeMD5String(String str) {
		try {
			return md5Hex(str.getBytes("UTF-8"));
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			// On failure the result is the decimal String.hashCode, not a 32-digit hex digest.
			return String.valueOf(str.hashCode());
		}
	}

	private static String md5Hex(byte[] data) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(data);
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Masking with 0xff maps a negative byte into 0..255, so a byte of -1 prints as "ff"
			// and every byte gives exactly two digits, 32 in all.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** 设备id：ANDROID_ID，取不到时用本机保存的一个随机id */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// A missing or empty ANDROID_ID falls back to one random id kept in shared preferences, so
		// later calls return the same value.
		if (isEmpty(id)) {
			SharedPreferences sp = context.getSharedPreferences("com.jalvonex.kuaiyou",
					Context.MODE_PRIVATE);
			id = sp.getString("deviceId", "");
			if (isEmpty(id)) {
				// A UUID with its dashes removed: 32 hex characters.
				id = UUID.randomUUID().toString().replace("-", "");
				// commit writes synchronously, so the id is stored before it is returned.
				sp.edit().putString("deviceId", id).commit();
			}
		}
		return id;
	}

	/** WiFi 网卡的 MAC 地址，取不到时为空串 */
	public static String getLocalMacAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			// A missing service and missing connection info both lead to the empty-string result.
			WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
			if (info != null && info.getMacAddress() != null) {
				return info.getMacAddress();
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
		}
		return "";
	}

	/** 网络类型：0 无网络，1 WiFi（或有线），2 2G，3 3G 及以上的移动网络 */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that exists but is not connected counts as none (0).
		if (info == null || !info.isConnected()) {
			return 0;
		}
		int type = info.getType();
		if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
			return 1;
		}
		// Only these five subtypes count as 2G; every other subtype, unknown ones included, gives
		// 3.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return 2;
		default:
			return 3;
		}
	}

	/** 外部存储可用空间（字节），不可用时为 0 */
	public static long getSDAvailableSize() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return 0;
		}
		return availableBytes(Environment.getExternalStorageDirectory());
	}

	/** 内部存储可用空间（字节） */
	public static long getSystemAvailableSize() {
		return availableBytes(Environment.getDataDirectory());
	}

	private static long availableBytes(File dir) {
		try {
			StatFs stat = new StatFs(dir.getPath());
			return stat.getAvailableBytes();
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			// A failure gives 0, the same value as no free space.
			return 0;
		}
	}

	/** 应用内部文件目录 */
	public static String getPackagePath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	/** 已安装应用的 versionCode，未安装返回 -1 */
	public static int getVersioncodeByPackageName(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// -1 marks an app that is not installed; getVersionCode below uses 0 for its own
			// failure.
			return -1;
		}
	}

	/** 本应用的版本名 */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e(TAG, e.getMessage(), e);
			return "";
		}
	}

	/** 本应用的版本号 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e(TAG, e.getMessage(), e);
			return 0;
		}
	}

	/** 往名为 spName 的配置文件里写一个布尔值 */
	public static void inputSP(Context context, String spName, String key, boolean value) {
		context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit()
				.putBoolean(key, value).commit();
	}

	/** 从名为 spName 的配置文件里读一个布尔值 */
	public static boolean getSP(Context context, String spName, String key, boolean defValue) {
		return context.getSharedPreferences(spName, Context.MODE_PRIVATE).getBoolean(key, defValue);
	}

	/**
	 * FirstEnter/isFirse is true after the first call ever and false after every later one, so
	 * the guide shows on the first launch only.
	 */
	public static void theFirstEnter(Context context) {
		SharedPreferences sp = context.getSharedPreferences("FirstEnter", Context.MODE_PRIVATE);
		// contains is read before the write, so the first call stores true and every later call,
		// finding the key, stores false.
		sp.edit().putBoolean("isFirse", !sp.contains("isFirse")).commit();
	}

	/** 日期，如 2014-05-01 */
	public static String date2String(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}

	/** 当前时间，如 05-01 12:30（刷新时间） */
	public static String date2String2() {
		return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date());
	}

	/** 字节数转成带单位的大小，如 1.25MB */
	public static String getSizeInUnit(float size) {
		String[] units = { "B", "KB", "MB", "GB" };
		int i = 0;
		// Divides by 1024 until under 1024 or at GB, e.g. 1310720 becomes 1280 KB, then 1.25,
		// printed "1.25MB"; sizes of 1024 GB and more stay in GB.
		while (size >= 1024 && i < units.length - 1) {
			size /= 1024;
			i++;
		}
		// Locale.US fixes '.' as the decimal separator, whatever the device locale.
		return String.format(Locale.US, "%.2f%s", size, units[i]);
	}

	/** str 是否含有 chars 中的任一字符 */
	public static boolean containsAny(String str, String chars) {
		if (str == null || chars == null) {
			return false;
		}
		// An empty chars string gives false.
		for (int i = 0; i < chars.length(); i++) {
			if (str.indexOf(chars.charAt(i)) >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Cuts HTML to len visible characters, keeping the tags met on the way, and adds tail when
	 * something was cut.
	 */
	public static String subStringHTML(String html, int len, String tail) {
		if (html == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int count = 0;
		boolean inTag = false;
		for (int i = 0; i < html.length(); i++) {
			char c = html.charAt(i);
			// A '<' starts a tag before the count check, so tag characters are copied but never
			// counted toward len.
			if (c == '<') {
				inTag = true;
			}
			if (!inTag) {
				// The cut happens at the first visible character past len, e.g. "<b>abcd</b>" with
				// len 2 and tail "..." gives "<b>ab..." and drops the closing tag; text of len
				// visible characters or fewer comes back whole, with no tail.
				if (count >= len) {
					return sb.append(tail).toString();
				}
				count++;
			}
			sb.append(c);
			// inTag ends only after '>' is appended, so the '>' itself is not counted.
			if (c == '>') {
				inTag = false;
			}
		}
		return sb.toString();
	}

	/** 去掉空格、制表符和换行 */
	public static String replaceBlank(String str) {
		return str == null ? "" : str.replaceAll("\\s*|\t|\r|\n", "");
	}

	/** 是否合法的邮件地址 */
	public static boolean isEmail(String email) {
		return email != null
				&& Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
	}

	/** 是否手机号 */
	public static boolean isMobileNO(String mobile) {
		// Exactly 11 digits: '1', then a digit from 3 to 9, then nine more.
		return mobile != null && Pattern.matches("^1[3-9]\\d{9}$", mobile);
	}

	/** 是否固定电话（可带区号） */
	public static boolean isPhone(String phone) {
		// An optional area code of '0' plus two or three digits, with an optional '-', then a 7-
		// or 8-digit number, e.g. "010-1234567" or "12345678".
		return phone != null && Pattern.matches("^(0\\d{2,3}-?)?\\d{7,8}$", phone);
	}
}
