package com.norvotor.net;

/**
 * Pairs a request's NetMessage status with its parsed payload of type T.
 */
public class NetResponse<T> {
	public NetMessage netMsg;
	public T content;
}
