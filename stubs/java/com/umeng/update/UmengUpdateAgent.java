package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for Umeng's update agent (not served by any registry here). The update service is
 * not rebuilt: every check tells the listener that there is no update (status 1).
 */
public class UmengUpdateAgent {
	private static final int NO_UPDATE = 1;
	private static UmengUpdateListener listener;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setDownloadListener(Object downloadListener) {
	}

	public static void setDialogListener(Object dialogListener) {
	}

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	public static void update(Context context) {
		if (listener != null) {
			listener.onUpdateReturned(NO_UPDATE, null);
		}
	}

	public static void forceUpdate(Context context) {
		update(context);
	}

	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
	}
}
