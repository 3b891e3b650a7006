/*
 * Like OnSDKFinish, but the third argument is typed by T rather than text.
 */
package com.renrovan.sdk.core;

/**
 * Generic completion callback: a result code, a message and the object the result is about.
 */
public interface OnFinish<T> {
	void onFinish(int code, String message, T t);
}
