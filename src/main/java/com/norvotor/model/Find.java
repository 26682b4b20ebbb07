/*
 * Plain mutable holder of thirteen string properties, each with a matching getter and setter and
 * no validation or derived values. Its snake_case field names follow the same style as Task, with
 * send_* in place of Task's release_* and an extra similarity value.
 */
package com.norvotor.model;

public class Find {
	/**
	 * Identifiers, including task_id and send_id, are strings, so comparisons must use equals
	 * rather than ==.
	 */
	private String id;
	private String send_id;
	private String send_icon;
	private String send_nick;
	private String task_id;
	private String task_theme;
	private String task_icon;
	private String reward_type;
	private String beans_reward;
	/**
	 * Times are kept as raw strings with no parsing, so their format is whatever the caller
	 * stores.
	 */
	private String task_ctime;
	private String task_etime;
	private String task_status;
	/**
	 * similarity is also a plain string; any numeric use requires the caller to parse it.
	 */
	private String similarity;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSend_id() {
		return send_id;
	}

	public void setSend_id(String send_id) {
		this.send_id = send_id;
	}

	public String getSend_icon() {
		return send_icon;
	}

	public void setSend_icon(String send_icon) {
		this.send_icon = send_icon;
	}

	public String getSend_nick() {
		return send_nick;
	}

	public void setSend_nick(String send_nick) {
		this.send_nick = send_nick;
	}

	public String getTask_id() {
		return task_id;
	}

	public void setTask_id(String task_id) {
		this.task_id = task_id;
	}

	public String getTask_theme() {
		return task_theme;
	}

	public void setTask_theme(String task_theme) {
		this.task_theme = task_theme;
	}

	public String getTask_icon() {
		return task_icon;
	}

	public void setTask_icon(String task_icon) {
		this.task_icon = task_icon;
	}

	public String getReward_type() {
		return reward_type;
	}

	public void setReward_type(String reward_type) {
		this.reward_type = reward_type;
	}

	public String getBeans_reward() {
		return beans_reward;
	}

	public void setBeans_reward(String beans_reward) {
		this.beans_reward = beans_reward;
	}

	public String getTask_ctime() {
		return task_ctime;
	}

	public void setTask_ctime(String task_ctime) {
		this.task_ctime = task_ctime;
	}

	public String getTask_etime() {
		return task_etime;
	}

	public void setTask_etime(String task_etime) {
		this.task_etime = task_etime;
	}

	public String getTask_status() {
		return task_status;
	}

	public void setTask_status(String task_status) {
		this.task_status = task_status;
	}

	public String getSimilarity() {
		return similarity;
	}

	public void setSimilarity(String similarity) {
		this.similarity = similarity;
	}

}
