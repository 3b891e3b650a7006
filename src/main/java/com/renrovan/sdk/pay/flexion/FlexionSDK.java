/*
 * Wraps the Flexion billing service as static calls for in-app items and reports outcomes to one
 * FlexionListener on the stored Activity's UI thread. initialize creates the service and, once
 * billing is confirmed, starts a timer that re-queries purchases. getProductList fills the shared
 * item cache, which buyItem searches before launching the purchase flow. All state is static and
 * shared: activity, listener, service, init flag, cache and timer. Purchases found by the timer go
 * through the same buy callback as direct purchases, so the listener can see one purchase several
 * times.
 */
package com.renrovan.sdk.pay.flexion;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.flexionmobile.sdk.Flexion;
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
import com.renrovan.sdk.debug.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 根据需求依次调用相关接口, 原则上为: initialize → getProductList → buyItem → consumePurchase. <br/>
 * <b>必须先初始化, 然后拉取商品, 确保 mSkuDetailsList 有值能购买到,如果购买时使用空列表可能无法购买. </b>
 */
public class FlexionSDK {
    /**
     * Milliseconds between purchase queries: after an immediate first run, the timer queries every
     * 30000 ms, that is every 30 seconds.
     */
    private static final int PERIOD = 30000;
    private static final String TAG = "TGS.FlexionSDK";

    /**
     * Result codes passed as the first argument of the listener callbacks; 0 means success and the
     * others name the kind of failure.
     */
    public static final int IAS_ERROR_NO_ERROR = 0;
    public static final int IAS_ERROR_PAYMENT_IS_PAYING = 1;
    public static final int IAS_ERROR_PAYMENT_IS_CANCEL = 2;
    public static final int IAS_ERROR_UNKNOWN_ERROR = -1;
    public static final int IAS_ERROR_JSON_ERROR = 6;
    public static final int IAS_ERROR_CANCEL_ORDER_FAILURE = 7;
    public static final int IAS_ERROR_CREATE_ORDER_FAILURE = 8;

    /**
     * Product and channel codes reported to the listener; buyItem uses 10 when the requested id is
     * not in the cached item list.
     */
    public static final int PAY_CP_PRODUCT_NOT_EXIST = 10;
    public static final int PAY_CP_CHANNEL_NOT_EXIST = 11;


    private static Activity mActivity;
    private static FlexionListener flexionListener;
    private static FlexionBillingServiceAsync billingService;
    /**
     * Set only in the billing-supported success callback; once true, later initialize calls skip
     * creating a new service.
     */
    private static boolean isInit = false;
    /**
     * Filled by getProductList and searched by buyItem; it is final and only appended to, so
     * repeated product queries add the same items again.
     */
    private static final List<Item> mSkuDetailsList = new ArrayList<Item>();
    /**
     * Replaced on each start; stopQueryPurchaseTimer cancels the previous one first, so only one
     * timer from this class is running.
     */
    private static Timer queryPurchaseTimer;

    public static void initialize(final Activity activity, final FlexionListener listener) {
        Debug.D(TAG, "initialize");

        // A null argument keeps the previously stored listener or activity, so a later call can
        // pass null to reuse them.
        if (listener != null) {
            flexionListener = listener;
        }
        if (activity != null) {
            mActivity = activity;
        }

        // 已经初始化过，直接调用回调，并启动定时器查询Purchase，看是否有未消耗的商品
        if (isInit) {
            initCallback(IAS_ERROR_NO_ERROR, "Native Already Initialized! Start QueryPurchase!", "");
            startQueryPurchaseTimer();
            return;
        }

        // The service is stored before support is confirmed, so getProductList, buyItem and
        // queryPurchase can use it even if the support check then fails.
        FlexionBillingServiceAsync flexionBillingServiceAsync = Flexion.createBillingService(activity.getApplicationContext());
        billingService = flexionBillingServiceAsync;
        flexionBillingServiceAsync.isBillingSupported(ItemType.IN_APP, new OnQueryBillingSupportedCallback() {
            @Override
            public void onSuccess(ItemType itemType) {
                // Only a confirmed billing support counts as initialized; after a failure the next
                // initialize tries again.
                isInit = true;
                initCallback(IAS_ERROR_NO_ERROR, "billing is supported", "");
                startQueryPurchaseTimer();
            }

            @Override
            public void onError(BillingError billingError) {
                // BILLING_UNAVAILABLE gets a fixed message; any other response type is reported
                // with its type and description. Both cases use code -1.
                BillingError.ResponseType resType = billingError.getResponseType();
                if (resType == BillingError.ResponseType.BILLING_UNAVAILABLE) {
                    initCallback(IAS_ERROR_UNKNOWN_ERROR, "purchasing is not supported", "");
                } else {
                    initCallback(IAS_ERROR_UNKNOWN_ERROR, "responseType: " + resType + ",desc: " + billingError.getDescription(), "");
                }
            }
        });
    }

    /**
     * Asks the service for details of the given ids and adds each returned non-null item to the
     * shared cache before reporting success. Null or empty input reports -1 with a null list at
     * once. With no billing service yet, nothing is reported at all.
     */
    public static void getProductList(ArrayList<String> productIds) {
        Debug.D(TAG, "getProductList");

        if (productIds == null || productIds.size() == 0) {
            getProductListCallback(IAS_ERROR_UNKNOWN_ERROR, "", null);
            return;
        }
        FlexionBillingServiceAsync instance = billingService;
        if (instance == null) {
            return;
        }
        instance.getItemDetails(ItemType.IN_APP, productIds, new OnQueryItemDetailsFinishedCallback() {
            /**
             * @param inAppItemType 商品类型
             * @param result 在给定参数中找到的{@link Item 商品}, {@link Map#keySet key}是item id, {@link Map#values value}则是{@link Item item}
             */
            @Override
            public void onSuccess(ItemType inAppItemType, Map<String, Item> result) {
                Debug.D(TAG, "getItemDetails map.size: " + result.size());
                //遍历map
                for (String itemId : result.keySet()) {
                    Debug.D(TAG, "itemId: " + itemId);
                    Item item = result.get(itemId);
                    //获取商品信息
                    if (item != null) {
                        Debug.D(TAG, "item != null");
                        if (mSkuDetailsList != null) {
                            mSkuDetailsList.add(item);
                        }
                        // These values are read only for logging.
                        final String title = item.getTitle();
                        final String description = item.getDescription();
                        final String price = item.getPrice();
                        final Long amountMicros = item.getPriceAmountMicros();
                        final String currCode = item.getPriceCurrencyCode();
                        Debug.D(TAG, title + "," + description + "," + price + "," + amountMicros + "," + currCode);

                    } else {
                        Debug.D(TAG, "item == null");
                    }
                }
                // The callback receives the shared cache itself, including items from earlier
                // queries, not just this result.
                getProductListCallback(IAS_ERROR_NO_ERROR, "Get Product List Success", mSkuDetailsList);

            }

            @Override
            public void onError(BillingError billingError) {
                getProductListCallback(
                        IAS_ERROR_UNKNOWN_ERROR,
                        "responseType: " + billingError.getResponseType() + ",desc: " + billingError.getDescription(),
                        null);
            }
        });
    }

    /**
     * Requires getProductList to have filled the cache first. An empty cache or an unknown id
     * reports code 10 with a null purchase. With no billing service, it returns without any
     * callback.
     */
    public static void buyItem(String productId, String platformOrderId) {
        Debug.D(TAG, "buyItem");
        if (mSkuDetailsList == null || mSkuDetailsList.size() == 0) {
            buyItemCallback(PAY_CP_PRODUCT_NOT_EXIST, "mSkuDetailsList is empty!", null);
            return;
        }
        FlexionBillingServiceAsync instance = billingService;
        if (instance == null) {
            return;
        }
        Debug.D(TAG, "buyItem ProductId: " + productId);
        Item currentItem = null;
        // There is no break, so if an id appears twice the last match is kept. The match is used
        // only to check that the id exists, because the flow is launched with productId itself.
        for (Item item : mSkuDetailsList) {
            String currentProductId = item.getId();
            Debug.D(TAG, "currentProductId: " + currentProductId);

            if (currentProductId.equals(productId)) {
                currentItem = item;
            }
        }

        if (currentItem == null) {
            buyItemCallback(PAY_CP_PRODUCT_NOT_EXIST, "productId: " + productId + " not exist!", null);
            return;
        }

        // 启动支付流
        instance.launchPurchaseFlow(mActivity, productId, ItemType.IN_APP, platformOrderId, new OnPurchaseFinishedCallback() {
            /**
             * @param purchase 支付成功
             */
            @Override
            public void onSuccess(Purchase purchase) {
                // A success whose state is not PURCHASED is still reported, but with code -1 and
                // the purchase attached.
                if (purchase.getState() == PurchaseState.PURCHASED) {
                    buyItemCallback(IAS_ERROR_NO_ERROR, "Flexion buyItem success", purchase);
                } else {
                    Debug.D(TAG, "onUserCanceled: 支付回调, 支付失败");
                    buyItemCallback(IAS_ERROR_UNKNOWN_ERROR, "Flexion purchase's state is not purchased", purchase);
                }
            }

            /**
             * @param purchase 支付中
             */
            @Override
            public void onPending(Purchase purchase) {
                // Pending is reported as -1 with no purchase. If the service later lists it as
                // PURCHASED, queryPurchase would report it with code 0.
                Debug.D(TAG, "onPending: 支付回调, 支付进行中...");
                buyItemCallback(IAS_ERROR_UNKNOWN_ERROR, "Flexion launchPurchaseFlow pending", null);
            }

            @Override
            public void onUserCanceled() {
                Debug.D(TAG, "onUserCanceled: 支付回调, 用户取消");
                // Cancel and error send an EmptyPurchase so the listener still gets the platform
                // order id through getOrderId, while every other field is null.
                buyItemCallback(IAS_ERROR_PAYMENT_IS_CANCEL, "Flexion launchPurchaseFlow cancel", new EmptyPurchase(platformOrderId));
            }

            @Override
            public void onError(BillingError e) {
                Debug.D(TAG, "onError: 支付回调, 支付失败: " + e.getDescription());
                buyItemCallback(IAS_ERROR_UNKNOWN_ERROR, e.getDescription(), new EmptyPurchase(platformOrderId));
            }
        });
    }

    /**
     * The outcome is only logged and never reaches the listener. With no billing service, nothing
     * happens.
     */
    public static void consumePurchase(String purchaseToken) {
        Debug.D(TAG, "consumePurchase");
        if (billingService == null) {
            return;
        }
        billingService.consumePurchase(purchaseToken, new OnConsumeFinishedCallback() {
            @Override
            public void onSuccess() {
                Debug.D(TAG, "consumePurchase onSuccess");
            }

            @Override
            public void onError(BillingError billingError) {
                Debug.D(TAG, "consumePurchase onError, responseType: " + billingError.getResponseType() + ",desc: " + billingError.getDescription());
            }
        });
    }

    /**
     * Any exception while creating or scheduling the timer is logged and swallowed, so initialize
     * still completes.
     */
    private static void startQueryPurchaseTimer() {
        try {
            Debug.D(TAG, "startQueryPurchaseTimer");
            if (billingService == null) {
                return;
            }

            // Cancelling first stops a second initialize from leaving two timers querying in
            // parallel.
            stopQueryPurchaseTimer();

            queryPurchaseTimer = new Timer();
            TimerTask task = new TimerTask()
            {
                public void run()
                {
                    // 查询未消耗商品, 把已支付的商品信息传递给CP
                    Debug.D(TAG, "queryPurchase in timer task.");
                    queryPurchase();
                }
            };

            // Delay 0 runs the first query at once on the Timer's own thread; later runs follow
            // every PERIOD ms.
            queryPurchaseTimer.schedule(task, 0, PERIOD);

        } catch (Exception e) {
            Debug.D(TAG, "startQueryPurchaseTimer...e: " + e.getMessage());
        }
    }

    /**
     * Returns true as soon as the query is sent, not when it succeeds; results arrive
     * asynchronously. Each PURCHASED entry goes to the buy callback with code 0, so an unconsumed
     * purchase is reported again on every timer run that lists it.
     */
    public static boolean queryPurchase() {
        FlexionBillingServiceAsync flexionBillingServiceAsync = billingService;
        if (flexionBillingServiceAsync == null) {
            Debug.D(TAG, "Fail query flexion purchase while billing service null. ");
            return false;
        }
        flexionBillingServiceAsync.getPurchases(ItemType.IN_APP, Collections.emptyList(), new OnQueryGetPurchasesFinishedCallback() {
            @Override
            public void onSuccess(ItemType itemType, Map<String, Purchase> result) {
                Debug.D(TAG, "OnQueryGetPurchasesFinishedCallback...onSuccess, map.size: " + result.size());
                for (Map.Entry<String, Purchase> entry : result.entrySet()) {
                    Purchase purchase = entry.getValue();
                    if (purchase.getState() == PurchaseState.PURCHASED) {
                        buyItemCallback(IAS_ERROR_NO_ERROR, "Flexion queryUnConsumeItem success", purchase);
                    }
                }
            }

            @Override
            public void onError(BillingError billingError) {
                Debug.D(TAG, "OnQueryGetPurchasesFinishedCallback...onError, code:" + billingError.getResponseType() + ",desc: " + billingError.getDescription());
            }
        });
        return true;
    }

    private static void stopQueryPurchaseTimer() {
        Debug.D(TAG, "stopQueryPurchaseTimer");

        if (queryPurchaseTimer != null) {
            // Timer.cancel stops future runs; a query already executing still finishes.
            queryPurchaseTimer.cancel();
            queryPurchaseTimer = null;
        }
    }

    /**
     * The three callback helpers share one pattern. They log, then drop the event silently if the
     * listener or activity is missing, and otherwise post to the UI thread, because calls may come
     * from the Timer thread or billing callbacks.
     */
    private static void initCallback(final int code, final String message, final String data) {
        Debug.D(TAG, "code: " + code + ",message: " + message);
        if (flexionListener == null) {
            Debug.D(TAG, "Null FlexionListener");
            return;
        }
        // Copying the field into a local keeps the null check and the post on the same Activity
        // even if initialize replaces it meanwhile.
        final Activity context = mActivity;
        if (context == null) {
            Debug.D(TAG, "Null Activity");
            return;
        }
        // flexionListener is read inside the lambda when it runs, so a listener set after posting
        // receives the event.
        context.runOnUiThread(() ->
                flexionListener.onInitCallBack(code, message, data)
        );
    }

    private static void getProductListCallback(
            final int code,
            final String message,
            final List<Item> skuDetailsList) {

        Debug.D(TAG, "code: " + code + ",message: " + message);
        if (flexionListener == null) {
            Debug.D(TAG, "Null FlexionListener");
            return;
        }
        final Activity context = mActivity;
        if (context == null) {
            Debug.D(TAG, "Null Activity");
            return;
        }
        context.runOnUiThread(() ->
                flexionListener.onGetProductListCallBack(code, message, skuDetailsList)
        );
    }

    private static void buyItemCallback(final int code, final String message, final Purchase purchase) {
        Debug.D(TAG, "code: " + code + ",message: " + message);
        if (flexionListener == null) {
            Debug.D(TAG, "Null FlexionListener");
            return;
        }
        final Activity context = mActivity;
        if (context == null) {
            Debug.D(TAG, "Null Activity");
            return;
        }
        context.runOnUiThread(() ->
                flexionListener.onBuyItemCallBack(code, message, purchase)
        );
    }

    /**
     * Reads the CHANNEL string from the application's manifest meta-data. A null activity, a
     * missing package or no meta-data bundle all end as null. The last case throws inside the try
     * and is caught.
     */
    public static String getPaymentChannel(Activity activity) {
        try {
            if (activity == null) {
                Debug.D(TAG, "Fail get flexion pay payment channel while activity null.");
                return null;
            }

            PackageManager packageManager = activity.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            String metadata_name = "CHANNEL";
            String channel = info.metaData.getString(metadata_name);
            return channel;
        } catch (Exception e) {
            Debug.D(TAG, "Exception get flexion pay payment channel. e=" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Minimal Purchase that carries only the order id for cancel and error callbacks. Listeners
     * get null from every other getter, including getState.
     */
    private static class EmptyPurchase implements Purchase {
        private final String mOrderId;

        public EmptyPurchase(String orderId) {
            mOrderId = orderId;
        }

        @Override
        public String getOrderId() {
            return mOrderId;
        }

        // 以下get方法都没用
        @Override
        public String getDeveloperPayload() {
            return null;
        }

        @Override
        public String getItemId() {
            return null;
        }

        @Override
        public ItemType getItemType() {
            return null;
        }

        @Override
        public Date getPurchaseTime() {
            return null;
        }

        @Override
        public String getSignature() {
            return null;
        }

        @Override
        public PurchaseState getState() {
            return null;
        }

        @Override
        public String getToken() {
            return null;
        }

        @Override
        public String toJson() {
            return null;
        }
    }
}
