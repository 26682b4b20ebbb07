package com.norvotor.net;

/**
 * Holds a request's outcome: success flag, readable description and error details.
 */
public class NetMessage {
	public boolean success;
	public String desc;
	public String error;
	public String error_code;
}
