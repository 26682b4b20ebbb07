/*
 * Fetches url + query on the calling thread through HttpUtils and parses the body as a JSON
 * object.
 */
package com.norvotor.util;

import org.json.JSONObject;

/**
 * 接口数据解析
 */
public class JsonUtil {
	/** GET url+query，返回响应的JSON对象 */
	public static JSONObject getContent(String url, String query) throws Exception {
		return new JSONObject(HttpUtils.getJsonFromNetwork(url + query));
	}
}
