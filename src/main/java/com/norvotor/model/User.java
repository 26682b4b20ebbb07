package com.norvotor.model;

/**
 * 用户实体
 */
public class User {
	private String id;

	public String getId() {
		return id;
	}
}
