// Stand-in for the Unity engine's game activity, which no registry serves: it does no
// rendering, and only becomes UnityPlayer.currentActivity when created, as the engine's does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Unity's activity also creates a UnityPlayer view and passes pause, resume, destroy and input
 * events to it. Here only onCreate is overridden, and currentActivity is never cleared.
 */
public class UnityPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
