/*
 * Routes debug log messages to a single static listener. Logging stays off until setDebugListener
 * enables it, and one listener serves the whole process.
 */
package com.renrovan.sdk.debug;

import android.text.TextUtils;

public class Debug {
	private static boolean sEnable;
	private static IDebugListener debugListener;
	private Debug(){}
	public static void setDebugListener(boolean isDebug,IDebugListener listener){
		sEnable = isDebug;
		debugListener = listener;
	}
	public static void D(String tag,String msg){
		// A null message, disabled logging or no listener drops the message silently.
		if(msg == null || !sEnable || debugListener == null){
			return;
		}
		String message = msg;
		// A null or empty tag leaves the message unprefixed; tag "A" with msg "b" gives "A b".
		if(!TextUtils.isEmpty(tag)){
			message = tag + " " + msg;
		}
		debugListener.onLog(message);
	}
	
	public static void D(String msg){
		D(null,msg);
	}
	
	public static boolean isDebug(){
		return true;
	}
}
