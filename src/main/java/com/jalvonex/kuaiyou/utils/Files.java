package com.jalvonex.kuaiyou.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;

/**
 * 应用在存储上的目录，以及启动页广告图的本地缓存
 */
public class Files {
	private static final String TAG = "Files";
	/** 广告图缓存目录，由 mkdir 设定 */
	private static File imageDir;

	/** 建立应用目录（外部存储的应用目录，不可用时用内部目录） */
	public static void mkdir(Context context) {
		File root = context.getExternalFilesDir(null);
		if (root == null) {
			root = context.getFilesDir();
		}
		imageDir = new File(root, "images");
		if (!imageDir.mkdirs() && !imageDir.isDirectory()) {
			LogUtil.w(TAG, "创建目录失败：" + imageDir);
		}
	}

	/**
	 * True when the image of url is cached locally. When it is not, it is fetched in the
	 * background for the next launch and false is returned.
	 */
	public static boolean compare(final String url) {
		if (imageDir == null) {
			return false;
		}
		if (localFile(url).length() > 0) {
			return true;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					saveImage(url, new byte[1024]);
				} catch (IOException e) {
					LogUtil.e(TAG, e.getMessage(), e);
				}
			}
		}.start();
		return false;
	}

	/**
	 * Saves the image of url into the local cache, reading through buf. Does nothing when it is
	 * already there.
	 */
	public static void saveImage(String url, byte[] buf) throws IOException {
		File file = localFile(url);
		if (file.length() > 0) {
			return;
		}
		File tmp = new File(file.getPath() + ".tmp");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("下载图片失败：" + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			conn.disconnect();
		}
		if (!tmp.renameTo(file)) {
			tmp.delete();
			throw new IOException("保存图片失败：" + file);
		}
	}

	/** url 对应的本地图片路径 */
	public static String returnLoadUrl(String url) {
		return localFile(url).getAbsolutePath();
	}

	private static File localFile(String url) {
		return new File(imageDir, Utils.encodeMD5String(url));
	}
}
