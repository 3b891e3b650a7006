/*
 * Runs ChatManager against a local TLS WebSocket server, started per test, that records each
 * handshake. setUp replaces the JVM's default SSLContext with one that trusts that server's key
 * store. It binds ChatWebSocketService through Robolectric's bind-service hook and installs a
 * listener that logs messages and login results into events. login and await tie these together:
 * await idles the main looper until an expected event appears, then clears the list.
 */
package com.renrovan.sdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import chatserver.StandInChatServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest {
    /**
     * WebSocket threads write to this list while the test thread reads it, hence a copy-on-write
     * list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private StandInChatServer server;
    private SSLContext jvmDefault;
    private Activity activity;
    private final ChatManager chat = ChatManager.getInstance();

    @Before
    public void setUp() throws Exception {
        server = new StandInChatServer();
        // The run trusts the stand-in's own certificate, as a device trusts the real server's.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(StandInChatServer.keyStore());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        // The old default is kept so tearDown can restore it; the default is JVM-wide and would
        // otherwise carry into later tests.
        jvmDefault = SSLContext.getDefault();
        SSLContext.setDefault(ssl);

        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Android hands the bound component's binder to the connection; here the host does.
        ChatWebSocketService service = Robolectric.buildService(ChatWebSocketService.class).create().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, ChatWebSocketService.class), service.onBind(null));
        chat.setChatWebSocketListener(new IChatWebSocketListener() {
            @Override
            public void onMessage(String message) {
                events.add("message " + message);
            }

            @Override
            public void onLoginSuccess(boolean success, String message) {
                // Login results delivered on the main looper get " ui" appended, so awaiting "true
                // success ui" also checks the thread.
                events.add(success + " " + message + (Looper.myLooper() == Looper.getMainLooper() ? " ui" : ""));
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        chat.onDestroy(activity);
        SSLContext.setDefault(jvmDefault);
        server.stop(1000);
    }

    private void login(String userId) throws Exception {
        chat.login(activity, "client-1", userId, "secret", "127.0.0.1", server.getPort(), 1);
        await("true success ui");
        assertTrue(chat.isOnline());
        // The newest handshake must carry the path with bundle id, client id, protocol and
        // character id, then the Bearer token made from the secret, compared as one space-joined
        // string.
        assertEquals("/tgs/cproxy/ws?bundle_id=" + activity.getPackageName()
                + "&client_id=client-1&protocl=json&character_id=" + userId + " Bearer secret",
                server.handshakes.get(server.handshakes.size() - 1));
    }

    private void await(String event) throws Exception {
        // Polls at most 500 times at 10 ms, about 5 seconds, idling the main looper each round so
        // posted callbacks can run.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(events.toString(), events.contains(event));
        // Clearing the list stops a later await from matching an event left over from an earlier
        // step.
        events.clear();
    }

    @Test
    public void loginChatsWithTheServerAndDestroyUnbinds() throws Exception {
        login("user-9");

        // Only messages come back here, so the list must end up holding just "hello"; the empty
        // message yields nothing.
        chat.sendMessage("");
        chat.sendMessage("hello");
        // An empty message sent would come back before "hello".
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals("[message hello]", events.toString());

        Application app = activity.getApplication();
        chat.onDestroy(activity);
        // onDestroy must unbind the service, leaving no bound connection on the application.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void anotherUserConnectsAnewAndDisconnectGoesOffline() throws Exception {
        login("user-9");
        login("user-10");
        assertEquals(2, server.handshakes.size());
        // The first user's connection is closed, not left open beside the new one.
        for (int i = 0; i < 500 && server.getConnections().size() > 1; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, server.getConnections().size());

        // disconnect is reported as a failed login on the main thread and leaves isOnline false.
        chat.disconnect();
        await("false login failed ui");
        assertFalse(chat.isOnline());
    }
}
