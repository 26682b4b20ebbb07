package com.umeng.update;

/**
 * Stand-in for Umeng's update listener (not served by any registry here).
 * updateStatus 0 means an update is there, 1 none, 3 a time-out.
 */
public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
