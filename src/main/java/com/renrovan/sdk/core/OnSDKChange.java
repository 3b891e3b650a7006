/*
 * One method; only the new value is passed, as a string, not the old one.
 */
package com.renrovan.sdk.core;

/**
 * Told when a value the SDK holds changes, for example a new push token or an incoming message.
 */
public interface OnSDKChange {
	void onSdkChanged(String value);
}
