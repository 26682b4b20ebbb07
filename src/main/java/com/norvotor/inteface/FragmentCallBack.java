/*
 * Declares one argument-free notification method, transfermsg, for implementers.
 */
package com.norvotor.inteface;

public interface FragmentCallBack {

	public void transfermsg();
}
