/*
 * Connects the async HTTP library's callbacks to a RequestCallBack. onStart logs the URL given
 * through setUrl, records the start time and calls start. onProgress is passed on only when the
 * callback also implements RequestCallBakProgress. Failure and success both end in a single finish
 * call with a NetResponse. On failure the handler builds a message with success false and the
 * error text. On success, getResponse fills the message and the content through the subclass's
 * parsing methods, and the request and parse times are logged.
 */
package com.norvotor.net;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.norvotor.base.LogOut;

public abstract class MAsyncHttpResponseHandler<T> extends AsyncHttpResponseHandler {
	private RequestCallBack<T> callBack;
	private String url;
	/**
	 * Set in onStart and read in onSuccess to log the elapsed request time in milliseconds.
	 */
	private long startTime;
	public MAsyncHttpResponseHandler(RequestCallBack<T> callBack){
		this.callBack = callBack;
		this.url = url;
	}
	public void setUrl(String url){
		this.url = url;
	}
	
	@Override
	public void onStart() {
		LogOut.d("onStart():", url);
		startTime = System.currentTimeMillis();
		if(callBack != null){callBack.start();}
	}
	
	@Override
	public void onProgress(int bytesWritten, int totalSize) {
		if(callBack != null && callBack instanceof RequestCallBakProgress){
			((RequestCallBakProgress<T>)callBack).onProgress(bytesWritten, totalSize);
		}
	}
	
	@Override
	public void onFailure(Throwable error, String content) {
		LogOut.d("onFailure():", "error:" + error + "\ncontent:" + content);
		if(callBack != null){
			NetResponse<T> result = new NetResponse<T>();
			NetMessage netMessage = new NetMessage();
			result.netMsg = netMessage;
			netMessage.success = false;
			netMessage.desc = "网络连接失败";
			netMessage.error = "error:" + error + "\ncontent:" + content;
			callBack.finish(result);
		}
	}

	@Override
	public void onSuccess(String content) {
		LogOut.d("onSuccess():", "content:" + content);
		LogOut.d("onSuccess():", "网络请求耗时：" + (System.currentTimeMillis() - startTime));
		if(callBack != null){
			long DecodeStartTime = System.currentTimeMillis();
			NetResponse<T> result = getResponse(content);
			LogOut.d("onSuccess():", "数据解析耗时：" + (System.currentTimeMillis() - DecodeStartTime)); 
			callBack.finish(result);
		}
	}
	
	/**
	 * Calls getBaseNetMessage and getContent on the same raw text, so each subclass parser must
	 * accept the whole reply string.
	 */
	public NetResponse<T> getResponse(String content){
		NetResponse<T> result = new NetResponse<T>();
		result.netMsg = getBaseNetMessage(content);
		result.content = getContent(content);
		return result;
	}
	
	public abstract NetMessage getBaseNetMessage(String content);
	
	public abstract T getContent(String content);
	
	public abstract String getData(String content);
	
	
}
