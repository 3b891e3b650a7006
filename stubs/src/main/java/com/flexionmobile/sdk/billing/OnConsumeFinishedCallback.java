// Stand-in for Flexion's billing SDK, which no registry serves (see Flexion.java).
package com.flexionmobile.sdk.billing;

public interface OnConsumeFinishedCallback {
	void onSuccess();

	void onError(BillingError billingError);
}
