// Stand-in for Flexion's billing SDK, which no registry serves. It keeps the purchases of this
// process in memory and takes no payment: a launched purchase flow ends as cancelled by the user
// and stays unpaid, so getPurchases finds nothing, until a test calls setPurchasePaid.
package com.flexionmobile.sdk;

import android.app.Activity;
import android.content.Context;

import com.flexionmobile.sdk.billing.BillingError;
import com.flexionmobile.sdk.billing.FlexionBillingServiceAsync;
import com.flexionmobile.sdk.billing.Item;
import com.flexionmobile.sdk.billing.ItemType;
import com.flexionmobile.sdk.billing.OnConsumeFinishedCallback;
import com.flexionmobile.sdk.billing.OnPurchaseFinishedCallback;
import com.flexionmobile.sdk.billing.OnQueryBillingSupportedCallback;
import com.flexionmobile.sdk.billing.OnQueryGetPurchasesFinishedCallback;
import com.flexionmobile.sdk.billing.OnQueryItemDetailsFinishedCallback;
import com.flexionmobile.sdk.billing.Purchase;
import com.flexionmobile.sdk.billing.PurchaseState;

import org.json.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Flexion {

	// Purchases by token, kept until consumed.
	private static final Map<String, StandInPurchase> sPurchases = new LinkedHashMap<>();

	private Flexion() {
	}

	public static FlexionBillingServiceAsync createBillingService(Context context) {
		return new BillingService();
	}

	/**
	 * Test hook: marks the purchase launched with this developer payload as paid. Returns false
	 * when no such purchase is held.
	 */
	public static boolean setPurchasePaid(String developerPayload) {
		synchronized (sPurchases) {
			for (StandInPurchase purchase : sPurchases.values()) {
				if (purchase.mDeveloperPayload != null && purchase.mDeveloperPayload.equals(developerPayload)) {
					purchase.mState = PurchaseState.PURCHASED;
					return true;
				}
			}
		}
		return false;
	}

	private static class BillingService implements FlexionBillingServiceAsync {

		@Override
		public void isBillingSupported(ItemType itemType, OnQueryBillingSupportedCallback callback) {
			callback.onSuccess(itemType);
		}

		// The stand-in has no catalogue: each id asked gets an item that carries only its id.
		@Override
		public void getItemDetails(ItemType itemType, List<String> itemIds, OnQueryItemDetailsFinishedCallback callback) {
			Map<String, Item> items = new LinkedHashMap<>();
			for (String itemId : itemIds) {
				items.put(itemId, new StandInItem(itemId));
			}
			callback.onSuccess(itemType, items);
		}

		@Override
		public void launchPurchaseFlow(Activity activity, String itemId, ItemType itemType, String developerPayload, OnPurchaseFinishedCallback callback) {
			StandInPurchase purchase = new StandInPurchase(itemId, itemType, developerPayload);
			synchronized (sPurchases) {
				sPurchases.put(purchase.mToken, purchase);
			}
			callback.onUserCanceled();
		}

		@Override
		public void consumePurchase(String purchaseToken, OnConsumeFinishedCallback callback) {
			StandInPurchase purchase;
			synchronized (sPurchases) {
				purchase = sPurchases.get(purchaseToken);
				if (purchase != null && purchase.mState == PurchaseState.PURCHASED) {
					sPurchases.remove(purchaseToken);
				}
			}
			if (purchase != null && purchase.mState == PurchaseState.PURCHASED) {
				callback.onSuccess();
			} else {
				callback.onError(new BillingError(BillingError.ResponseType.ITEM_NOT_OWNED, "No paid purchase for token " + purchaseToken));
			}
		}

		// Paid purchases not yet consumed, by token; an empty id list asks for every item.
		@Override
		public void getPurchases(ItemType itemType, List<String> itemIds, OnQueryGetPurchasesFinishedCallback callback) {
			Map<String, Purchase> result = new LinkedHashMap<>();
			synchronized (sPurchases) {
				for (StandInPurchase purchase : sPurchases.values()) {
					if (purchase.mState == PurchaseState.PURCHASED && purchase.mItemType == itemType
							&& (itemIds == null || itemIds.isEmpty() || itemIds.contains(purchase.mItemId))) {
						result.put(purchase.mToken, purchase);
					}
				}
			}
			callback.onSuccess(itemType, result);
		}
	}

	private static class StandInItem implements Item {
		private final String mId;

		StandInItem(String id) {
			mId = id;
		}

		@Override
		public String getId() {
			return mId;
		}

		@Override
		public String getTitle() {
			return null;
		}

		@Override
		public String getDescription() {
			return null;
		}

		@Override
		public String getPrice() {
			return null;
		}

		@Override
		public Long getPriceAmountMicros() {
			return null;
		}

		@Override
		public String getPriceCurrencyCode() {
			return null;
		}
	}

	private static class StandInPurchase implements Purchase {
		private final String mOrderId = UUID.randomUUID().toString();
		private final String mToken = UUID.randomUUID().toString();
		private final Date mPurchaseTime = new Date();
		private final String mItemId;
		private final ItemType mItemType;
		private final String mDeveloperPayload;
		// null while unpaid
		private volatile PurchaseState mState;

		StandInPurchase(String itemId, ItemType itemType, String developerPayload) {
			mItemId = itemId;
			mItemType = itemType;
			mDeveloperPayload = developerPayload;
		}

		@Override
		public String getOrderId() {
			return mOrderId;
		}

		@Override
		public String getDeveloperPayload() {
			return mDeveloperPayload;
		}

		@Override
		public String getItemId() {
			return mItemId;
		}

		@Override
		public ItemType getItemType() {
			return mItemType;
		}

		@Override
		public Date getPurchaseTime() {
			return mPurchaseTime;
		}

		// Nothing signs the stand-in's purchases.
		@Override
		public String getSignature() {
			return null;
		}

		@Override
		public PurchaseState getState() {
			return mState;
		}

		@Override
		public String getToken() {
			return mToken;
		}

		@Override
		public String toJson() {
			try {
				return new JSONObject().put("orderId", mOrderId).put("itemId", mItemId).put("itemType", mItemType)
						.put("developerPayload", mDeveloperPayload).put("purchaseTime", mPurchaseTime.getTime())
						.put("state", mState).put("token", mToken).toString();
			} catch (Exception e) {
				return null;
			}
		}
	}
}
