package com.umeng.update;

/**
 * Stand-in for Umeng's update reply (not served by any registry here): the version an
 * update would bring. The stand-in agent never makes one, as it never finds an update.
 */
public class UpdateResponse {
	public String version;
}
