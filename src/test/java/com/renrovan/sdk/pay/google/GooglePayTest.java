/*
 * Checks that GooglePay does not reach the billing library before initial has run: until then each
 * call returns false and reports ERROR to its listener, and afterwards each returns true and the
 * library's own codes come back. callAll makes all five calls in a fixed order, so the codes list
 * can be compared as a whole.
 */
package com.renrovan.sdk.pay.google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {

	private final List<Integer> codes = new ArrayList<>();

	private boolean callAll(GooglePay pay) {
		boolean any = pay.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult result) {
				codes.add(result.getResponseCode());
			}

			@Override
			public void onBillingServiceDisconnected() {
				// MIN_VALUE marks a disconnect in the list, apart from the response codes.
				codes.add(Integer.MIN_VALUE);
			}
		});
		// The results are ORed, so one true return is enough to make callAll true.
		any |= pay.queryProductDetailsAsync(new String[]{"coins_100"}, ProductType.INAPP, (r, list) -> codes.add(r.getResponseCode()));
		any |= pay.queryPurchasesAsync(ProductType.INAPP, (r, list) -> codes.add(r.getResponseCode()));
		any |= pay.consumeAsync("tok", (r, token) -> codes.add(r.getResponseCode()));
		any |= pay.acknowledgePurchase("tok", r -> codes.add(r.getResponseCode()));
		// Listener calls can be posted to the main looper, so it is idled before codes is read.
		shadowOf(Looper.getMainLooper()).idle();
		return any;
	}

	@Test
	public void callsReachTheLibraryOnlyAfterInitial() {
		Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		GooglePay pay = new GooglePay();
		assertFalse(callAll(pay));
		int e = BillingResponseCode.ERROR;
		// One ERROR per call, five in all, since none reaches the library.
		assertEquals(List.of(e, e, e, e, e), codes);

		codes.clear();
		assertTrue(pay.initial(activity, (r, purchases) -> {}));
		assertTrue(callAll(pay));
		// No Play Store: connecting finds no billing service, and the calls find the client not connected.
		int down = BillingResponseCode.SERVICE_DISCONNECTED;
		assertEquals(List.of(BillingResponseCode.BILLING_UNAVAILABLE, down, down, down, down), codes);
	}
}
