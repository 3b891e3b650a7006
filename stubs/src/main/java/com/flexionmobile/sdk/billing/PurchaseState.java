// Stand-in for Flexion's billing SDK, which no registry serves (see Flexion.java).
package com.flexionmobile.sdk.billing;

public enum PurchaseState {
	PURCHASED
}
