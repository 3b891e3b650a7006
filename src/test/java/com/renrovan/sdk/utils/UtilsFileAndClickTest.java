/*
 * Exercises Utils' file helpers in a temporary folder and its double-click check on Robolectric's
 * clock.
 */
package com.renrovan.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.ViewConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import static org.robolectric.shadows.ShadowSystemClock.advanceBy;

@RunWith(RobolectricTestRunner.class)
public class UtilsFileAndClickTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void textIsWrittenAppendedReadAndDeleted() throws Exception {
        String path = new File(tmp.getRoot(), "a/b.txt").getPath();
        // The missing folder a makes the write fail with -1 until the third argument is true. Each
        // count is the file's byte length after the write: 2 for é in UTF-8, 3 after overwriting,
        // 5 after appending two bytes.
        assertEquals(-1, Utils.writeTextIntoFile(path, "x", false, false));
        assertEquals(2, Utils.writeTextIntoFile(path, "é", true, false));
        assertEquals(3, Utils.writeTextIntoFile(path, "a\nb", false, false));
        assertEquals(5, Utils.writeTextIntoFile(new File(path), "\nc", false, true));
        // The lines come back joined without separators. After the null write, and for a non-path
        // argument such as 42, reading gives the default.
        assertEquals("abc", Utils.readFileAsText(path, "def"));
        assertEquals(-1, Utils.writeTextIntoFile(path, null, false, false));
        assertEquals("def", Utils.readFileAsText(path, "def"));
        assertEquals("def", Utils.readFileAsText(42, "def"));
    }

    @Test
    public void secondClickWithinLongPressTimeoutIsFast() {
        long window = ViewConfiguration.getLongPressTimeout();
        // Starting ten windows ahead keeps the first click clear of any earlier click time, so it
        // is accepted. The third click then lands window + 1 ms after it.
        advanceBy(Duration.ofMillis(10 * window));
        assertFalse(Utils.isFastDoubleClick());
        advanceBy(Duration.ofMillis(window / 2));
        assertTrue(Utils.isFastDoubleClick());
        // The window runs from the last accepted click, not the last fast one.
        advanceBy(Duration.ofMillis(window / 2 + 1));
        assertFalse(Utils.isFastDoubleClick());
    }
}
