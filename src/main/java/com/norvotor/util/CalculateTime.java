/*
 * Turns Unix timestamps given as strings of seconds into text: two methods format them in the
 * device's default time zone, and the third says how long ago they were.
 */
package com.norvotor.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 计算时间
 * 
 */
public class CalculateTime {

	@SuppressLint("SimpleDateFormat")
	public static String getStrTime(String data) {
		String timeString = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Seconds are multiplied by 1000 because Date takes milliseconds; a non-numeric string
		// throws NumberFormatException.
		long time = Long.valueOf(data);
		timeString = sdf.format(new Date(time * 1000));
		return timeString;
	}
	public static String getDate(String data) {
		String timeString = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		long time = Long.valueOf(data);
		timeString = sdf.format(new Date(time * 1000));
		return timeString;
	}
	public static String getTime(String data) {
		String timeString = "";
		// Example: 7200 seconds ago gives minute 120, and 120/60 = 2 gives "2小时前"; 90000 seconds
		// gives 1500 minutes, or 25 hours, which is "1天前".
		int minute = (int) (System.currentTimeMillis()/1000 - Long.parseLong(data))/60;
		if (minute<60) {
			timeString = minute+"分钟前";
		}else if (minute/60<24&&minute/60>0) {
			timeString = minute/60+"小时前";
		}else if (minute/60/24>0) {
			timeString = minute/60/24+"天前";
		}
		return timeString;
	}
}
