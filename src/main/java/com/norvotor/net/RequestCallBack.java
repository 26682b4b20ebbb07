package com.norvotor.net;

/**
 * Receives start before a request and finish with its NetResponse afterward.
 */
public interface RequestCallBack<T> {
	public void start();
	public void finish(NetResponse<T> message);
}
