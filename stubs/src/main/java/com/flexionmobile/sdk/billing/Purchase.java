// Stand-in for Flexion's billing SDK, which no registry serves (see Flexion.java).
package com.flexionmobile.sdk.billing;

import java.util.Date;

public interface Purchase {
	String getOrderId();

	String getDeveloperPayload();

	String getItemId();

	ItemType getItemType();

	Date getPurchaseTime();

	String getSignature();

	PurchaseState getState();

	String getToken();

	String toJson();
}
