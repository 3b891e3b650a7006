// Stand-in for Flexion's billing SDK, which no registry serves (see Flexion.java).
package com.flexionmobile.sdk.billing;

public interface OnPurchaseFinishedCallback {
	void onSuccess(Purchase purchase);

	void onPending(Purchase purchase);

	void onUserCanceled();

	void onError(BillingError billingError);
}
