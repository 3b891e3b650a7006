/*
 * Fetches the Google advertising ID and hands it to a listener on the UI thread. loadAdvertisingId
 * answers straight from the static cache when it holds a non-empty ID. Otherwise it first checks
 * that the Google Play services identifier class can be loaded, then queries it on a new
 * background thread. All three paths end in notifyOnAdvertisingIdLoad, which turns a null ID into
 * an empty string, so listeners see either an ID or "".
 */
package com.renrovan.sdk.ads;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.renrovan.sdk.debug.Debug;
import com.renrovan.sdk.unity.UnityPlayer;

public class AdvertisingId {

    /**
     * Set only after a lookup returns a non-empty ID, so a failed or empty lookup is tried again
     * on the next call.
     */
    private static String mAdvertisingId;

    public static void loadAdvertisingId(Activity activity, OnAdvertisingIdLoadListener callback) {
        if (mAdvertisingId != null && mAdvertisingId.length() > 0) {
            notifyOnAdvertisingIdLoad(activity, mAdvertisingId, callback);
            return ;
        }
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        } catch (ClassNotFoundException e) {
            Debug.D("Exception load google advertising id.e=" + e);
            notifyOnAdvertisingIdLoad(activity, null, callback);
            return ;
        }
        // A null activity falls back to UnityPlayer.getCurrentActivity(), and that same context is
        // used for both the lookup and the callback.
        final Activity finalContext = activity == null ? UnityPlayer.getCurrentActivity() : activity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String advertisingId = "";
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(finalContext);
                    advertisingId = adInfo != null ? adInfo.getId() : null;
                    Debug.D("Finish load android google advertising id.advertisingId=" + (advertisingId != null));
                } catch (Exception e) {
                    Debug.D("Exception get google advertising id.e=" + e);
                } finally {
                    if (advertisingId != null && advertisingId.length() > 0) {
                        mAdvertisingId = advertisingId;
                    }
                }
                notifyOnAdvertisingIdLoad(finalContext, advertisingId, callback);
            }
        }).start();
    }

    private static void notifyOnAdvertisingIdLoad(Activity activity, final String advertisingId, final OnAdvertisingIdLoadListener listener) {
        if (listener != null) {
            Activity context = activity == null ? UnityPlayer.getCurrentActivity() : activity;
            context.runOnUiThread(() -> listener.onAdvertisingIdLoad(advertisingId != null ? advertisingId : ""));
        }
    }
}
