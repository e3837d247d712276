/*
 * Installs itself as the process's default handler for uncaught exceptions. It logs each crash
 * with the thread name and then passes it to the handler that was in place before init.
 */
package com.jalvonex.kuaiyou.app;

import android.content.Context;

import com.jalvonex.kuaiyou.utils.LogUtil;

/**
 * 未捕获异常的处理：记下日志，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static final CrashHandler INSTANCE = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	/** 设为进程的默认未捕获异常处理器 */
	public void init(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Calling init twice would otherwise store this as the earlier handler and call itself
		// again in an endless loop.
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		LogUtil.e(TAG, "线程 " + thread.getName() + " 未捕获的异常", ex);
		// With no earlier handler the crash is only logged.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
