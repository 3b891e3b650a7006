/*
 * Carries the whole answer in one call: an outcome flag, an error code and a message.
 */
package com.renrovan.framework.channel.global.listener;

/**
 * Answer to an email code request, handed on through GlobalSDK.callGetCodeListener.
 */
public interface IGetCodeListener {
	void onResult(boolean success, int errorCode, String message);
}
