/*
 * Static login entry point that stores an activity and a callback interface. initSDK and logout
 * report success straight away through that interface, while login only writes a debug line.
 */
package com.renrovan.sdk.auth.vk;

import android.app.Activity;

import com.renrovan.sdk.debug.Debug;

public class VKLogin {


    private static Activity mUnityActivity;

    public static VKLoginInterface mInterface;

    private static String TAG = "VKLogin";

    /**
     * Codes passed to the interface callbacks: 0 for success, 1 for cancel, -1 for an unknown
     * error.
     */
    public interface VKResultCode {
        int VKResultCodeSuccess = 0;
        int VKResultCodeCancel = 1;
        int VKResultCodeUnKnowError = -1;
    }

    public static void initSDK(Activity activity, VKLoginInterface vkLoginInterface) {
        mUnityActivity = activity;
        mInterface = vkLoginInterface;
        mInterface.initCallback(VKResultCode.VKResultCodeSuccess, "success");
    }

    public static void login() {
        Debug.D(TAG, "login: ");
    }

    /**
     * Needs initSDK to have run first, because it calls mInterface directly.
     */
    public static void logout() {
        mInterface.logoutCallback(VKResultCode.VKResultCodeSuccess, "success");

    }
}
