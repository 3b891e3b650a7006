/*
 * Prints the exception's stack trace into a StringWriter and logs the resulting text in a single
 * Debug call under the ErrorUtils tag.
 */
package com.renrovan.sdk.chat;

import com.renrovan.sdk.debug.Debug;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorUtils {
    private static final String TAG = "ErrorUtils";

    /**
     * Logs the exception with its stack trace through Debug.
     */
    public static void printExceptionInfo(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        Debug.D(TAG, writer.toString());
    }
}
