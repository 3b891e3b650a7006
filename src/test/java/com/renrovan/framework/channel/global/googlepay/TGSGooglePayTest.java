/*
 * Checks TGSGooglePay's answers under Robolectric, where there is no Play Store and every billing
 * connection fails. Each call reports through an OnSDKFinish callback whose answers are collected
 * as code text, message and extra, and only drains the main looper and takes exactly one answer.
 * One test plants a ProductDetails built by reflection so that a launch gets past the product
 * lookup, then feeds purchase updates by hand to see which order each update answers.
 */
package com.renrovan.framework.channel.global.googlepay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.renrovan.framework.channel.global.GlobalSDK;
import com.renrovan.sdk.core.OnSDKFinish;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TGSGooglePayTest {

	// No Play Store under Robolectric: the library answers every connect with this code.
	private static final String UNAVAILABLE = "responseCode=" + BillingResponseCode.BILLING_UNAVAILABLE;

	private Activity activity;
	private final List<String[]> answers = new ArrayList<>();
	/**
	 * Stores the code as text so the assertions compare strings.
	 */
	private final OnSDKFinish cb = (code, message, extra) -> answers.add(new String[]{"" + code, message, extra});

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	/**
	 * Draining first lets posted answers arrive, and requiring exactly one answer also catches
	 * duplicates.
	 */
	private String[] only() {
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, answers.size());
		return answers.remove(0);
	}

	@Test
	public void purchaseCallsFromTheGameReachTheLibrary() {
		GlobalSDK sdk = GlobalSDK.getInstance();
		assertTrue(sdk.init(activity, "{}", false, cb, null));
		assertEquals("2000", only()[0]);

		// Without a connection the query answers 2001, with an empty JSON array as extra.
		sdk.tgsQueryProductDetailsAsync(new String[]{"coins_100", "vip"}, new String[]{"inapp", "subs"}, cb);
		String[] a = only();
		assertEquals("2001", a[0]);
		assertTrue(a[1], a[1].startsWith(UNAVAILABLE));
		assertEquals("[]", a[2]);

		sdk.tgsLaunchBillingFlow("player", "{\"productId\":\"coins_100\",\"productType\":\"inapp\"}", "order-1", cb, activity);
		// With no product details loaded, the launch answers 2005.
		assertEquals("2005", only()[0]);

		// Consuming also needs the connection, so it answers 2001.
		sdk.consumePurchaseProduct("tok", cb);
		a = only();
		assertEquals("2001", a[0]);
		assertTrue(a[1], a[1].startsWith(UNAVAILABLE));
	}

	@Test
	public void purchaseQueryRightAfterInitialConnectsFirst() {
		TGSGooglePay pay = new TGSGooglePay();
		pay.initial(activity, null);
		List<Integer> codes = new ArrayList<>();
		// The query is accepted on a client that initial has not yet connected.
		assertTrue(pay.queryPurchasesAsync(BillingClient.ProductType.INAPP, (result, purchases) -> codes.add(result.getResponseCode())));
		shadowOf(Looper.getMainLooper()).idle();
		// The connect's answer, not that of a query on an unconnected client.
		assertEquals(Arrays.asList(BillingResponseCode.BILLING_UNAVAILABLE), codes);
	}

	@Test
	public void launchRejectsBadArguments() {
		TGSGooglePay pay = new TGSGooglePay();
		pay.initial(activity, null);
		String product = "{\"productId\":\"coins_100\"}";
		// An empty product, a product that is not a JSON object, and an empty order id each return
		// false with one 2005 answer.
		for (String[] args : new String[][]{{"", "order-1"}, {"coins_100", "order-1"}, {product, ""}}) {
			assertFalse(pay.tgsLaunchBillingFlow("player", args[0], args[1], cb, activity));
			assertEquals("2005", only()[0]);
		}
	}

	@Test
	public void launchedOrderIsAnsweredOnceByItsOwnPurchase() throws Exception {
		TGSGooglePay pay = new TGSGooglePay();
		pay.initial(activity, null);
		// The constructor that takes JSON is not public, so reflection opens it.
		Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
		c.setAccessible(true);
		ProductDetails details = c.newInstance("{\"productId\":\"coins_100\",\"type\":\"inapp\",\"title\":\"Coins\",\"name\":\"Coins\",\"description\":\"\","
				+ "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$0.99\",\"offerIdToken\":\"t\"}}");
		// The details list is declared on GooglePay, so it is set there to make coins_100 a known
		// product.
		Field f = GooglePay.class.getDeclaredField("mProductDetails");
		f.setAccessible(true);
		f.set(pay, new ArrayList<>(Arrays.asList(details)));
		String product = "{\"productId\":\"coins_100\",\"productType\":\"inapp\"}";

		// The client is not connected, so the library answers the launch through onPurchasesUpdated.
		assertTrue(pay.tgsLaunchBillingFlow("player", product, "order-1", cb, activity));
		String[] a = only();
		assertEquals("2001", a[0]);
		assertTrue(a[1], a[1].startsWith("responseCode=" + BillingResponseCode.SERVICE_DISCONNECTED));

		BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
		// Order-2 is now pending: an update carrying only order-1 is ignored, a list holding
		// order-2 answers it once with token t2, and repeating order-2 adds nothing, as only
		// checks.
		assertTrue(pay.tgsLaunchBillingFlow("player", product, "order-2", cb, activity));
		pay.onPurchasesUpdated(ok, Arrays.asList(purchase("order-1", "t1")));
		pay.onPurchasesUpdated(ok, Arrays.asList(purchase("order-1", "t1"), purchase("order-2", "t2")));
		pay.onPurchasesUpdated(ok, Arrays.asList(purchase("order-2", "t2")));
		a = only();
		assertEquals("2000", a[0]);
		assertEquals("t2", new JSONObject(a[2]).getString("purchaseToken"));

		assertTrue(pay.tgsLaunchBillingFlow("player", product, "order-3", cb, activity));
		// A cancelled result with no purchase list answers the pending order-3 with 2003.
		pay.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null);
		assertEquals("2003", only()[0]);
	}

	/**
	 * Builds a library Purchase from JSON; the order id goes in the profile id field, the only
	 * place where the purchase carries it.
	 */
	private static Purchase purchase(String orderId, String token) throws Exception {
		return new Purchase("{\"productId\":\"coins_100\",\"purchaseToken\":\"" + token + "\",\"obfuscatedProfileId\":\"" + orderId + "\"}", "sig");
	}
}
