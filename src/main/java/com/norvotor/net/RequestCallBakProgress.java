package com.norvotor.net;

/**
 * Adds progress; the handler forwards progress only to callbacks of this type.
 */
public interface RequestCallBakProgress<T> extends RequestCallBack<T>{
	public void onProgress(int resoured, int total);
}
