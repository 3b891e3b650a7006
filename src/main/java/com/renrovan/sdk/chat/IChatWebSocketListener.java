/*
 * Two callbacks: the login outcome as a flag and a message, and each incoming message as a string.
 */
package com.renrovan.sdk.chat;

/**
 * Set through ChatManager.setChatWebSocketListener. onLoginSuccess runs on the UI thread;
 * onMessage runs on the socket's own thread.
 */
public interface IChatWebSocketListener {

    void onMessage(String message);

    void onLoginSuccess(boolean success, String message);
}
