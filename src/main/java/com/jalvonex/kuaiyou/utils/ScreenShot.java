/*
 * Draws the activity's whole window into an ARGB_8888 bitmap and writes it to the given path as a
 * PNG. If the window has no size yet, or the file cannot be written, it logs the problem and
 * returns.
 */
package com.jalvonex.kuaiyou.utils;

import java.io.FileOutputStream;
import java.io.IOException;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * 截屏
 */
public class ScreenShot {
	private static final String TAG = "ScreenShot";

	/** 把当前界面保存成 PNG 文件 */
	public static void shoot(Activity activity, String filePath) {
		View view = activity.getWindow().getDecorView();
		// A zero width or height would make createBitmap throw, so the shot is skipped until the
		// window has been laid out.
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			LogUtil.w(TAG, "界面还没有显示，无法截屏");
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(filePath);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			LogUtil.e(TAG, e.getMessage(), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LogUtil.e(TAG, e.getMessage(), e);
				}
			}
			// Recycling in finally frees the bitmap's pixel memory whether or not the write
			// succeeded.
			bitmap.recycle();
		}
	}
}
