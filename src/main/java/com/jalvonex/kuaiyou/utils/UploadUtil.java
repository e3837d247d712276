/*
 * Uploads one file as the single form part "file" in a hand-built multipart/form-data POST. The
 * body is written in three pieces: the opening boundary and part headers, then the raw file bytes
 * in 1 KB chunks, then the closing boundary. A non-200 status or any exception is logged and
 * returns null, and the connection is disconnected at the end.
 */
package com.jalvonex.kuaiyou.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;
import org.msgpack.MessagePack;

/**
 * 以 multipart/form-data 上传一个文件
 */
public class UploadUtil {
	private static final String TAG = "UploadUtil";
	private static final String LINE_END = "\r\n";

	/**
	 * Posts file as the form field "file" to url and returns the server's msgpack reply
	 * ({"c":..,"v":..}) as JSON, or null when the upload fails.
	 */
	public static JSONObject uploadFile(File file, String url) {
		// A random UUID boundary is unlikely to appear inside the file's bytes.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(("--" + boundary + LINE_END
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
					+ "\"" + LINE_END + "Content-Type: application/octet-stream" + LINE_END + LINE_END)
					.getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			// The CRLF ends the file part, and the trailing "--" marks the last boundary.
			out.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
			out.flush();
			out.close();

			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				LogUtil.e(TAG, "上传失败：" + code);
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while ((n = is.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
			is.close();
			// The decoded msgpack value is turned into text and parsed as JSON; text that is not a
			// JSON object makes the constructor throw, which the catch turns into null.
			return new JSONObject(new MessagePack().read(bytes.toByteArray()).toString());
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
