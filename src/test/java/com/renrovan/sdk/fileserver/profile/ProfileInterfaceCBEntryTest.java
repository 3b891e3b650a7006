/*
 * Checks that each static ProfileInterfaceCBEntry reporter gives the listener a numeric code, a
 * JSON string with one telling key, and a byte payload, and that a null listener is skipped. Calls
 * are recorded in order, so the loop can match the i-th call to code i + 1.
 */
package com.renrovan.sdk.fileserver.profile;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileInterfaceCBEntryTest {

    @Test
    public void reportsReachListenerWithCodeJsonAndBytes() throws Exception {
        List<Object[]> got = new ArrayList<>();
        // Each callback is stored as code, JSON text and the bytes taken out of the data holder,
        // so the order of got follows the order of the calls.
        GetProfileInterface l = (code, json, data) -> got.add(new Object[] {code, json, data.getData()});
        byte[] bytes = {1, 2, 3};
        ProfileInterfaceCBEntry.success(l, bytes, "album");
        ProfileInterfaceCBEntry.cancel(l, "user");
        ProfileInterfaceCBEntry.error(l, "e3");
        ProfileInterfaceCBEntry.errorCompress(l, "e4");
        // A null listener neither throws nor records, which is why got holds four entries and not
        // five.
        ProfileInterfaceCBEntry.success(null, bytes, "album");

        assertEquals(4, got.size());
        String[][] json = {{"type", "album"}, {"reason", "user"}, {"err", "e3"}, {"err", "e4"}};
        for (int i = 0; i < 4; i++) {
            assertEquals(i + 1, got.get(i)[0]);
            assertEquals(json[i][1], new JSONObject((String) got.get(i)[1]).getString(json[i][0]));
            // Only success carries bytes, and they must be the same array that was passed in.
            assertSame(i == 0 ? bytes : null, got.get(i)[2]);
        }
        // The success JSON also carries an image_uri key, empty when no image was given.
        assertEquals("", new JSONObject((String) got.get(0)[1]).getString("image_uri"));
    }
}
