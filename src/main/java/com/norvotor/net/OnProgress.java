package com.norvotor.net;

/**
 * Callback for transfer progress: bytes written so far against the total size.
 */
public interface OnProgress {
	/**
	 * 进度回调
	 */
	void onProgress(int bytesWritten, int totalSize);
}
