/*
 * Callback that receives the chosen consent names as one comma-separated string.
 */
package com.renrovan.sdk.permissions;

public interface TgsADPermissionsInterface {

	public void adPermissionsCallback(String values);
}
