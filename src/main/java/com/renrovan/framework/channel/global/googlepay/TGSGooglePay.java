/*
 * Wraps the base billing class's product query, billing flow and consume calls so that each
 * reports to the game's OnSDKFinish. A launch stores its order id and callback as the one pending
 * purchase. onPurchasesUpdated and the launch's own result callback both try to take that pair
 * through takeLaunchFinish, and only the first to take it answers. Starting another launch
 * replaces the pair, so answers for the earlier order are dropped.
 */
package com.renrovan.framework.channel.global.googlepay;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.renrovan.sdk.core.OnSDKFinish;
import com.renrovan.sdk.debug.Debug;
import com.renrovan.sdk.json.Json;
import com.renrovan.sdk.utils.Utils;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The GooglePay calls GlobalSDK offers the game, answered through OnSDKFinish with the SDK's codes:
 * 2000 success, 2001 failure, 2003 cancelled, 2005 bad input. Products travel as JSON text with
 * productId and productType, so the text the query answers names the product to launch.
 */
public class TGSGooglePay extends GooglePay {

	/**
	 * The query writes these keys and the launch reads them back, so both sides depend on the same
	 * names.
	 */
	private static final String PRODUCT_ID = "productId";
	private static final String PRODUCT_TYPE = "productType";

	// The order whose billing flow was launched last; onPurchasesUpdated answers it once.
	private String mLaunchOrderId;
	private OnSDKFinish mLaunchFinish;

	/**
	 * products[i] is queried with types[i]; a missing or unknown type counts as in-app.
	 */
	public boolean tgsQueryProductDetailsAsync(String[] products, String[] types, OnSDKFinish sdkFinish) {
		// A null array becomes -1, so one check covers null and empty input; both answer 2005 and
		// start no query.
		int count = products != null ? products.length : -1;
		if (count <= 0) {
			Debug.D(TAG, "Fail tgs query google pay product details while products empty.");
			Utils.notifySdkFinish(2005, "Products empty.", null, sdkFinish);
			return false;
		}
		List<String> inappList = new ArrayList<>();
		List<String> subsList = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// types may be null or shorter than products; e.g. products {a, b, c} with types
			// {SUBS} queries a as a subscription and b and c as in-app.
			String type = types != null && i < types.length ? types[i] : null;
			if (BillingClient.ProductType.SUBS.equals(type)) {
				subsList.add(products[i]);
			} else {
				inappList.add(products[i]);
			}
		}
		Debug.D(TAG, "Tgs query google pay product details.inapp=" + inappList.size() + " subs=" + subsList.size());
		// The query's result is passed on as it is: OK gives 2000 and any other result gives 2001,
		// both with the JSON array of whatever details came back, which may be [].
		return queryProductDetailsAsync(inappList.toArray(new String[0]), subsList.toArray(new String[0]), (billingResult, productDetailsList) -> {
			JSONArray productArray = new JSONArray();
			if (productDetailsList != null) {
				for (ProductDetails details : productDetailsList) {
					// Each entry keeps productId and productType, so the game can hand an entry's
					// text straight back to tgsLaunchBillingFlow.
					productArray.put(new Json().putSafe(PRODUCT_ID, details.getProductId())
							.putSafe(PRODUCT_TYPE, details.getProductType())
							.putSafe("title", details.getTitle())
							.putSafe("name", details.getName())
							.putSafe("description", details.getDescription())
							.putSafe("oneTimePurchaseOfferDetails", details.getOneTimePurchaseOfferDetails() != null ? new OneTimePurchaseOfferDetail(details.getOneTimePurchaseOfferDetails()) : null));
				}
			}
			notifyBillingResult(billingResult, productArray.toString(), sdkFinish);
		});
	}

	/**
	 * productDetails is a product's JSON text from tgsQueryProductDetailsAsync. The purchase is
	 * answered when onPurchasesUpdated brings the one whose profile id is orderId.
	 */
	public boolean tgsLaunchBillingFlow(String playerId, String productDetails, String orderId, OnSDKFinish sdkFinish, Activity activity) {
		// A null from Json.json is treated like a missing productId and also answers 2005.
		Json json = Json.json(productDetails);
		String productId = json != null ? json.optString(PRODUCT_ID) : null;
		if (productId == null || productId.length() <= 0 || orderId == null || orderId.length() <= 0 || activity == null) {
			Debug.D(TAG, "Fail tgs launch google pay billing flow while arguments invalid.productDetails=" + productDetails + " orderId=" + orderId);
			Utils.notifySdkFinish(2005, "Arguments invalid.", null, sdkFinish);
			return false;
		}
		// When the lookup gives null, the answer is 2005 naming the product id, and no flow is
		// launched.
		ProductDetails details = findProductDetails(productId, json.optString(PRODUCT_TYPE));
		if (details == null) {
			Debug.D(TAG, "Fail tgs launch google pay billing flow while product not queried.productId=" + productId);
			Utils.notifySdkFinish(2005, "Product not queried.productId=" + productId, null, sdkFinish);
			return false;
		}
		// The pending pair is set before the launch, so a purchase update that arrives during the
		// launch can already find it; the lock pairs with takeLaunchFinish.
		synchronized (this) {
			mLaunchOrderId = orderId;
			mLaunchFinish = sdkFinish;
		}
		// The launch callback answers only if this orderId's pair is still untaken, that is, when
		// onPurchasesUpdated has not answered first; its code and message reach the game
		// unchanged.
		return launchBillingFlow(details, playerId, orderId, activity, (code, message, product) -> {
			if (takeLaunchFinish(orderId) != null) {
				Utils.notifySdkFinish(code, message, null, sdkFinish);
			}
		});
	}

	public boolean consumePurchaseProduct(String purchaseToken, OnSDKFinish sdkFinish) {
		return consumeAsync(purchaseToken, (billingResult, token) -> notifyBillingResult(billingResult, token, sdkFinish));
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// Read once, so the whole method works with one order id even if a new launch replaces it
		// meanwhile.
		String orderId = mLaunchOrderId;
		int code = billingResult != null ? billingResult.getResponseCode() : BillingResponseCode.ERROR;
		Debug.D(TAG, "Google pay purchases updated.code=" + code + " orderId=" + orderId);
		// With no pending launch the update is only logged.
		if (orderId == null) {
			return;
		}
		if (code == BillingResponseCode.OK) {
			// Other purchases may arrive here too; only the launched order is answered.
			Purchase purchase = findPurchaseByTgsOrderId(orderId, purchases);
			// If the launched order is not among the purchases, the pair stays pending for a later
			// update or for the launch callback.
			OnSDKFinish sdkFinish = purchase != null ? takeLaunchFinish(orderId) : null;
			if (sdkFinish != null) {
				// Success carries the purchase's original JSON, signature and token; the token is
				// what consumePurchaseProduct takes.
				Utils.notifySdkFinish(2000, "Succeed", new Json().putSafe("originalJson", purchase.getOriginalJson())
						.putSafe("signature", purchase.getSignature())
						.putSafe("purchaseToken", purchase.getPurchaseToken())
						.toString(), sdkFinish);
			}
		} else {
			// Any result other than OK, a null result included, ends the pending launch:
			// USER_CANCELED gives 2003 and everything else 2001, with a message such as
			// "responseCode=6 " followed by the debug message.
			OnSDKFinish sdkFinish = takeLaunchFinish(orderId);
			if (sdkFinish != null) {
				Utils.notifySdkFinish(code == BillingResponseCode.USER_CANCELED ? 2003 : 2001, resultMessage(billingResult), null, sdkFinish);
			}
		}
	}

	/**
	 * Returns the callback only when orderId is the pending one, and clears both fields so each
	 * launch is answered at most once; a stale or null id gets null and changes nothing.
	 */
	private synchronized OnSDKFinish takeLaunchFinish(String orderId) {
		if (orderId == null || !orderId.equals(mLaunchOrderId)) {
			return null;
		}
		OnSDKFinish sdkFinish = mLaunchFinish;
		mLaunchOrderId = null;
		mLaunchFinish = null;
		return sdkFinish;
	}

	/**
	 * The extra text goes out with both codes, so a failed query or consume still delivers its
	 * array or token.
	 */
	private static void notifyBillingResult(BillingResult billingResult, String extra, OnSDKFinish sdkFinish) {
		boolean ok = billingResult != null && billingResult.getResponseCode() == BillingResponseCode.OK;
		Utils.notifySdkFinish(ok ? 2000 : 2001, resultMessage(billingResult), extra, sdkFinish);
	}

	private static String resultMessage(BillingResult billingResult) {
		return billingResult != null ? "responseCode=" + billingResult.getResponseCode() + " " + billingResult.getDebugMessage() : "responseCode=null";
	}
}
