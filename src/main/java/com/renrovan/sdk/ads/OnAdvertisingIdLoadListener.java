/*
 * Callback that receives the advertising ID, or an empty string when none was loaded.
 */
package com.renrovan.sdk.ads;

public interface OnAdvertisingIdLoadListener {
    void onAdvertisingIdLoad(String advertisingId);
}
