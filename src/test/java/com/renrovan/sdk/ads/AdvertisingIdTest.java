/*
 * Checks that AdvertisingId.loadAdvertisingId, given a null argument, still answers its callback
 * with an empty string and delivers it on the main looper while a Unity activity is running.
 */
package com.renrovan.sdk.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest {

    @Test
    public void failedLookupAnswersEmptyOnUiThreadOfUnityActivity() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        String[] got = new String[1];
        boolean[] onMain = new boolean[1];
        AdvertisingId.loadAdvertisingId(null, id -> {
            got[0] = id;
            onMain[0] = Looper.myLooper() == Looper.getMainLooper();
        });
        // The callback may come from another thread, so the test waits up to 20 seconds, idling
        // the paused main looper every 20 ms so a posted answer can run; got[0] stays null until
        // the callback fires.
        long end = System.currentTimeMillis() + 20000;
        while (got[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("", got[0]);
        assertTrue(onMain[0]);
    }
}
