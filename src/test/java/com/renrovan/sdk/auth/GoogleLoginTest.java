/*
 * Runs the whole TGSGLoginInterface flow on a device whose Credential Manager has no provider,
 * recording each listener callback as a string in a blocking queue. Initialize is checked with an
 * empty and then a valid client id. After that, Login, SwitchAccount and Logout must each end in
 * exactly one callback.
 */
package com.renrovan.sdk.auth;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.renrovan.sdk.auth.googlelogin.TGSGLoginInterface;
import com.renrovan.sdk.auth.googlelogin.TGSGLoginListener;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest {
    /**
     * Callbacks may arrive on other threads, so they go into a thread-safe queue that next()
     * drains in arrival order.
     */
    private final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<>();

    /**
     * Waits up to 10 seconds for the next callback. A missing callback shows up as "nothing", so
     * the assertion fails with a readable value instead of null.
     */
    private String next() throws InterruptedException {
        String call = calls.poll(10, TimeUnit.SECONDS);
        return call == null ? "nothing" : call;
    }

    @Test
    public void everyCallEndsInItsListenerCallback() throws Exception {
        // This device's Credential Manager has no provider.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        TGSGLoginListener listener = new TGSGLoginListener() {
            @Override
            public void onInitResult(boolean ok, String msg, String data) {
                calls.add("init " + ok + " " + msg);
            }

            @Override
            public void onLoginResult(int status, String userId, String idToken, String email, String extra) {
                // userId, idToken and email are joined inside brackets, so "[]" means all three
                // were empty strings.
                calls.add("login " + status + " [" + userId + idToken + email + "] " + extra);
            }

            @Override
            public void onLogoutResult(boolean ok, String msg) {
                calls.add("logout " + ok + " [" + msg + "]");
            }
        };

        TGSGLoginInterface.Initialize(game, "", listener);
        assertEquals("init false google login Initialize error: AppKey(ClientId) is empty", next());
        TGSGLoginInterface.Initialize(game, "client-1.apps", listener);
        assertEquals("init true success", next());

        // No credential provider on this device: each sign-in ends in loginFailed with the
        // Credential Manager's message.
        TGSGLoginInterface.Login(false);
        String login = next();
        assertEquals("login 2 [] getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added", login);
        TGSGLoginInterface.SwitchAccount();
        // SwitchAccount must end with the same loginFailed callback, with the same message, as
        // Login.
        assertEquals(login, next());
        TGSGLoginInterface.Logout();
        // Logout here reports false with an empty message.
        assertEquals("logout false []", next());
    }
}
