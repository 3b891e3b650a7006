/*
 * Only init and logout come through here, each as a code and a message.
 */
package com.renrovan.sdk.auth.vk;

/**
 * Receives VKLogin's results; code is one of VKLogin.VKResultCode.
 */
public interface VKLoginInterface {
    void initCallback(int code, String message);

    void logoutCallback(int code, String message);
}
