/*
 * Wraps one AsyncHttpClient that has a timeout and a persistent cookie store. Before each post or
 * get, it prefixes relative URLs with the configured host and hands the final URL to the
 * MAsyncHttpResponseHandler through setUrl, so the handler's logs show it.
 */
package com.norvotor.net;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.norvotor.base.LogOut;

public class NetHttpClient {
	/**
	 * Read only in the constructor, so changing it later does not affect clients that already
	 * exist.
	 */
	public static int TIMEOUT_SECOND = 30;//单位s
	private String host;
	private Context context;
	private AsyncHttpClient asyncHttpClient;
	public NetHttpClient(Context context,String host){
		this.context = context;
		this.host = host;
		asyncHttpClient = new AsyncHttpClient();
		// setTimeout takes milliseconds; 30 seconds becomes 30000.
		asyncHttpClient.setTimeout(TIMEOUT_SECOND * 1000);
		asyncHttpClient.setCookieStore(new PersistentCookieStore(context));
		
	}
	
	public void setHost(String host){
		this.host = host;
	}
	
	public <T> void post(String url,RequestParams params,MAsyncHttpResponseHandler<T> responseHandler){
		if(url != null && host != null && !url.contains(host) && responseHandler != null){
			url = host + url;
		}
		responseHandler.setUrl(url);
		if(params != null){LogOut.d("post:params",params.toString());}
		// A fresh cookie store is installed before every post; get keeps the store set in the
		// constructor.
		asyncHttpClient.setCookieStore(new PersistentCookieStore(context));
		asyncHttpClient.post(context, url, params, responseHandler);
	}
	
	public <T> void get(String url,RequestParams params,MAsyncHttpResponseHandler<T> response){
		if(url != null && host != null && !url.contains(host) && response != null){
			url = host + url;
		}
		response.setUrl(url);
		if(params != null){LogOut.d("get:params",params.toString());}
		asyncHttpClient.get(context, url, params, response);
	}
}
