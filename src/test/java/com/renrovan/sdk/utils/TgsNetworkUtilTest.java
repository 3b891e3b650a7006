/*
 * Checks that TgsNetworkUtil.isVPNConnected gives false for Robolectric's default connectivity and
 * for a null context, and true once a connected VPN network has been registered.
 */
package com.renrovan.sdk.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class TgsNetworkUtilTest {
    @Test
    public void vpnIsFoundOnAnyNetworkNotOnlyTheActiveOne() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(TgsNetworkUtil.isVPNConnected(context));
        assertFalse(TgsNetworkUtil.isVPNConnected(null));

        // addNetwork only registers the network and does not make it the active one, so the last
        // assertion passes only if the util looks past the active network.
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network vpn = ShadowNetwork.newInstance(99);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Both the NetworkInfo type and the capabilities mark this network as VPN, so the
        // assertion holds whichever of the two the util reads.
        shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(vpn, caps);
        assertTrue(TgsNetworkUtil.isVPNConnected(context));
    }
}
