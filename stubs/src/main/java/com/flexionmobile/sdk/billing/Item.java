// Stand-in for Flexion's billing SDK, which no registry serves (see Flexion.java).
package com.flexionmobile.sdk.billing;

public interface Item {
	String getId();

	String getTitle();

	String getDescription();

	String getPrice();

	Long getPriceAmountMicros();

	String getPriceCurrencyCode();
}
