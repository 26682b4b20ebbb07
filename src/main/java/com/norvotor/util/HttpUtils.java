/*
 * Blocking GET helper: opens the URL, reads the whole body into memory and returns it decoded as
 * UTF-8. Connect and read each time out after 30 seconds. The connection is disconnected even when
 * reading throws, and any IOException reaches the caller.
 */
package com.norvotor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步网络请求（须在子线程调用）
 */
public class HttpUtils {
	public static final int TIMEOUT = 30 * 1000;

	/** GET请求，返回响应内容 */
	public static String getJsonFromNetwork(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
