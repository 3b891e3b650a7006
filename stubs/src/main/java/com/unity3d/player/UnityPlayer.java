// Stand-in for the Unity engine's player class, which no registry serves: it holds only the
// current activity that the engine publishes for plug-ins.
package com.unity3d.player;

import android.app.Activity;

/**
 * Only currentActivity exists here. Unity's UnityPlayer also offers calls such as the static
 * UnitySendMessage, which code built on this class cannot reach.
 */
public class UnityPlayer {
	public static Activity currentActivity;
}
