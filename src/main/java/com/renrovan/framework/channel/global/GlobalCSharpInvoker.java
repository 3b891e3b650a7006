package com.renrovan.framework.channel.global;

/**
 * Calls back into the game's C# side, which hands an implementation to GlobalSDK.init.
 */
public interface GlobalCSharpInvoker {

	/**
	 * The C# side's value for a config key; null or "" when it has none, so the caller falls
	 * back to tgscfg.xml.
	 */
	String getValue(String key);

	/**
	 * Hands one log record to the C# side; true when it was taken.
	 */
	boolean uploadCallback(String userId, String roleId, String extra, String level, String platformCustomText);
}
