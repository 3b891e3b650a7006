/*
 * Platform name strings as constants; GOOGLE_PLAY maps to the string GooglePlusV3.
 */
package com.renrovan.sdk.core;

public interface Platform {
	String ANONYMOUS = "Anonymous";
	String VK = "VK";
	String FACEBOOK = "Facebook";
	String TWITTER = "Twitter";
	String GOOGLE_PLAY_GAMES = "GooglePlayGames";
	String ANDROID_GLOBAL = "AndroidGlobal";
	String Email = "Email";
	String GOOGLE_PLAY = "GooglePlusV3";
	String HuaweiHms = "HuaweiHms";
}
