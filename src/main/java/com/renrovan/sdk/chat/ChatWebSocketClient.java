/*
 * Abstract, so every instance must supply WebSocketClient's open, message, close and error
 * handlers; the constructor only passes the URI on.
 */
package com.renrovan.sdk.chat;

import org.java_websocket.client.WebSocketClient;

import java.net.URI;

/**
 * The chat socket. ChatWebSocketService supplies the callbacks when it builds one for its URI.
 */
public abstract class ChatWebSocketClient extends WebSocketClient {

    public ChatWebSocketClient(URI serverUri) {
        super(serverUri);
    }
}
