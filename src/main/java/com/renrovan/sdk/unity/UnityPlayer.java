/*
 * Wraps Unity's static currentActivity field so SDK code reads the game's activity through one
 * static method, without instances.
 */
package com.renrovan.sdk.unity;

import android.app.Activity;

/**
 * The SDK's view of the Unity engine's player.
 */
public final class UnityPlayer {

	private UnityPlayer() {
	}

	/**
	 * The activity Unity runs the game in, or null before it is created.
	 */
	public static Activity getCurrentActivity() {
		return com.unity3d.player.UnityPlayer.currentActivity;
	}
}
