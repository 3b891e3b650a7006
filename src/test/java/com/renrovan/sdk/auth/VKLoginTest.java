/*
 * Checks the order of events across VKLogin's init, login and logout and the launch of
 * TgsVKLoginActivity. It does this by routing Debug logs and VKLoginInterface callbacks into one
 * list.
 */
package com.renrovan.sdk.auth;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.renrovan.sdk.auth.vk.TgsVKLoginActivity;
import com.renrovan.sdk.auth.vk.VKLogin;
import com.renrovan.sdk.auth.vk.VKLoginInterface;
import com.renrovan.sdk.debug.Debug;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VKLoginTest {
    @Test
    public void initLoginLogoutAndLoginActivity() {
        List<String> calls = new ArrayList<>();
        // Debug output goes into the same list as the callbacks, so the expected string
        // interleaves log lines ("VKLogin login: ", "TgsVKLoginActivity onCreate: ") with callback
        // entries.
        Debug.setDebugListener(true, calls::add);
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        VKLogin.initSDK(game, new VKLoginInterface() {
            @Override
            public void initCallback(int code, String message) {
                calls.add("init " + code + " " + message);
            }

            @Override
            public void logoutCallback(int code, String message) {
                calls.add("logout " + code + " " + message);
            }
        });
        VKLogin.login();
        VKLogin.logout();
        // Setting up the login activity on its own must log its onCreate between the logout
        // callback and the end of the list.
        Robolectric.buildActivity(TgsVKLoginActivity.class).setup();
        assertEquals("[init 0 success, VKLogin login: , logout 0 success, TgsVKLoginActivity onCreate: ]",
                calls.toString());
    }
}
