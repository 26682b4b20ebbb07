/*
 * Wraps a styled Dialog with the alert_dialog layout, holding a title, a message and two buttons.
 * The constructor already shows it, so the setters fill in a dialog that is on screen. Button
 * listeners are set as given and do not close the dialog by themselves; a listener that should
 * close it must call dismiss.
 */
package com.norvotor.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvotor.reward.R;

/**
 * 自定义提示框，创建后即显示
 */
public class AlertDialog {
	private Dialog dialog;
	private TextView title;
	private TextView message;
	private Button positive;
	private Button negative;

	public AlertDialog(Context context) {
		dialog = new Dialog(context, R.style.AlertDialog);
		dialog.setContentView(R.layout.alert_dialog);
		title = (TextView) dialog.findViewById(R.id.dialog_title);
		message = (TextView) dialog.findViewById(R.id.dialog_message);
		positive = (Button) dialog.findViewById(R.id.btn_pos);
		negative = (Button) dialog.findViewById(R.id.btn_neg);
		dialog.show();
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public void setMessage(String text) {
		message.setText(text);
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		positive.setText(text);
		positive.setOnClickListener(listener);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		negative.setText(text);
		negative.setOnClickListener(listener);
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
