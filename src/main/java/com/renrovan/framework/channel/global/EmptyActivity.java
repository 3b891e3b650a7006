/*
 * Its only work is calling finish() right after the platform's onCreate, so starting it leaves no
 * screen of its own.
 */
package com.renrovan.framework.channel.global;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by GlobalSDK's init; shows nothing and finishes at once.
 */
public class EmptyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
