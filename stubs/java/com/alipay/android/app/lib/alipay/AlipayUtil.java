package com.alipay.android.app.lib.alipay;

import android.app.Activity;

/**
 * Billing stand-in for the Alipay wrapper (not served by any registry here). No payment is
 * ever made: pay() answers unpaid (payGiveUp). Only a test's own call to confirmPaid() reports
 * the last order as paid.
 */
public class AlipayUtil {
	private final Activity activity;
	private final PaySuccessListener listener;
	private String pendingOrderId;

	public AlipayUtil(Activity activity, PaySuccessListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void pay(String subject, String content, String price, String orderId) {
		pendingOrderId = orderId;
		listener.payGiveUp();
	}

	/** For tests only: reports the last order as paid. */
	public boolean confirmPaid() {
		if (pendingOrderId == null) {
			return false;
		}
		pendingOrderId = null;
		listener.paySuccess();
		return true;
	}
}
