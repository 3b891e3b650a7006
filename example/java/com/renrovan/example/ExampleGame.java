/*
 * Drives the SDK in the order the game would: init first, then the login selection, then a click
 * on the dialog's first item. After each step the main looper is idled, so work the SDK queued on
 * it, and any callback that work triggers, runs before the next step begins. Each callback only
 * prints its arguments, and the invoker returns true for every log record it is handed.
 */
package com.renrovan.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.renrovan.framework.channel.global.GlobalCSharpInvoker;
import com.renrovan.framework.channel.global.GlobalSDK;
import com.renrovan.framework.channel.global.R;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Unity game's part under Robolectric: starts the game activity, hands the SDK a C#
 * invoker, initialises it, shows the login selection from the shipped tgscfg.xml, taps the first
 * platform and prints every callback it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

	@Test
	public void play() {
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		GlobalCSharpInvoker invoker = new GlobalCSharpInvoker() {
			@Override
			public String getValue(String key) {
				return null; // the game sets nothing itself: tgscfg.xml answers
			}

			@Override
			public boolean uploadCallback(String userId, String roleId, String extra, String level, String platformCustomText) {
				System.out.println("uploadLog: " + userId + " " + roleId + " " + extra + " " + level + " " + platformCustomText);
				return true;
			}
		};
		GlobalSDK sdk = GlobalSDK.getInstance();
		sdk.init(activity, "{}", false, (code, message, extra) ->
				System.out.println("init: " + code + " " + message + " " + extra), invoker);
		// Runs whatever the SDK queued on the main looper, so init's work is done before the login
		// dialog is requested.
		shadowOf(Looper.getMainLooper()).idle();

		sdk.selectLoginPlatform(activity, "", (code, message, extra) ->
				System.out.println("selectLoginPlatform: " + code + " " + message + " " + extra));
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup items = activity.getWindow().getDecorView().findViewById(R.id.loginDialogContainer);
		System.out.println("platforms shown: " + items.getChildCount());
		// The click stands in for the player choosing a platform; the idle call that follows lets
		// the work queued by the click run.
		items.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
