/*
 * Checks Debug's listener gate. While enabled, D sends tag and message joined by a space, or the
 * message alone when the tag is missing or empty. A null message is dropped, and so is anything
 * logged after disabling.
 */
package com.renrovan.sdk.debug;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {
    @Test
    public void logsReachTheListenerOnlyWhileDebugIsOn() {
        List<String> logs = new ArrayList<>();
        Debug.setDebugListener(true, logs::add);
        Debug.D("Tag", "shown");
        Debug.D("no tag");
        Debug.D("", "empty tag");
        Debug.D("Tag", null);
        Debug.setDebugListener(false, logs::add);
        Debug.D("Tag", "hidden");
        assertEquals("[Tag shown, no tag, empty tag]", logs.toString());
    }
}
