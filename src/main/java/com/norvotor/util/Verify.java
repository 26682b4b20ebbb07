/*
 * Accepts exactly 11 digits: 1, then 3 to 9, then nine more; null yields false.
 */
package com.norvotor.util;

import java.util.regex.Pattern;

/**
 * 输入校验
 */
public class Verify {
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	/** 是否为11位手机号 */
	public static boolean isMobileNum(String phone) {
		return phone != null && MOBILE.matcher(phone).matches();
	}
}
