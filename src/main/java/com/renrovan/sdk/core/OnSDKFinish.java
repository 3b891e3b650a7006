/*
 * One method carries every answer; TGSGooglePay, for one, sends 2000 for success.
 */
package com.renrovan.sdk.core;

/**
 * Completion callback handed in by the game: a result code, a message and an extra text (often
 * JSON).
 */
public interface OnSDKFinish {
	void onSdkFinish(int code, String message, String extra);
}
