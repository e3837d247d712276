package com.jalvonex.kuaiyou.utils;

import java.io.File;

import android.content.Context;

/**
 * 清除缓存：应用的内外缓存目录和给出的目录（不动配置和数据库）
 */
public class DataCleanManager {

	/** 清空缓存目录和 filepath 中的各个目录，空串跳过 */
	public static void cleanApplicationData(Context context, String... filepath) {
		deleteContents(context.getCacheDir());
		deleteContents(context.getExternalCacheDir());
		for (String path : filepath) {
			if (!Utils.isEmpty(path)) {
				deleteContents(new File(path));
			}
		}
	}

	private static void deleteContents(File dir) {
		if (dir == null) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteContents(file);
			}
			file.delete();
		}
	}
}
