/*
 * Dialog showing the loading layout; a touch outside does not close it, though back still can.
 */
package com.norvotor.view;

import android.app.Dialog;
import android.content.Context;

import com.norvotor.reward.R;

/**
 * 加载中对话框
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.layout_loading_dialog);
		setCanceledOnTouchOutside(false);
	}
}
