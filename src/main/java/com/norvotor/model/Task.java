/*
 * Task record that ServerDaoImpl and LocalDao fill with Gson from JSON arrays of tasks. Gson
 * matches each field name to a JSON key, so renaming a field, even to camelCase, leaves that value
 * null without any error.
 */
package com.norvotor.model;

/**
 * 任务实体
 */
public class Task {
	/**
	 * Gson writes these private fields directly by reflection; the setters are not called during
	 * parsing.
	 */
	private String id;
	private String release_id;
	private String release_icon;
	private String release_nick;
	private String task_theme;
	private String task_icon;
	private String reward_type;
	/**
	 * Reward and count values arrive as strings, so beans_reward and repeat_count need parsing
	 * before arithmetic.
	 */
	private String beans_reward;
	/**
	 * create_time and end_time hold the server's text unchanged; no date parsing happens here.
	 */
	private String create_time;
	private String end_time;
	private String repeat_count;
	private String task_status;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getRelease_id() {
		return release_id;
	}
	public void setRelease_id(String release_id) {
		this.release_id = release_id;
	}
	public String getRelease_icon() {
		return release_icon;
	}
	public void setRelease_icon(String release_icon) {
		this.release_icon = release_icon;
	}
	public String getRelease_nick() {
		return release_nick;
	}
	public void setRelease_nick(String release_nick) {
		this.release_nick = release_nick;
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
	public String getCreate_time() {
		return create_time;
	}
	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}
	public String getEnd_time() {
		return end_time;
	}
	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}
	public String getRepeat_count() {
		return repeat_count;
	}
	public void setRepeat_count(String repeat_count) {
		this.repeat_count = repeat_count;
	}
	public String getTask_status() {
		return task_status;
	}
	public void setTask_status(String task_status) {
		this.task_status = task_status;
	}
	

}
