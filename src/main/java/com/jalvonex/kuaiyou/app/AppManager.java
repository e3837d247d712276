/*
 * Keeps a process-wide stack of open activities in a lazily created singleton. Activities push
 * themselves in and are removed when finished: singly, as the top one, by class, or all at once on
 * exit, which then kills the process.
 */
package com.jalvonex.kuaiyou.app;

import java.util.Stack;

import android.app.Activity;
import android.content.Context;

/**
 * 打开的 Activity 栈，用于结束界面和退出应用
 */
public class AppManager {
	private static AppManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/** 添加 Activity 到栈 */
	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/** 当前 Activity（最后加入的） */
	public Activity currentActivity() {
		// Returns null when the stack is empty, so finishActivity() then does nothing.
		return activityStack.isEmpty() ? null : activityStack.lastElement();
	}

	/** 结束当前 Activity */
	public void finishActivity() {
		finishActivity(currentActivity());
	}

	/** 结束指定的 Activity（onDestroy 里也调用，所以只在未结束时 finish） */
	public void finishActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			// finish is skipped for an activity already finishing, such as one calling this from
			// onDestroy.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/** 结束指定类的所有 Activity */
	public void finishActivity(Class<?> cls) {
		// The loops walk a copy because finishActivity removes from the stack, and changing the
		// stack while iterating it directly would throw.
		for (Activity activity : activityStack.toArray(new Activity[0])) {
			// Class equality is exact, so subclasses of cls are not finished.
			if (activity.getClass().equals(cls)) {
				finishActivity(activity);
			}
		}
	}

	/** 结束所有 Activity 并退出应用 */
	public void AppExit(Context context) {
		for (Activity activity : activityStack.toArray(new Activity[0])) {
			finishActivity(activity);
		}
		// The process is killed only after every tracked activity has been asked to finish.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
