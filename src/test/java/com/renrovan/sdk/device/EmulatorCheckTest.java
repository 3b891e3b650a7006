/*
 * Checks the AIDL stub of IEmulatorCheckAidlInterface. asInterface returns a local stub as is.
 * When queryLocalInterface answers null, asInterface wraps the binder in a proxy, and an
 * isEmulator call sent through that proxy still returns true.
 */
package com.renrovan.sdk.device;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.IInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmulatorCheckTest {
    @Test
    public void isEmulatorAnswerCrossesTheBinder() throws Exception {
        IEmulatorCheckAidlInterface.Stub service = new IEmulatorCheckAidlInterface.Stub() {
            @Override
            public boolean isEmulator() {
                return true;
            }
        };
        assertSame(service, IEmulatorCheckAidlInterface.Stub.asInterface(service));

        // The same service seen from another process: only the binder is known there.
        IEmulatorCheckAidlInterface.Stub remote = new IEmulatorCheckAidlInterface.Stub() {
            @Override
            public boolean isEmulator() {
                return true;
            }

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }
        };
        IEmulatorCheckAidlInterface proxy = IEmulatorCheckAidlInterface.Stub.asInterface(remote);
        assertNotSame(remote, proxy);
        assertTrue(proxy.isEmulator());
    }
}
