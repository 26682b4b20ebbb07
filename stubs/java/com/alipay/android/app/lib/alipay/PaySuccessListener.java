package com.alipay.android.app.lib.alipay;

/**
 * Stand-in for the Alipay wrapper's result listener (not served by any registry here).
 */
public interface PaySuccessListener {
	void paySuccess();

	void payGiveUp();

	void payError(Object error);
}
