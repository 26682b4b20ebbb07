/*
 * Forwards to Android Log; String.valueOf turns a null message into the text "null".
 */
package com.norvotor.base;

import android.util.Log;

/**
 * 日志输出
 */
public class LogOut {
	public static final String MY_TAG = "reward";

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
