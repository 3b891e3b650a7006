/*
 * Bound service that owns one WebSocket chat client and does all connect, reconnect and close work
 * on a private handler thread, which keeps blocking socket calls off the caller's thread. login,
 * reconnect and close only post messages, and the handler runs doConnect, doReconnect or doClose
 * one at a time in arrival order. Once a connection opens, a check repeats every 10 seconds and
 * reconnects a closed client, until close or doClose removes it. Connection settings come from
 * ConstantUtil, and open, close and message events go to the listener held by ChatManager.
 */
package com.renrovan.sdk.chat;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.renrovan.sdk.debug.Debug;

import java.net.URI;

import org.java_websocket.handshake.ServerHandshake;

public class ChatWebSocketService extends Service {
    private static final String TAG = "ChatWebSocketService";

    private final ChatSocketClientBinder mBinder = new ChatSocketClientBinder();
    private ChatWebSocketClient mChatClient;

    /**
     * User id the current client was built for. login compares it with ConstantUtil.sUserID to
     * choose between a fresh connect and a reconnect.
     */
    private String mLastLoginUserId;

    /**
     * Milliseconds between connection checks.
     */
    private final int HANDLER_TIME_INTERVAL = 10000;

    private Handler mHandler;
    private HandlerThread handlerThread;

    /**
     * Message codes for the handler thread. Any other code is ignored.
     */
    private final int OPT_CONNECT = 1;
    private final int OPT_RECONNECT_IF_NEED = 2;
    private final int OPT_CLOSE = 3;

    public ChatWebSocketClient getChatClient() {
        return mChatClient;
    }

    public ChatWebSocketService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        Debug.D(TAG, "ChatWebSocketService onBind");
        return mBinder;
    }

    public class ChatSocketClientBinder extends Binder {
        public ChatWebSocketService getService() {
            return ChatWebSocketService.this;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread runs every operation, so doConnect, doReconnect and doClose never
        // overlap.
        handlerThread = new HandlerThread("TgsChatThread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                Debug.D(TAG, "mHandler handleMessage: " + message.what);
                switch (message.what) {
                    case OPT_CONNECT:
                        doConnect();
                        break;
                    case OPT_RECONNECT_IF_NEED:
                        doReconnect();
                        break;
                    case OPT_CLOSE:
                        doClose();
                        break;
                }
                return false;
            }
        });
    }

    void login() {
        // Connects anew when there is no client, no user was recorded, or the user changed. For
        // example, a last user "a" and sUserID "b" post OPT_CONNECT, while the same user only
        // queues a reconnect check.
        if (mChatClient == null || mLastLoginUserId == null || !TextUtils.equals(ConstantUtil.sUserID, mLastLoginUserId)) {
            mHandler.sendEmptyMessage(OPT_CONNECT);
        } else {
            reconnect();
        }
    }

    void reconnect() {
        // Removing first keeps at most one check pending, including a delayed one queued by
        // doReconnect or onOpen.
        mHandler.removeMessages(OPT_RECONNECT_IF_NEED);
        mHandler.sendEmptyMessage(OPT_RECONNECT_IF_NEED);
    }

    void close() {
        mHandler.removeMessages(OPT_RECONNECT_IF_NEED);
        mHandler.sendEmptyMessage(OPT_CLOSE);
    }

    public void initWebsocketClient() {
        try {
            Debug.D(TAG, "=>initWebsocketClient");
            if (ConstantUtil.sActivity == null) {
                return;
            }

            // Host, port, package name, client id and user id are read at this moment and inserted
            // as given, so changed settings take effect only with a new client.
            String wsUri = "wss://" + ConstantUtil.sServerUrl + ":" + ConstantUtil.sServerPort + "/tgs/cproxy/ws?bundle_id=" + ConstantUtil.sActivity.getPackageName() + "&client_id=" + ConstantUtil.sClientId + "&protocl=json&character_id=" + ConstantUtil.sUserID;

            mChatClient = new ChatWebSocketClient(URI.create(wsUri)) {
                @Override
                public void onMessage(String message) {
                    try {
                        // Delivered on the client's own thread, without the switch to the UI
                        // thread that onOpen and onClose make.
                        if (ChatManager.getInstance().getChatWebSocketListener() != null) {
                            ChatManager.getInstance().getChatWebSocketListener().onMessage(message);
                        }
                    } catch (Exception e) {
                        ErrorUtils.printExceptionInfo(e);
                    }
                }

                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    Debug.D(TAG, "=>initSocketClient onOpen");
                    if (ConstantUtil.sActivity != null && ChatManager.getInstance().getChatWebSocketListener() != null) {
                        ConstantUtil.sActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ChatManager.getInstance().getChatWebSocketListener().onLoginSuccess(true,"success");
                            }
                        });
                    }
                    // Opening starts the periodic check, whose first run is 10 seconds later.
                    mHandler.removeMessages(OPT_RECONNECT_IF_NEED);
                    mHandler.sendEmptyMessageDelayed(OPT_RECONNECT_IF_NEED,HANDLER_TIME_INTERVAL);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // Every close, whether local or remote, is reported as a failed login.
                    if (ConstantUtil.sActivity != null && ChatManager.getInstance().getChatWebSocketListener() != null) {
                        ConstantUtil.sActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ChatManager.getInstance().getChatWebSocketListener().onLoginSuccess(false,"login failed");
                            }
                        });
                    }
                    Debug.D(TAG, "=>initSocketClient onClose, code:" + code + ", reason: " + reason + ", remote: " + remote);
                }

                @Override
                public void onError(Exception ex) {
                    Debug.D(TAG, "=>initSocketClient onError: " + ex.getMessage());
                }
            };

            // sPassword is sent as a bearer token in the handshake.
            mChatClient.addHeader("Authorization", "Bearer " + ConstantUtil.sPassword);
            // A timeout of 0 turns off the library's own lost-connection checking, leaving the
            // handler's periodic isClosed check as the only trigger for reconnecting.
            mChatClient.setConnectionLostTimeout(0);
            // Recorded only after the client is built, so a failure above keeps the earlier user
            // id.
            mLastLoginUserId = ConstantUtil.sUserID;
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
    }

    private void doConnect() {
        try {
            Debug.D(TAG, "ChatWebSocketService doConnect");
            // The client of an earlier user is closed before it is replaced. Closing blocks, so
            // its close is reported before the new client's open.
            if (mChatClient != null) {
                mChatClient.closeBlocking();
            }
            initWebsocketClient();

            if (mChatClient != null) {
                // Blocks the handler thread until the handshake ends or fails. Any queued connect,
                // reconnect or close waits until then.
                mChatClient.connectBlocking();
            }
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
    }

    /**
     * Reconnects only a closed client, so one that is open or still connecting is left alone. The
     * check always queues itself again and so repeats every 10 seconds until it is removed.
     */
    private void doReconnect() {
        if (mChatClient != null) {
            if (mChatClient.isClosed()) {
                Debug.D(TAG, "ChatWebSocketClient isClosed, ready to reconnect");
                reconnectWebSocket();
            }
        }
        Debug.D(TAG, "check ChatWebSocketClient status 10s later");
        mHandler.removeMessages(OPT_RECONNECT_IF_NEED);
        mHandler.sendEmptyMessageDelayed(OPT_RECONNECT_IF_NEED, HANDLER_TIME_INTERVAL);
    }

    private void doClose() {
        // Also drops a check that a check running during close() had queued again.
        mHandler.removeMessages(OPT_RECONNECT_IF_NEED);
        closeConnect();
    }

    /**
     * A message is sent only when the client is open; otherwise it is dropped. With no client a
     * login is started, and with a closed client a reconnect. A client that is still connecting
     * gets neither.
     */
    public void sendMsg(byte[] buffer) {
        // Read once: the handler thread may clear the field while this runs.
        ChatWebSocketClient chatClient = mChatClient;
        if (chatClient == null || !chatClient.isOpen()) {
            if (chatClient == null) {
                login();
            } else if (chatClient.isClosed()) {
                reconnect();
            }
        } else {
            try {
                chatClient.send(buffer);
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Debug.D(TAG, "ChatService onDestroy");
        // The close is posted rather than run. quitSafely still handles messages already due, this
        // close included, before the thread stops.
        mHandler.sendEmptyMessage(OPT_CLOSE);
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
        super.onDestroy();
    }

    /**
     * Clears the client even when close throws, so the next login builds a new one.
     */
    public void closeConnect() {
        try {
            if (mChatClient != null) {
                mChatClient.close();
            }

        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        } finally {
            mChatClient = null;
        }
    }

    private void reconnectWebSocket() {
        try {
            Debug.D(TAG, "reconnectWebSocket");
            if (mChatClient != null) {
                // reconnectBlocking reuses the same client, so its URI and header stay the ones
                // built for mLastLoginUserId.
                mChatClient.reconnectBlocking();
            }
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
    }
}
