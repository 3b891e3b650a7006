/*
 * Gets each message as one finished string, with no separate level or tag.
 */
package com.renrovan.sdk.debug;

/**
 * Receives every message that Debug lets through.
 */
public interface IDebugListener {
	void onLog(String message);
}
