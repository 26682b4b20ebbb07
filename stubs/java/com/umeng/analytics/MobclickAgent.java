package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng's analytics agent (not served by any registry here). It keeps the
 * page and session events that the screens report, in memory, and sends nothing.
 */
public class MobclickAgent {
	private static final java.util.List<String> events = new java.util.ArrayList<String>();

	public static void onResume(Context context) {
		events.add("resume:" + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		events.add("pause:" + context.getClass().getSimpleName());
	}

	public static void onPageStart(String page) {
		events.add("pageStart:" + page);
	}

	public static void onPageEnd(String page) {
		events.add("pageEnd:" + page);
	}
}
