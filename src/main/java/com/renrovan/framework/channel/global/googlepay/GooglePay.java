/*
 * Wraps one Play Billing client so callers can connect it, look up product details, start a
 * purchase, and query, consume or acknowledge purchases, with a ProductDetails form of each lookup
 * and launch plus a LowerThanV5 form built on SkuDetails. initial must run first: it builds the
 * client that every other method reads from mBillingClient, and until it has run each of those
 * calls reports an ERROR result or a failure code to its listener where one is given and returns
 * false. The private detail queries and the consume, acknowledge and purchase queries start a
 * connection when the client is not ready and call themselves again once it reports ready.
 * Successful detail queries add their results into the two cached lists that the find methods
 * search. Purchase updates and purchase query results pass through the overridable
 * onPurchasesUpdated hook before they reach the caller's listener.
 */
package com.renrovan.framework.channel.global.googlepay;

import android.app.Activity;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.renrovan.sdk.core.OnFinish;
import com.renrovan.sdk.debug.Debug;
import com.renrovan.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Its own PurchasesUpdatedListener method is an empty hook; subclasses override it and
 * onGoogleBillingSetupFinished to see purchase updates and setup results just before the caller's
 * listeners receive the same values.
 */
public class GooglePay implements PurchasesUpdatedListener {

	/**
	 * Log tag passed to Debug.D by most messages in this class.
	 */
	public static final String TAG = "googlepay";

	/**
	 * The one client every method works on; initial sets it and deInitial clears it, but only
	 * after endConnection succeeds. Each method reads it once into a local, so a single call keeps
	 * using the same instance even if the field is replaced while it runs.
	 */
	private BillingClient mBillingClient;
	/**
	 * Cache of the ProductDetails returned by successful single-type queries, created on the first
	 * success and afterwards only appended to, skipping equal entries; findProductDetails searches
	 * it. Code touching its contents locks on the list itself, and nothing in this class clears
	 * it, not even deInitial.
	 */
	private List<ProductDetails> mProductDetails;
	/**
	 * SkuDetails counterpart of mProductDetails, filled by the LowerThanV5 queries and searched by
	 * findProductDetailsLowerThanV5 under the same lock-on-itself rule.
	 */
	private List<SkuDetails> mSkuDetails;

	/**
	 * No client exists after construction; initial has to be called before any billing call can
	 * succeed.
	 */
	public GooglePay() {
	}

	/**
	 * Empty hook that runs for every purchase update delivered by the client and for every
	 * queryPurchasesAsync result, always before the caller's listener gets the same result and
	 * list.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
	}

	/**
	 * Empty hook called from startConnection's setup callback with the client's result as
	 * received, before the caller's state listener is told.
	 */
	protected void onGoogleBillingSetupFinished(BillingResult billingResult) {
	}

	/**
	 * Builds a new client bound to the given activity but does not connect it; connection happens
	 * later through startConnection or lazily inside the query, consume and acknowledge calls.
	 * Returns false for a null activity or when building throws; in the throwing case an earlier
	 * client may already have been ended by deInitial. The listener given here is the one that
	 * later receives purchase results started by launchBillingFlow.
	 */
	public boolean initial(Activity context, PurchasesUpdatedListener listener) {
		if (context == null) {
			Debug.D(TAG, "Fail initial global google pay while context invalid.");
			return false;
		}

		try {
			// Re-initialising ends the previous client's connection first; the field is
			// overwritten below whether or not deInitial reported success.
			if (mBillingClient != null) {
				Debug.D(TAG, "To deInitial google pay billing client before initial again.");
				deInitial();
			}
			// The library requires pending purchases to be enabled before build; this turns them
			// on for one-time products.
			PendingPurchasesParams pendingParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
			mBillingClient = BillingClient.newBuilder(context)
					.setListener((billingResult, purchases) -> {
						onPurchasesUpdated(billingResult, purchases);
						notifyPurchasesUpdated(billingResult, purchases, listener);
					})
					.enablePendingPurchases(pendingParams)
					.build();
			Debug.D(TAG, "Succeed initial global google pay.");
			return true;
		} catch (Exception e) {
			Debug.D(TAG, "Exception initial global google pay. e=" + e);
			return false;
		}
	}

	/**
	 * Opens the purchase screen for a SkuDetails product. The user id goes into the account-id
	 * slot and the account id into the profile-id slot of the billing params;
	 * findPurchaseByTgsOrderId later reads that profile-id slot back from a Purchase. The listener
	 * is only called on failure: code 2005 with a message for a missing client or product, 2007
	 * when launching throws. A true return means launchBillingFlow was called; the purchase
	 * outcome arrives through the listener given to initial.
	 */
	public boolean launchBillingFlowLowerThanV5(SkuDetails productDetails, String currentTgsUserId, String currentTgsAccountId, Activity context, OnFinish<SkuDetails> listener) {
		BillingClient billingClient = mBillingClient;
		if (billingClient == null) {
			Debug.D(TAG, "Fail launchBillingFlow google pay while billingClient invalid.Not initialed?");
			Utils.notifyFinish(2005, "BillingClient invalid.Not initialed?", productDetails, listener);
			return false;
		} else if (productDetails == null) {
			Debug.D(TAG, "Fail launchBillingFlow google pay while productDetails invalid." + productDetails);
			Utils.notifyFinish(2005, "ProductDetails invalid.", productDetails, listener);
			return false;
		}

		try {
			BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
					.setSkuDetails(productDetails)
					.setObfuscatedAccountId(currentTgsUserId)
					.setObfuscatedProfileId(currentTgsAccountId);
			Debug.D(TAG, "Launch google pay billing flow" + ".productType=" + productDetails.getType() + " productId=" + (productDetails != null ? productDetails.getSku() : null));
			billingClient.launchBillingFlow(context, builder.build());

			return true;
		} catch (Exception e) {
			Debug.D(TAG, "Exception launch google pay billing flow.e=" + e);
			Utils.notifyFinish(2007, "Exception launch google pay billing flow.e=" + e, productDetails, listener);
			return false;
		}
	}

	/**
	 * ProductDetails form of the launch, with the same failure codes, id slots and return meaning
	 * as launchBillingFlowLowerThanV5. A single ProductDetailsParams entry is sent, so exactly one
	 * product is bought per flow.
	 */
	public boolean launchBillingFlow(ProductDetails productDetails, String currentTgsUserId, String currentTgsAccountId, Activity context, OnFinish<ProductDetails> listener) {
		BillingClient billingClient = mBillingClient;
		if (billingClient == null) {
			Debug.D(TAG, "Fail launchBillingFlow google pay while billingClient invalid.Not initialed?");
			Utils.notifyFinish(2005, "BillingClient invalid.Not initialed?", productDetails, listener);
			return false;
		} else if (productDetails == null) {
			Debug.D(TAG, "Fail launchBillingFlow google pay while productDetails invalid." + productDetails);
			Utils.notifyFinish(2005, "ProductDetails invalid.", productDetails, listener);
			return false;
		}

		try {
			List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
			BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
					.setProductDetails(productDetails);
			String productType = productDetails.getProductType();
			// Only subscriptions get an offer token. Example: type "subs" with offers [A, B] sends
			// A's token; with no offers a null token is set; type "inapp" skips this block and
			// sets none.
			if (productType != null && productType.equals(BillingClient.ProductType.SUBS)) {
				List<ProductDetails.SubscriptionOfferDetails> offerList = productDetails.getSubscriptionOfferDetails();
				ProductDetails.SubscriptionOfferDetails offerDetail = offerList != null && offerList.size() > 0 ? offerList.get(0) : null;
				productDetailsParamsBuilder.setOfferToken(offerDetail != null ? offerDetail.getOfferToken() : null);
			}
			productDetailsParamsList.add(productDetailsParamsBuilder.build());

			BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(productDetailsParamsList)
					.setObfuscatedAccountId(currentTgsUserId)
					.setObfuscatedProfileId(currentTgsAccountId);
			Debug.D(TAG, "Launch google pay billing flow" + ".productType=" + productType + " productId=" + (productDetails != null ? productDetails.getProductId() : null));
			billingClient.launchBillingFlow(context, builder.build());

			return true;
		} catch (Exception e) {
			Debug.D(TAG, "Exception launch google pay billing flow.e=" + e);
			Utils.notifyFinish(2007, "Exception launch google pay billing flow.e=" + e, productDetails, listener);
			return false;
		}
	}

	/**
	 * Runs the combined lookup over the LowerThanV5 API. Example: subs ["s1"], in-app ["i1","i2"]:
	 * the subs query runs; on OK its results go into allDetailList, the in-app query runs, and the
	 * listener gets the in-app result with both sets merged. If the subs step fails, the listener
	 * gets that failure with the still empty list and no in-app query is made. The return value
	 * only tells whether the first step was started.
	 */
	public boolean queryProductDetailsAsyncLowerThanV5(String[] inappProductIds, String[] subsProductIds, SkuDetailsResponseListener listener) {
		Debug.D(TAG, "queryProductDetailsAsyncLowerThanV5");

		// 查询订阅产品 -> 查询一次性产品 -> 合并后通知
		final List<SkuDetails> allDetailList = new ArrayList<>();
		// Handles the end of the subscription step; it is also called directly with a made-up OK
		// result when there are no subscription ids, so the in-app step always goes through here.
		final SkuDetailsResponseListener subscriptionListener = (billingResult, subscriptionProductDetails) -> {
			if (subscriptionProductDetails != null && subscriptionProductDetails.size() > 0) {
				for (SkuDetails details : subscriptionProductDetails) {
					Debug.D(TAG, "skuDetail: " + details.toString());
					Debug.D(TAG, "skuDetail json: " + details.getOriginalJson());
				}
			} else {
				Debug.D(TAG, "subscriptionResult size = 0");
			}
			// A null result from the library is treated as an ERROR so the branch below always has
			// a code to test.
			BillingResult result = billingResult != null ? billingResult : createBillingResult(BillingResponseCode.ERROR, "Unknown query subs error.");
			// 查询订阅产品完成
			if (result.getResponseCode() != BillingResponseCode.OK) {
				Debug.D("Fail query google play subscription sku details async.code=" + result.getResponseCode() + " message=" + result.getDebugMessage());
				notifyProductDetailsResponseLowerThanV5(result, allDetailList, listener);
			}
			// 保存 订阅结果
			else {
				// -1 marks a null list; only a positive count adds anything to the merged list.
				int count = subscriptionProductDetails != null ? subscriptionProductDetails.size() : -1;
				Debug.D("Succeed query google play subscription sku details async.count=" + count);
				if (count > 0 && subscriptionProductDetails != null && allDetailList != null) {
					allDetailList.addAll(subscriptionProductDetails);
				}
				{
					int askCount = inappProductIds != null ? inappProductIds.length : -1;
					Debug.D("Continue to query google play in app sku details async.count=" + askCount);
					// 如果没有 一次性产品 列表 则直接通知
					if (askCount <= 0) {
						notifyProductDetailsResponseLowerThanV5(result, allDetailList, listener);
					}
					// 继续查询 一次性产品
					else {
						// Only reached after the subscription step returned OK, so the in-app step
						// decides the code the listener finally sees.
						queryProductDetailsAsyncLowerThanV5(inappProductIds, BillingClient.SkuType.INAPP, (inappResult, inappProductDetails) -> {
							final int allCount = inappProductDetails != null ? inappProductDetails.size() : -1;
							Debug.D("Finish query google play in app sku details async.count=" + askCount + "/" + allCount + " " + inappResult);
							// 保存 一次性产品查询结果
							if (allCount > 0 && inappProductDetails != null && allDetailList != null) {
								allDetailList.addAll(inappProductDetails);
							}
							// The final code is the in-app result alone, while the list holds
							// entries from both steps.
							notifyProductDetailsResponseLowerThanV5(inappResult, allDetailList, listener);
						});
					}
				}
			}
		};
		// Null and empty arrays both give a count of at most 0, which skips the subscription
		// query.
		int askCount = subsProductIds != null ? subsProductIds.length : -1;
		Debug.D("To query google play subscription sku details async at first.count=" + askCount);
		if (askCount > 0) {
			return queryProductDetailsAsyncLowerThanV5(subsProductIds, BillingClient.SkuType.SUBS, subscriptionListener);
		} else {
			// The made-up OK result with a null list drives the callback straight into the in-app
			// step on the calling thread; true is returned regardless of what the in-app step then
			// reports to the listener.
			subscriptionListener.onSkuDetailsResponse(createBillingResult(BillingResponseCode.OK, "Not need query subs product list."), null);
			return true;
		}
	}

	/**
	 * ProductDetails form of the combined lookup: the same subscription-then-in-app order, failure
	 * short-cut, merged list and final in-app result code as the LowerThanV5 version above.
	 */
	public boolean queryProductDetailsAsync(String[] inappProductIds, String[] subsProductIds, ProductDetailsResponseListener listener) {
		// 查询订阅产品 -> 查询一次性产品 -> 合并后通知
		final List<ProductDetails> allDetailList = new ArrayList<>();
		// Also invoked directly with a made-up OK result and a null list when there are no
		// subscription ids.
		final ProductDetailsResponseListener subscriptionListener = (billingResult, subscriptionProductDetails) -> {
			BillingResult result = billingResult != null ? billingResult : createBillingResult(BillingResponseCode.ERROR, "Unknown query subs error.");
			// 查询订阅产品完成
			if (result.getResponseCode() != BillingResponseCode.OK) {
				Debug.D("Fail query google play subscription sku details async.code=" + result.getResponseCode() + " message=" + result.getDebugMessage());
				notifyProductDetailsResponse(result, allDetailList, listener);
			}
			// 保存 订阅结果
			else {
				int count = subscriptionProductDetails != null ? subscriptionProductDetails.size() : -1;
				Debug.D("Succeed query google play subscription sku details async.count=" + count);
				if (count > 0 && subscriptionProductDetails != null && allDetailList != null) {
					allDetailList.addAll(subscriptionProductDetails);
				}
				{
					int askCount = inappProductIds != null ? inappProductIds.length : -1;
					Debug.D("Continue to query google play in app sku details async.count=" + askCount);
					// 如果没有 一次性产品 列表 则直接通知
					if (askCount <= 0) {
						notifyProductDetailsResponse(result, allDetailList, listener);
					}
					// 继续查询 一次性产品
					else {
						// The private single-type query below handles readiness and reconnection
						// for the in-app step itself.
						queryProductDetailsAsync(inappProductIds, BillingClient.ProductType.INAPP, (inappResult, inappProductDetails) -> {
							final int allCount = inappProductDetails != null ? inappProductDetails.size() : -1;
							Debug.D("Finish query google play in app sku details async.count=" + askCount + "/" + allCount + " " + inappResult);
							// 保存 一次性产品查询结果
							if (allCount > 0 && inappProductDetails != null && allDetailList != null) {
								allDetailList.addAll(inappProductDetails);
							}
							notifyProductDetailsResponse(inappResult, allDetailList, listener);
						});
					}
				}
			}
		};
		int askCount = subsProductIds != null ? subsProductIds.length : -1;
		Debug.D("To query google play subscription sku details async at first.count=" + askCount);
		if (askCount > 0) {
			return queryProductDetailsAsync(subsProductIds, BillingClient.ProductType.SUBS, subscriptionListener);
		} else {
			// Returns true here because the rest of the work, including any in-app failure, is
			// reported through the listener.
			subscriptionListener.onProductDetailsResponse(createBillingResult(BillingResponseCode.OK, "Not need query subs product list."), null);
			return true;
		}
	}

	/**
	 * Queries one product type. Checks run in order: a non-empty id array, an existing client, a
	 * non-empty type; each failure reports an ERROR with a null list and returns false. When the
	 * client is not ready it returns startConnection's result and retries from the callback. When
	 * ready it queries, merges successes into mProductDetails, and passes the library's own result
	 * and list on to the listener.
	 */
	private boolean queryProductDetailsAsync(String[] productIds, String productType, ProductDetailsResponseListener listener) {
		int productIdsAskCount = productIds != null ? productIds.length : -1;
		try {
			if (productIdsAskCount <= 0) {
				Debug.D(TAG, "Fail queryProductDetailsAsync google pay while product list empty.");
				notifyProductDetailsResponse(createBillingResult(BillingResponseCode.ERROR, "Product list empty"), null, listener);
				return false;
			} else {
				BillingClient billingClient = mBillingClient;
				if (billingClient == null) {
					Debug.D(TAG, "Fail queryProductDetailsAsync google pay while billingClient invalid.Not initialed?" + " length=" + productIdsAskCount + " productType=" + productType);
					notifyProductDetailsResponse(createBillingResult(BillingResponseCode.ERROR, "BillingClient invalid.Not initialed?"), null, listener);
					return false;
				} else if (productType == null || productType.length() <= 0) {
					Debug.D(TAG, "Fail queryProductDetailsAsync google pay while productType invalid." + "length=" + productIdsAskCount + " productType=" + productType);
					notifyProductDetailsResponse(createBillingResult(BillingResponseCode.ERROR, "ProductType invalid."), null, listener);
					return false;
				} else if (!billingClient.isReady()) {
					Debug.D(TAG, "To start billing client connection before queryProductDetailsAsync google pay while not ready." + "length=" + productIdsAskCount + " productType=" + productType);
					return startConnection(new OnBillingClientStateUpdate((connected, result) -> {
						Debug.D(TAG, "Finish start billing client connection before queryProductDetailsAsync google pay." + "connected=" + connected + " result=" + result + " length=" + productIdsAskCount + " productType=" + productType);
						// Both the connected flag and a fresh readiness check must hold before
						// retrying; otherwise the connection result goes to the listener with a
						// null list.
						if (connected && billingClient.isReady()) {
							Debug.D(TAG, "To queryProductDetailsAsync google pay again after start billing client connection." + " result=" + result + " length=" + productIdsAskCount + " productType=" + productType);
							// The retry goes through every check again, and its return value is
							// dropped because the caller already got startConnection's result.
							queryProductDetailsAsync(productIds, productType, listener);
						} else {
							Debug.D(TAG, "Fail queryProductDetailsAsync google pay while billing client connect failed." + "connected=" + connected + " result=" + result + " length=" + productIdsAskCount + " productType=" + productType);
							notifyProductDetailsResponse(result, null, listener);
						}
					}));
				} else {
					final List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
					for (String productId : productIds) {
						// Null and empty ids are dropped. Example: ids ["a", "", null] give a
						// product list of one, which the log below prints as "3/1".
						if (productId != null && productId.length() > 0) {
							productList.add(
									QueryProductDetailsParams.Product.newBuilder()
											.setProductId(productId)
											.setProductType(productType)
											.build());
						} else {
							Debug.D(TAG, "Skip query one item google pay product which product id invalid." + (productId != null ? productId.length() : -1));
						}
					}
					QueryProductDetailsParams queryProductDetailsParams =
							QueryProductDetailsParams.newBuilder()
									.setProductList(productList)
									.build();
					Debug.D(TAG, "Query google pay product list details async." + productType + " length=" + productIdsAskCount + "/" + productList.size());
					billingClient.queryProductDetailsAsync(
							queryProductDetailsParams,
							(billingResult, productDetailsList) -> {
								// The cache is only touched when the result is OK and a list came
								// back; failed queries leave it as it was.
								List<ProductDetails> allList = mProductDetails;
								if (billingResult != null && billingResult.getResponseCode() == BillingResponseCode.OK && productDetailsList != null) {
									if (allList == null) {
										allList = new ArrayList<>(productDetailsList.size());
										mProductDetails = allList;
									}
									// Locking on the list keeps these appends from overlapping the
									// find methods, which iterate it under the same lock.
									synchronized (allList) {
										for (ProductDetails productDetails : productDetailsList) {
											// Entries equal, by ProductDetails.equals, to one
											// already cached are skipped, so repeating a query
											// does not grow the cache.
											if (productDetails != null && !allList.contains(productDetails)) {
												allList.add(productDetails);
											}
										}
									}
								}
								Debug.D(TAG, "Finish query google pay product list details async." + productType + " length=" + productIdsAskCount + "/" + productList.size() + "/" + (allList != null ? allList.size() : -1));
								// The listener receives only this query's list, not the whole
								// cache.
								notifyProductDetailsResponse(billingResult, productDetailsList, listener);
							}
					);
					return true;
				}
			}
		} catch (Exception e) {
			// Any exception while building params or calling the client becomes an ERROR result
			// naming the exception, and false is returned.
			Debug.D(TAG, "Exception query google pay product list details async.e=" + e + " productType=" + productType);
			notifyProductDetailsResponse(createBillingResult(BillingResponseCode.ERROR, "Exception query.e=" + e), null, listener);
			return false;
		}
	}

	/**
	 * SkuDetails form of the single-type query with the same check order, reconnect-and-retry path
	 * and cache merging. Unlike the ProductDetails form, the ids are passed on exactly as given,
	 * with no filtering of null or empty entries.
	 */
	private boolean queryProductDetailsAsyncLowerThanV5(String[] productIds, String productType, SkuDetailsResponseListener listener) {
		Debug.D(TAG, "queryProductDetailsAsyncLowerThanV5");

		int productIdsAskCount = productIds != null ? productIds.length : -1;
		try {
			if (productIdsAskCount <= 0) {
				Debug.D(TAG, "Fail queryProductDetailsAsync google pay while product list empty.");
				notifyProductDetailsResponseLowerThanV5(createBillingResult(BillingResponseCode.ERROR, "Product list empty"), null, listener);
				return false;
			} else {
				BillingClient billingClient = mBillingClient;
				if (billingClient == null) {
					Debug.D(TAG, "Fail queryProductDetailsAsync google pay while billingClient invalid.Not initialed?" + " length=" + productIdsAskCount + " productType=" + productType);
					notifyProductDetailsResponseLowerThanV5(createBillingResult(BillingResponseCode.ERROR, "BillingClient invalid.Not initialed?"), null, listener);
					return false;
				} else if (productType == null || productType.length() <= 0) {
					Debug.D(TAG, "Fail queryProductDetailsAsync google pay while productType invalid." + "length=" + productIdsAskCount + " productType=" + productType);
					notifyProductDetailsResponseLowerThanV5(createBillingResult(BillingResponseCode.ERROR, "ProductType invalid."), null, listener);
					return false;
				} else if (!billingClient.isReady()) {
					Debug.D(TAG, "To start billing client connection before queryProductDetailsAsync google pay while not ready." + "length=" + productIdsAskCount + " productType=" + productType);
					return startConnection(new OnBillingClientStateUpdate((connected, result) -> {
						Debug.D(TAG, "Finish start billing client connection before queryProductDetailsAsync google pay." + "connected=" + connected + " result=" + result + " length=" + productIdsAskCount + " productType=" + productType);
						if (connected && billingClient.isReady()) {
							Debug.D(TAG, "To queryProductDetailsAsync google pay again after start billing client connection." + " result=" + result + " length=" + productIdsAskCount + " productType=" + productType);
							queryProductDetailsAsyncLowerThanV5(productIds, productType, listener);
						} else {
							Debug.D(TAG, "Fail queryProductDetailsAsync google pay while billing client connect failed." + "connected=" + connected + " result=" + result + " length=" + productIdsAskCount + " productType=" + productType);
							notifyProductDetailsResponseLowerThanV5(result, null, listener);
						}
					}));
				} else {
					Debug.D(TAG, "start v5 below query sku details");
					// Copies every id, including empty ones, into a modifiable list for the SKU
					// params builder.
					final List<String> skuList = new ArrayList<>(Arrays.asList(productIds));
					SkuDetailsParams skuParams =
							SkuDetailsParams.newBuilder().setSkusList(skuList).setType(productType).build();
					billingClient.querySkuDetailsAsync(skuParams, (billingResult, skuDetailsList) -> {
						List<SkuDetails> allSkuList = mSkuDetails;
						// As in the newer form, only an OK result with a list adds to mSkuDetails,
						// skipping entries that are already present.
						if (billingResult != null && billingResult.getResponseCode() == BillingResponseCode.OK && skuDetailsList != null) {
							if (allSkuList == null) {
								allSkuList = new ArrayList<>(skuDetailsList.size());
								mSkuDetails = allSkuList;
							}
							synchronized (allSkuList) {
								for (SkuDetails detail : skuDetailsList) {
									if (detail != null && !allSkuList.contains(detail)) {
										allSkuList.add(detail);
									}
								}
							}
						}
						Debug.D(TAG, "Finish query google pay product list details async." + productType + " length=" + productIdsAskCount + "/" + skuList.size() + "/" + (allSkuList != null ? allSkuList.size() : -1));
						notifyProductDetailsResponseLowerThanV5(billingResult, skuDetailsList, listener);
					});
					return true;
				}
			}
		} catch (Exception e) {
			Debug.D(TAG, "Exception query google pay product list details async.e=" + e + " productType=" + productType);
			notifyProductDetailsResponseLowerThanV5(createBillingResult(BillingResponseCode.ERROR, "Exception query.e=" + e), null, listener);
			return false;
		}
	}

	/**
	 * Searches mSkuDetails for the first entry whose sku equals productId; a null or empty
	 * productType matches any type. Example: with cache [(x, subs), (x, inapp)], find("x",
	 * "inapp") returns the second entry and find("x", null) the first. Returns null for an empty
	 * id, a cache never filled by a successful query, or no match.
	 */
	public final SkuDetails findProductDetailsLowerThanV5(String productId, String productType) {
		Debug.D(TAG, "findProductDetailsLowerThanV5");

		if (productId == null || productId.length() <= 0) {
			Debug.D(TAG, "Fail find google pay product id details while product id invalid." + productId);
			return null;
		} else {
			List<SkuDetails> allSkuList = mSkuDetails;
			if (allSkuList == null) {
				Debug.D(TAG, "Fail find google pay product id details while product details list empty?NOT query product list?." + productId);
				return null;
			} else {
				Debug.D(TAG, "Find google pay product id details.productId=" + productId + " productType=" + productType + " size=" + (allSkuList != null ? allSkuList.size() : -1));
				// Held for the whole scan so a query callback cannot append to the list while it
				// is iterated.
				synchronized (allSkuList) {
					for (SkuDetails detail : allSkuList) {
						String childProductId = detail != null ? detail.getSku() : null;
						String childProductType = detail != null ? detail.getType() : null;
						Debug.D(TAG, " childProductId =" + childProductId + " productId=" + productId + " childProductType=" + childProductType + " productType=" + productType);
						if (childProductId != null && childProductId.equals(productId)) {
							// An empty requested type returns the first id match; otherwise the
							// type must match too, and the search goes on past entries of another
							// type.
							if (productType == null || productType.length() <= 0) {
								return detail;
							} else if (childProductType != null && childProductType.equals(productType)) {
								return detail;
							}
						}
					}
				}

				return null;
			}
		}
	}

	/**
	 * ProductDetails form of the lookup over mProductDetails, with the same matching rules, order
	 * and null returns as findProductDetailsLowerThanV5.
	 */
	public final ProductDetails findProductDetails(String productId, String productType) {
		if (productId == null || productId.length() <= 0) {
			Debug.D(TAG, "Fail find google pay product id details while product id invalid." + productId);
			return null;
		} else {
			List<ProductDetails> allList = mProductDetails;
			if (allList == null) {
				Debug.D(TAG, "Fail find google pay product id details while product details list empty?NOT query product list?." + productId);
				return null;
			} else {
				Debug.D(TAG, "Find google pay product id details.productId=" + productId + " productType=" + productType + " size=" + (allList != null ? allList.size() : -1));
				synchronized (allList) {
					for (ProductDetails detail : allList) {
						String childProductId = detail != null ? detail.getProductId() : null;
						String childProductType = detail != null ? detail.getProductType() : null;
						Debug.D(TAG, " childProductId =" + childProductId + " productId=" + productId + " childProductType=" + childProductType + " productType=" + productType);
						if (childProductId != null && childProductId.equals(productId)) {
							if (productType == null || productType.length() <= 0) {
								return detail;
							} else if (childProductType != null && childProductType.equals(productType)) {
								return detail;
							}
						}
					}
				}
				return null;
			}
		}
	}

	/**
	 * True only when a client exists and reports the PRODUCT_DETAILS feature with an OK code; a
	 * missing client, an exception or any other code gives false.
	 */
	public boolean isProductListFeatureSupported() {
		BillingResult billingResult = isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
		return billingResult != null && billingResult.getResponseCode() == BillingResponseCode.OK;
	}

	/**
	 * Never throws: a missing client or an exception becomes a made-up ERROR result, otherwise the
	 * client's own answer is returned.
	 */
	public BillingResult isFeatureSupported(@BillingClient.FeatureType String feature) {
		try {
			BillingClient billingClient = mBillingClient;
			if (billingClient == null) {
				Debug.D(TAG, "Fail check google pay isFeatureSupported while billingClient invalid.Not initialed?");
				return createBillingResult(BillingResponseCode.ERROR, "BillingClient invalid.Not initialed?");
			} else {
				return billingClient.isFeatureSupported(feature);
			}
		} catch (Exception e) {
			Debug.D(TAG, "Exception check google pay isFeatureSupported. e=" + e);
			return createBillingResult(BillingResponseCode.ERROR, "Exception check google pay isFeatureSupported.e=" + e);
		}
	}

	/**
	 * Connects the client and wraps the caller's listener so the setup hook runs first. Without a
	 * client, the listener gets an ERROR result synchronously and false is returned. True only
	 * means the connection attempt began; its result comes later through the listener.
	 */
	public boolean startConnection(BillingClientStateListener listener) {
		try {
			BillingClient billingClient = mBillingClient;
			if (billingClient == null) {
				Debug.D(TAG, "Fail start connection google pay while billingClient invalid.Not initialed?");
				if (listener != null) {
					// This failure is reported on the calling thread, before startConnection
					// returns.
					listener.onBillingSetupFinished(createBillingResult(BillingResponseCode.ERROR, "BillingClient invalid.Not initialed?"));
				}
				return false;
			} else {
				Debug.D(TAG, "Start connection google pay." + listener);
				billingClient.startConnection(
						new BillingClientStateListener() {
							@Override
							public void onBillingServiceDisconnected() {
								Debug.D(TAG, "Billing service disconnected." + listener);
								if (listener != null) {
									// Disconnects go straight to the caller's listener; the setup
									// hook is not called for them.
									listener.onBillingServiceDisconnected();
								}
							}

							@Override
							public void onBillingSetupFinished(BillingResult billingResult) {
								Debug.D(TAG, "Billing service setup finished." + (billingResult != null ? billingResult.getResponseCode() : -1) + " message=" + (billingResult != null ? billingResult.getDebugMessage() : ""));
								// The hook runs before the caller's listener, so a subclass sees
								// the setup result first.
								onGoogleBillingSetupFinished(billingResult);
								if (listener != null) {
									listener.onBillingSetupFinished(billingResult);
								}
							}
						}
				);
				return true;
			}
		} catch (Exception e) {
			Debug.D(TAG, "Exception start connection google pay.e=" + e);
			if (listener != null) {
				listener.onBillingSetupFinished(createBillingResult(BillingResponseCode.ERROR, "Exception.e=" + e));
			}
			return false;
		}
	}

	/**
	 * Consumes a purchase by token. Without a client it reports an ERROR with a null token and
	 * returns false; when not ready it connects and calls itself again once the client reports
	 * ready, returning startConnection's result. When ready the caller's listener is handed to the
	 * client directly, so the client's response reaches it unchanged.
	 */
	public boolean consumeAsync(String token, ConsumeResponseListener listener) {
		try {
			BillingClient billingClient = mBillingClient;
			if (billingClient == null) {
				Debug.D(TAG, "Fail consume async google pay while billingClient invalid.Not initialed?");
				notifyConsumeResponseListener(createBillingResult(BillingResponseCode.ERROR, "BillingClient invalid.Not initialed?"), null, listener);
				return false;
			} else if (!billingClient.isReady()) {
				Debug.D(TAG, "To connect billing client before consume async google pay.");
				return startConnection(new OnBillingClientStateUpdate((connected, result) -> {
					Debug.D(TAG, "Finish connect billing client before consume async google pay.");
					if (connected && billingClient.isReady()) {
						Debug.D(TAG, "To consume async google pay AGAIN after start billing client connection.");
						consumeAsync(token, listener);
					} else {
						Debug.D(TAG, "Fail consume async google pay while billing client connect failed.");
						// A failed connection is reported with the connection's own result and a
						// null purchase token.
						notifyConsumeResponseListener(result, null, listener);
					}
				}));
			} else {
				ConsumeParams consumeParams = ConsumeParams.newBuilder()
						.setPurchaseToken(token)
						.build();
				Debug.D(TAG, "Consume async google pay.");
				billingClient.consumeAsync(consumeParams, listener);
				return true;
			}
		} catch (Exception e) {
			Debug.D(TAG, "Exception consumeAsync google pay.e=" + e);
			notifyConsumeResponseListener(createBillingResult(BillingResponseCode.ERROR, "Exception consumeAsync.e=" + e), null, listener);
			return false;
		}
	}

	/**
	 * Acknowledges a purchase by token, following the same missing-client, reconnect-and-retry and
	 * direct-listener pattern as consumeAsync.
	 */
	public boolean acknowledgePurchase(String token, AcknowledgePurchaseResponseListener listener) {
		try {
			BillingClient billingClient = mBillingClient;
			if (billingClient == null) {
				Debug.D(TAG, "Fail acknowledge purchase google pay while billingClient invalid.Not initialed?");
				notifyAcknowledgePurchaseResponseListener(createBillingResult(BillingResponseCode.ERROR, "BillingClient invalid.Not initialed?"), listener);
				return false;
			} else if (!billingClient.isReady()) {
				Debug.D(TAG, "To connect billing client before acknowledge acknowledge google pay.");
				return startConnection(new OnBillingClientStateUpdate((connected, result) -> {
					Debug.D(TAG, "Finish connect billing client before acknowledge acknowledge google pay.");
					if (connected && billingClient.isReady()) {
						Debug.D(TAG, "To acknowledge acknowledge google pay AGAIN after start billing client connection.");
						acknowledgePurchase(token, listener);
					} else {
						Debug.D(TAG, "Fail acknowledge acknowledge google pay while billing client connect failed.");
						notifyAcknowledgePurchaseResponseListener(result, listener);
					}
				}));
			} else {
				AcknowledgePurchaseParams acknowledgePurchaseParams =
						AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(token)
								.build();
				Debug.D(TAG, "Acknowledge purchase google pay.");
				billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
				return true;
			}
		} catch (Exception e) {
			Debug.D(TAG, "Exception acknowledgePurchase google pay.e=" + e);
			notifyAcknowledgePurchaseResponseListener(createBillingResult(BillingResponseCode.ERROR, "Exception acknowledgePurchase.e=" + e), listener);
			return false;
		}
	}

	/**
	 * Clears mBillingClient only when endConnection returned true; with no client or an exception
	 * the field stays as it was and false is returned. The cached detail lists are kept.
	 */
	public boolean deInitial() {
		if (endConnection()) {
			Debug.D("Succeed deInitial google pay billingClient.");
			mBillingClient = null;
			return true;
		} else {
			Debug.D("Failed deInitial google pay billingClient.");
			return false;
		}
	}

	/**
	 * Ends the current connection but leaves mBillingClient set, so a later startConnection can
	 * reuse the same client; deInitial is the call that also drops it.
	 */
	public boolean endConnection() {
		try {
			BillingClient billingClient = mBillingClient;
			if (billingClient == null) {
				Debug.D(TAG, "Fail end connection google pay while billingClient invalid.Not initialed?");
				return false;
			} else {
				Debug.D(TAG, "End connection google pay.");
				billingClient.endConnection();
				return true;
			}
		} catch (Exception e) {
			Debug.D(TAG, "Exception End connection google pay.e=" + e);
			return false;
		}
	}

	/**
	 * True only when a client exists and reports ready; no connection is attempted.
	 */
	public final boolean isBillingClientReady() {
		BillingClient billingClient = mBillingClient;
		return billingClient != null && billingClient.isReady();
	}

	/**
	 * Queries in-app purchases, then subscriptions, and reports one concatenated list. Example:
	 * in-app returns [p1], subs returns [p2, p3], so the listener gets [p1, p2, p3] with the
	 * subscription step's result code. The subs query runs even if the in-app step failed, and the
	 * return value only reflects whether the in-app step started.
	 */
	public boolean queryAllTypesPurchasesAsync(final PurchasesResponseListener listener) {
		return queryPurchasesAsync(BillingClient.ProductType.INAPP, (billingResult, purchases) -> {
			final List<Purchase> allPurchases = new ArrayList<>();
			if (purchases != null) {
				allPurchases.addAll(purchases);
			}
			// Each step also goes through queryPurchasesAsync's callback, so the
			// onPurchasesUpdated hook runs once per type before this combined notification.
			queryPurchasesAsync(BillingClient.ProductType.SUBS, (subsResult, subsPurchases) -> {
				if (subsPurchases != null) {
					allPurchases.addAll(subsPurchases);
				}
				Debug.D(TAG, "Finish query all types purchase async:" + (allPurchases != null ? allPurchases.size() : -1));
				notifyPurchasesResponse(subsResult, allPurchases, listener);
			});
		});
	}

	/**
	 * Queries owned purchases of one product type. An empty type or missing client reports an
	 * ERROR with a null list and returns false; when not ready it connects and retries, returning
	 * startConnection's result; exceptions become an ERROR result naming the exception.
	 */
	public boolean queryPurchasesAsync(@BillingClient.ProductType String productType, final PurchasesResponseListener listener) {
		try {
			if (productType == null || productType.length() <= 0) {
				Debug.D(TAG, "Fail query google pay purchases async while productType invalid." + productType);
				notifyPurchasesResponse(createBillingResult(BillingResponseCode.ERROR, "ProductType invalid." + productType), null, listener);
				return false;
			} else {
				BillingClient billingClient = mBillingClient;
				if (billingClient == null) {
					Debug.D(TAG, "Fail query google pay purchases async while billingClient invalid.Not initialed? " + productType);
					notifyPurchasesResponse(createBillingResult(BillingResponseCode.ERROR, "BillingClient invalid.Not initialed? " + productType), null, listener);
					return false;
				} else if (!billingClient.isReady()) {
					Debug.D(TAG, "To connect billing client before query google pay purchases async." + productType);
					// The query is retried only once the client reports ready, otherwise the
					// connection result goes to the listener with a null list.
					return startConnection(new OnBillingClientStateUpdate((connected, result) -> {
						if (connected && billingClient.isReady()) {
							queryPurchasesAsync(productType, listener);
						} else {
							Debug.D(TAG, "Fail query google pay purchases async while billing client connect failed." + productType);
							notifyPurchasesResponse(result, null, listener);
						}
					}));
				} else {
					QueryPurchasesParams params = null;
					QueryPurchasesParams.Builder builder = QueryPurchasesParams.newBuilder();
					if (builder != null) {
						builder.setProductType(productType);
						params = builder.build();
					}
					// params stays null only when newBuilder returned null, and that case is
					// reported as an ERROR instead of being sent to the client.
					if (params == null) {
						Debug.D(TAG, "Fail query google pay purchases async while query params invalid. " + productType + " " + builder);
						notifyPurchasesResponse(createBillingResult(BillingResponseCode.ERROR, "Query params invalid. " + productType), null, listener);
						return false;
					} else {
						Debug.D(TAG, "Query google pay purchases async." + "productType=" + productType);
						billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
							Debug.D(TAG, "Finish query google pay purchases async." + "productType=" + productType + " " + (purchases != null ? purchases.size() : -1));
							// Query results also pass through the onPurchasesUpdated hook, so a
							// subclass sees owned purchases the same way as new purchase updates.
							onPurchasesUpdated(billingResult, purchases);
							notifyPurchasesResponse(billingResult, purchases, listener);
						});
						return true;
					}
				}
			}
		} catch (Exception e) {
			Debug.D(TAG, "Exception query google pay purchases async.e=" + e + " " + productType);
			notifyPurchasesResponse(createBillingResult(BillingResponseCode.ERROR, "Exception query google pay purchases async.e=" + e + " " + productType), null, listener);
			return false;
		}
	}

	/**
	 * Returns the first purchase whose account identifiers carry a profile id equal to the given
	 * id. A null list gives a count of -1, so the loop does not run; a null id or no match also
	 * returns null. Entries without account identifiers are skipped.
	 */
	protected final Purchase findPurchaseByTgsOrderId(String tgsExternalOrderId, List<Purchase> purchases) {
		int count = purchases != null ? purchases.size() : -1;
		for (int i = 0; i < count; i++) {
			Purchase eachPurchase = purchases.get(i);
			if (eachPurchase != null) {
				AccountIdentifiers accountIdentifiers = eachPurchase.getAccountIdentifiers();
				if (accountIdentifiers != null) {
					// the tgs order id travels as the obfuscated profile id
					String purchaseTgsExternalOrderId = accountIdentifiers.getObfuscatedProfileId();
					if (purchaseTgsExternalOrderId != null && tgsExternalOrderId != null && purchaseTgsExternalOrderId.equals(tgsExternalOrderId)) {
						return eachPurchase;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Builds the made-up BillingResult used by every failure path in this class, so listeners
	 * always receive a result with a code and a message.
	 */
	protected final BillingResult createBillingResult(int responseCode, String message) {
		BillingResult.Builder builder = BillingResult.newBuilder();
		return builder.setResponseCode(responseCode).setDebugMessage(message).build();
	}

	/**
	 * Forwards to the caller's listener if one exists and returns whether it did; the other notify
	 * helpers below follow the same null-skipping pattern.
	 */
	private final boolean notifyPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases, PurchasesUpdatedListener listener) {
		if (listener != null) {
			listener.onPurchasesUpdated(billingResult, purchases);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Callers pass null for the list on failure, so listeners must accept a null purchase list.
	 */
	private final boolean notifyPurchasesResponse(BillingResult billingResult, List<Purchase> purchases, PurchasesResponseListener listener) {
		if (listener != null) {
			listener.onQueryPurchasesResponse(billingResult, purchases);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Receives either the library's list, a null list on failure, or the merged list from the
	 * combined lookup.
	 */
	private final boolean notifyProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList, ProductDetailsResponseListener listener) {
		if (listener != null) {
			listener.onProductDetailsResponse(billingResult, productDetailsList);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * SkuDetails counterpart, used by every LowerThanV5 path, including their failure reports with
	 * a null list.
	 */
	private final boolean notifyProductDetailsResponseLowerThanV5(BillingResult billingResult, List<SkuDetails> productDetailsList, SkuDetailsResponseListener listener) {
		if (listener != null) {
			listener.onSkuDetailsResponse(billingResult, productDetailsList);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Used both for made-up failures and for connection results when a reconnect before
	 * acknowledging does not succeed.
	 */
	private final boolean notifyAcknowledgePurchaseResponseListener(BillingResult billingResult, AcknowledgePurchaseResponseListener listener) {
		if (listener != null) {
			listener.onAcknowledgePurchaseResponse(billingResult);
			return true;
		}
		return false;
	}

	/**
	 * Every caller in this class passes a null token, since these calls only report failures
	 * before the client is reached.
	 */
	private final boolean notifyConsumeResponseListener(BillingResult billingResult, String purchaseToken, ConsumeResponseListener listener) {
		if (listener != null) {
			listener.onConsumeResponse(billingResult, purchaseToken);
			return true;
		}
		return false;
	}
}
