/*
 * Process-wide singleton that starts a chat session by copying the connection settings into
 * ConstantUtil and binding ChatWebSocketService. The service's binder hands back the service
 * itself, and login is then triggered on it. After that, disconnect, isOnline and sendMessage go
 * straight to that service reference. The connection callbacks and onDestroy set and clear the
 * reference together with mIsBound. Incoming messages reach the app through the listener stored
 * here, which the service fetches from this singleton.
 */
package com.renrovan.sdk.chat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.renrovan.sdk.debug.Debug;

public class ChatManager {

    private final static String TAG = "ChatManager";
    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile ChatManager instance = null;

    private IChatWebSocketListener mChatWebSocketListener = null;
    private Intent mBindIntent;
    private ChatWebSocketService mChatWebSocketService = null;
    private boolean mIsBound = false;

    private ChatManager() {

    }

    public static ChatManager getInstance() {
        if (instance == null) {
            synchronized (ChatManager.class) {
                if (instance == null) {
                    instance = new ChatManager();
                }
            }
        }
        return instance;
    }

    /**
     * A null listener is ignored, so this method cannot clear an earlier listener.
     */
    public void setChatWebSocketListener(IChatWebSocketListener listener) {
        if (listener != null) {
            mChatWebSocketListener = listener;
        }
    }

    public IChatWebSocketListener getChatWebSocketListener() {
        return mChatWebSocketListener;
    }

    /**
     * Settings are copied into ConstantUtil before binding, because the service reads them from
     * there when it builds the socket address. A null activity ends the call before any setting
     * changes.
     */
    public void login(Activity activity, String clientId, String userId, String password, String url, int port, int isInit) {
        Debug.D(TAG, "Login");
        if (activity == null) {
            return;
        }

        ConstantUtil.sActivity = activity;
        ConstantUtil.sClientId = clientId;
        ConstantUtil.sUserID = userId;
        ConstantUtil.sPassword = password;
        ConstantUtil.sServerUrl = url;
        ConstantUtil.sServerPort = port;

        bingChatWebSocketService(activity);
    }

    public void bingChatWebSocketService(Activity activity) {
        try {
            Debug.D(TAG, "bingChatWebSocketService");
            if (activity == null) {
                return;
            }

            // When already bound and the service is known, login is asked of the service again
            // instead of rebinding, and the service decides between a fresh connect and a
            // reconnect. When bound but not yet connected, the old binding is dropped and a new
            // one is made.
            if (mIsBound) {
                Debug.D(TAG, "=>bingChatWebSocketService...unbindService");

                if(mChatWebSocketService!=null){
                    mChatWebSocketService.login();
                    return;
                }
                activity.unbindService(mChatServiceConnection);
                mIsBound = false;
            }
            Debug.D(TAG, "bingChatWebSocketService...start bindService");
            mBindIntent = new Intent(activity, ChatWebSocketService.class);
            // Bound as soon as bindService succeeds, so an onDestroy before onServiceConnected
            // still unbinds.
            mIsBound = activity.bindService(mBindIntent, mChatServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only asks the service to close. The binding stays, so a later login reuses the bound
     * service.
     */
    public void disconnect() {
        Debug.D(TAG, "=>disconnect");
        try {
            if (mChatWebSocketService == null) {
                return;
            }
            mChatWebSocketService.close();
        }catch (Exception e){
            Debug.D(TAG, "=>disconnect e:" + e.getMessage());
            ErrorUtils.printExceptionInfo(e);
        }
        Debug.D(TAG, "<=disconnect");
    }

    public void onDestroy(Activity activity) {
        Debug.D(TAG, "=>onDestroy");
        if (activity == null) {
            return;
        }

        if (mIsBound) {
            Debug.D(TAG, "=>onDestroy...unbindService");
            activity.unbindService(mChatServiceConnection);
            mIsBound = false;
            // Unbinding gets no onServiceDisconnected, so the service is let go here.
            mChatWebSocketService = null;
        }
    }

    /**
     * False while unbound or before the service has built a client; otherwise it is the client's
     * open state.
     */
    public boolean isOnline() {
        boolean isOnline = false;
        if (mChatWebSocketService != null && mChatWebSocketService.getChatClient() != null) {
            isOnline = mChatWebSocketService.getChatClient().isOpen();
        }

        return isOnline;
    }

    /**
     * The text is sent as UTF-8 bytes. An empty string is dropped, and so is any message while no
     * service is known. The service may start a login or reconnect instead of sending, and the
     * message itself is not kept.
     */
    public void sendMessage(String msg) {
        if (msg.isEmpty()) {
            return;
        }
        try {
            if (mChatWebSocketService == null) {
                return;
            }

            mChatWebSocketService.sendMsg(msg.getBytes("UTF-8"));
        } catch (Exception e) {
            Debug.D(TAG, "=>sendMessage e:" + e.getMessage());
            ErrorUtils.printExceptionInfo(e);
        }
    }

    /**
     * Binding callbacks, run on the main thread. On connect, the service's login starts the socket
     * connection.
     */
    private ServiceConnection mChatServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Debug.D(TAG, "onServiceConnected");
            mIsBound = true;
            try {
                mChatWebSocketService = ((ChatWebSocketService.ChatSocketClientBinder) service).getService();
                if (mChatWebSocketService != null) {
                    mChatWebSocketService.login();
                }
            } catch (Exception e) {
                Debug.D(TAG, "=>onServiceConnected e:" + e.getMessage());
            }
        }

        // Called when the service's process goes away unexpectedly. Clearing the reference makes
        // sends and isOnline stop using it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Debug.D(TAG, "onServiceDisconnected");
            mIsBound = false;
            mChatWebSocketService = null;
        }
    };
}
