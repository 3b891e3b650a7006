/*
 * String constants shared as keys and values across the SDK; interface fields are implicitly
 * public static final.
 */
package com.renrovan.sdk.core;

public interface Labels {
	String GAME_ID = "gameId";
	/**
	 * Game identifier values that sit next to the GAME_ID key.
	 */
	String GAME_ID_X1 = "x1";
	String GAME_ID_X3 = "x3";
	String GAME_ID_K1D2 = "k1d2";
	String GAME_ID_A2 = "A2";
	String PLATFORM = "platform";
	String ID = "id";
	String EMAIL_ADDRESS = "emailAddress";
	String EMAIL_CODE = "emailCode";
	String NAME = "name";
	String LANGUAGE = "language";
	String ACTION = "action";
	String BIND = "bind";
	String DATA = "data";
	String BIND_PLATFORM = "bindPlatform";
	String SWITCH_ACCOUNT = "switchAccount";
	String CLOSE = "close";
}
