/*
 * One method receives the whole outcome as a single JSON string, failures included.
 */
package com.renrovan.network;

/**
 * Receives the result of TGSNetworkManager.tgsRequestTextHttp as JSON text: success, httpCode,
 * message, data (the body in Base64) and responseHeaders.
 */
public interface OnHttpTextResponse {
    void onHttpTextResponse(String json);
}
