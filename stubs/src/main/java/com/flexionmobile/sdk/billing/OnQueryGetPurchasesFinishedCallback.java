// Stand-in for Flexion's billing SDK, which no registry serves (see Flexion.java).
package com.flexionmobile.sdk.billing;

import java.util.Map;

public interface OnQueryGetPurchasesFinishedCallback {
	void onSuccess(ItemType itemType, Map<String, Purchase> result);

	void onError(BillingError billingError);
}
