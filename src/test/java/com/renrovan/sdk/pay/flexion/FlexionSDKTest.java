/*
 * Drives FlexionSDK through initialising, listing products, buying, polling purchases and
 * consuming them, with a FlexionListener that records each callback's code and payload in answers.
 * After each step, only() runs the posted main-looper work and demands exactly one answer, so the
 * test's order of calls is the order in which the SDK must answer. FlexionSDK is static, so its
 * state carries from one step to the next, and the purchase test depends on the initialise calls
 * that come first.
 */
package com.renrovan.sdk.pay.flexion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.flexionmobile.sdk.Flexion;
import com.flexionmobile.sdk.billing.Item;
import com.flexionmobile.sdk.billing.Purchase;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlexionSDKTest {

	private Activity activity;
	private final List<Object[]> answers = new ArrayList<>();

	private final FlexionListener listener = new FlexionListener() {
		@Override
		public void onInitCallBack(int code, String message, String data) {
			answers.add(new Object[]{code, message});
		}

		@Override
		public void onGetProductListCallBack(int code, String message, List<Item> items) {
			answers.add(new Object[]{code, items});
		}

		@Override
		public void onBuyItemCallBack(int code, String message, Purchase purchase) {
			answers.add(new Object[]{code, purchase});
		}
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	/**
	 * Callbacks are posted to the main looper, so idling it is what makes them visible; removing
	 * the answer lets each check start again from an empty list.
	 */
	private Object[] only() {
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, answers.size());
		return answers.remove(0);
	}

	@Test
	public void initializeListBuyPollAndConsume() throws Exception {
		// A first call that fails leaves the SDK uninitialized, so the next one sets billing up.
		assertThrows(NullPointerException.class, () -> FlexionSDK.initialize(null, listener));
		FlexionSDK.initialize(activity, listener);
		assertEquals("billing is supported", only()[1]);
		// Before any product list is fetched, this buy answers PAY_CP_PRODUCT_NOT_EXIST, while
		// after the fetch the same id reaches the purchase flow.
		FlexionSDK.buyItem("gem_1", "order-6");
		assertEquals(FlexionSDK.PAY_CP_PRODUCT_NOT_EXIST, only()[0]);
		FlexionSDK.initialize(activity, listener);
		assertTrue(((String) only()[1]).contains("Already Initialized"));

		FlexionSDK.getProductList(new ArrayList<>());
		// An empty id list answers -1 with no items.
		assertArrayEquals(new Object[]{-1, null}, only());
		FlexionSDK.getProductList(new ArrayList<>(Arrays.asList("gem_1", "gem_2")));
		Object[] a = only();
		assertEquals(0, a[0]);
		assertEquals(2, ((List<?>) a[1]).size());

		FlexionSDK.buyItem("gem_1", "order-7");
		a = only();
		// The purchase comes back cancelled but still carries its order id, and it stays unpaid
		// until Flexion marks it paid.
		assertEquals(FlexionSDK.IAS_ERROR_PAYMENT_IS_CANCEL, a[0]);
		assertEquals("order-7", ((Purchase) a[1]).getOrderId());
		FlexionSDK.buyItem("nope", "order-8");
		assertEquals(FlexionSDK.PAY_CP_PRODUCT_NOT_EXIST, only()[0]);

		FlexionSDK.queryPurchase();
		shadowOf(Looper.getMainLooper()).idle();
		// An unpaid purchase produces no callback when queried.
		assertEquals(0, answers.size());
		assertTrue(Flexion.setPurchasePaid("order-7"));
		FlexionSDK.queryPurchase();
		shadowOf(Looper.getMainLooper()).idle();
		// The timer polls too, so the paid purchase may come more than once.
		assertFalse(answers.isEmpty());
		Purchase paid = (Purchase) answers.get(0)[1];
		for (Object[] x : answers) {
			assertArrayEquals(new Object[]{0, paid}, x);
		}
		answers.clear();
		assertEquals("gem_1", paid.getItemId());
		FlexionSDK.consumePurchase(paid.getToken());
		FlexionSDK.queryPurchase();
		shadowOf(Looper.getMainLooper()).idle();
		// Once its token is consumed, the purchase no longer shows up in queries.
		assertEquals(0, answers.size());
	}

	@Test
	public void paymentChannelIsTheManifestMetaData() {
		// With no manifest metadata the channel is null; the value comes from the application's
		// CHANNEL meta-data key.
		assertNull(FlexionSDK.getPaymentChannel(activity));
		ApplicationInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
		info.metaData = new Bundle();
		info.metaData.putString("CHANNEL", "flexion");
		assertEquals("flexion", FlexionSDK.getPaymentChannel(activity));
	}
}
