/*
 * Wraps Android SharedPreferences as a small string cache. General keyed strings live in the
 * M_CACHE_DATA file, which the constructor opens once. Task lists and city lists each use their
 * own preference file, opened again on every call. Every write uses commit(), which blocks until
 * the value is on disk. Reads return null when a key was never written.
 */
package com.norvotor.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norvotor.base.LogOut;
import com.norvotor.model.Task;

import java.lang.reflect.Type;
import java.util.List;

/**
 * 本地存储
 */
public class LocalDao {
	private SharedPreferences sp;
	private Context context;

	public static final String KEY_ACT_COVERS = "act_covers";
	public static final String SP_HOME_DATA = "M_CACHE_DATA";
	public static final String KEY_ACTS="acts";

	public LocalDao(Context context) {
		super();
		sp = context.getSharedPreferences(SP_HOME_DATA, Context.MODE_PRIVATE);
		this.context = context;
	}

	public void saveData(final String key, final String dataStr) {
		if (key == null) {
			return;
		}
		sp.edit().putString(key, dataStr).commit();
	}
 
	public String getData(final String key) {
		return sp.getString(key, null);
	}

	/**
	 * 通过key删除本地数据
	 * 
	 * @param key
	 */
	public void deleteDate(final String key) {
		if (key == null) {
			return;
		}
		sp.edit().remove(key).commit();
	}

	/**
	 * 保存任务数据
	 * @param tid
	 * @param jsonData
	 */
	public void saveTaskData(String tid,String jsonData){
		// ServerDaoImpl caches tasks through saveData under KEY_ACTS, not here, so getTasks only
		// finds lists written by this method.
		SharedPreferences sp=context.getSharedPreferences("task_cache", Context.MODE_PRIVATE);
		sp.edit().putString(tid, jsonData).commit();
	}
	/**
	 * 获取本地任务列表
	 * @param tid
	 */
	public List<Task> getTasks(String tid){
		List<Task> tasks=null;
try {
	SharedPreferences sp=context.getSharedPreferences("task_cache", Context.MODE_PRIVATE);
	String jsonStr=sp.getString(tid, null);
	Gson gson=new Gson();
	Type type=new TypeToken<List<Task>>(){}.getType();
	// A missing tid gives a null jsonStr, which Gson turns into a null list; malformed JSON is
	// logged and also yields null.
	tasks=gson.fromJson(jsonStr, type);
} catch (Exception e) { 
	LogOut.e("localdao:getTasks", e.toString());
}
		return tasks;
	}
	/**
	 * 保存城市列表信息
	 * @param pid
	 * @param jsonData
	 */
	public void saveCityData(int pid,String jsonData){
		SharedPreferences sp=context.getSharedPreferences("city_cache", Context.MODE_PRIVATE);
		// The int id becomes its decimal string key, so pid 12 is stored under "12" and
		// getCitysStr must be called with the same number.
		sp.edit().putString(pid+"", jsonData).commit();
	}
	/**
	 * 获取城市列表信息json字符串
	 * @param pid
	 */
	public String getCitysStr(int pid){
		SharedPreferences sp=context.getSharedPreferences("city_cache", Context.MODE_PRIVATE);
		return sp.getString(pid+"", null);
	}
}
