/*
 * Both methods share one shape: a success flag, an error message and a data string.
 */
package com.renrovan.sdk.auth.twitter;

/**
 * Receives TGSTwitterLoginManager's init and login results.
 */
public interface TGSTwitterLoginListener {
    void onInitResult(boolean isSuccess, String errorMessage, String data);

    /**
     * On success, data is the access token; on failure it is empty.
     */
    void onLoginResult(boolean isSuccess, String errorMessage, String data);
}
