/*
 * Holds one process-wide list of open activities so that a single exit() call can finish them all;
 * every public method is synchronized on the lazily created singleton.
 */
package com.braremex.plantprotection;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 记下打开的主要界面, 退出系统时把它们全部关闭
 */
public class ExitApplication {
	private static ExitApplication instance;
	private final List<Activity> activityList = new ArrayList<Activity>();

	private ExitApplication() {
	}

	public static synchronized ExitApplication getInstance() {
		if (instance == null) {
			instance = new ExitApplication();
		}
		return instance;
	}

	/** 加入一个界面(已销毁的界面顺便移除) */
	public synchronized void addActivity(Activity activity) {
		removeDestroyed();
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	/** 关闭所有记下的界面 */
	public synchronized void exit() {
		removeDestroyed();
		for (Activity activity : activityList) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityList.clear();
	}

	private void removeDestroyed() {
		Iterator<Activity> it = activityList.iterator();
		while (it.hasNext()) {
			// Destroyed activities are dropped before each add and each exit, so the list does not
			// build up dead screens and finish() runs only on live ones.
			if (it.next().isDestroyed()) {
				it.remove();
			}
		}
	}
}
