// Stand-in for Flexion's billing SDK, which no registry serves (see Flexion.java).
package com.flexionmobile.sdk.billing;

public class BillingError {

	public enum ResponseType {
		BILLING_UNAVAILABLE,
		ITEM_NOT_OWNED
	}

	private final ResponseType mResponseType;
	private final String mDescription;

	public BillingError(ResponseType responseType, String description) {
		mResponseType = responseType;
		mDescription = description;
	}

	public ResponseType getResponseType() {
		return mResponseType;
	}

	public String getDescription() {
		return mDescription;
	}
}
