/*
 * Static connection settings that ChatManager.login writes and ChatWebSocketService reads to build
 * its socket address and header.
 */
package com.renrovan.sdk.chat;

import android.app.Activity;

public class ConstantUtil {

    public static String sClientId = "";
    public static String sUserID = "";
    public static String sPassword = "";
    public static String sServerUrl = "";
    public static int sServerPort = 0;
    public static Activity sActivity = null;
}
