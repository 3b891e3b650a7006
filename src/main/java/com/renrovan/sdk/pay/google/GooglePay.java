/*
 * Wraps one Play Billing client, created by initial and kept in mBillingClient, behind methods
 * that return true once a request has been handed to it. The expected order is initial,
 * startConnection, queryProductDetailsAsync, launchBillingFlow, and then acknowledgePurchase or
 * consumeAsync, with endConnection at the end. Every other public method first checks that the
 * client exists. A missing client, invalid input or a thrown exception gives false, and where a
 * listener is present it is called at once with an ERROR result from createBillingResult. Callers
 * can therefore handle local failures and library failures in the same listener.
 */
package com.renrovan.sdk.pay.google;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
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
import com.renrovan.sdk.debug.Debug;

import java.util.ArrayList;
import java.util.List;

public class GooglePay {

    /**
     * Log tag passed to Debug.D with every message logged here.
     */
    public static final String TAG = "googlepay";

    /**
     * Stays null until initial succeeds, and each later call checks it. A later successful initial
     * replaces it, and endConnection leaves it set.
     */
    private BillingClient mBillingClient;

    /*****************************************************************
    **初始化
     */
    public boolean initial(Activity act, PurchasesUpdatedListener listener) {
        // Becomes true only after build returns, so any failure path returns false.
        boolean result = false;

        // A null activity returns false before any client is built, and the purchases listener is
        // never called.
        if (act == null) {
            Debug.D(TAG, "Fail initial google pay while context invalid.");
            return result;
        }

        // If building throws, the field keeps whatever value it held before, so a failed
        // re-initialise leaves an earlier client in place. The listener set here later receives
        // the outcome of every purchase started by launchBillingFlow.
        try {
            //创建实例
            mBillingClient = BillingClient.newBuilder(act)
                    /*****************************************************************
                    **setListener：处理付款后的回调实例
                     */
                    .setListener(listener)
                    /*****************************************************************
                    **允许谷歌支付一次性待处理的购买
                     */
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();

            Debug.D(TAG, "Succeed initial google pay.");
            result = true;
        } catch (Exception e) {
            Debug.D(TAG, "Exception initial google pay. e=" + e);
        }

        return result;
    }

    /************************************************
    **支付
     */
    public boolean launchBillingFlow(
            ProductDetails productDetails,
            String obfuscatedAccountId,
            String obfuscatedProfileId,
            Activity act
    ) {
        // True only means launchBillingFlow returned without throwing. Its BillingResult is not
        // examined, and the purchase itself is reported later to the listener given to initial.
        boolean result = false;

        // Unlike the query methods, this failure has no listener to notify, so only the false
        // return reports it.
        if (mBillingClient == null) {
            Debug.D(TAG, "Fail launchBillingFlow google pay while billingClient invalid.Not initialed?");
            return result;
        }

        // A null productDetails ends in the catch and returns false.
        try {
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

            BillingFlowParams.ProductDetailsParams.Builder productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);

            String type = productDetails.getProductType();
            // Only subscriptions get an offer token, and it is always the first offer in the list.
            // If the product has no offers, the token set is null, and one-time products get no
            // token at all.
            if (type != null && type.equals(BillingClient.ProductType.SUBS)) {
                List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
                ProductDetails.SubscriptionOfferDetails offer = (offerDetails != null && offerDetails.size() > 0) ? offerDetails.get(0) : null;
                String offerToken = (offer != null) ? offer.getOfferToken() : null;

                productDetailsParams.setOfferToken(offerToken);
            }

            // Each flow buys exactly one product.
            productDetailsParamsList.add(productDetailsParams.build());

            // The account and profile ids are passed through unchanged and may be null.
            BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setObfuscatedAccountId(obfuscatedAccountId)
                    .setObfuscatedProfileId(obfuscatedProfileId);

            /*****************************************************************
             **发起购买流程
             */
            Debug.D(TAG, "Launch google pay billing flow.");
            mBillingClient.launchBillingFlow(act, billingFlowParams.build());

            result = true;
        } catch (Exception e) {
            Debug.D(TAG, "Exception launch google pay billing flow." + "e=" + e);
        }

        return result;
    }

    /************************************************
    **产品详情
     */
    public boolean queryProductDetailsAsync(String[] productList, String productType, ProductDetailsResponseListener listener) {
        boolean result = false;
        // A null array maps to -1, so a null array and an empty one both take the same "list
        // empty" branch.
        int length = (productList != null) ? productList.length : -1;

        try {
            // On each early exit the listener is called synchronously with ERROR and a null list,
            // before false is returned.
            if (length <= 0) {
                Debug.D(TAG, "Fail queryProductDetailsAsync google pay while product list empty.");
                notifyProductDetailsResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "Product list empty"), null, listener);
                return result;
            }

            if (mBillingClient == null) {
                Debug.D(TAG, "Fail queryProductDetailsAsync google pay while billingClient invalid.Not initialed?" + " length=" + length + " productType=" + productType);
                notifyProductDetailsResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "BillingClient invalid.Not initialed?"), null, listener);
                return result;
            }

            // The product type is checked after the client. With no client and no type, the caller
            // sees the "not initialed" message.
            if (productType != null && productType.length() > 0) {
                List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                for (int index = 0; index < length; index++) {
                    String productId = productList[index];
                    // Null ids are skipped, so products can be shorter than the input. For
                    // example, {"a", null, "b"} logs "length=3/2".
                    if (productId != null) {
                        products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build());
                    }
                }

                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();

                /*****************************************************************
                **异步请求，返回
                 */
                Debug.D(TAG, "Query google pay product details async." + productType + " length=" + length + "/" + products.size());
                // The real response reaches the same listener asynchronously, and true only means
                // the request was sent.
                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);

                result = true;
            } else {
                Debug.D(TAG, "Fail queryProductDetailsAsync google pay while productType invalid." + "length=" + length + " productType=" + productType);
                notifyProductDetailsResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "ProductType invalid."), null, listener);
            }
        } catch (Exception e) {
            Debug.D(TAG, "Exception query google pay product details async." + "e=" + e + " productType=" + productType);

            // Any exception from the builders or the client is turned into an ERROR callback whose
            // message carries the exception text.
            notifyProductDetailsResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "Exception query.e=" + e), null, listener);
        }

        return result;
    }

    /**
     * Returns false when the client is missing or throws, because isFeatureSupported then yields
     * ERROR rather than OK.
     */
    public boolean isProductListFeatureSupported() {
        BillingResult result = isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        return (result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK);
    }

    /**
     * Nothing thrown here reaches the caller: a missing client or an exception is returned as an
     * ERROR result.
     */
    public BillingResult isFeatureSupported(String feature) {
        try {
            if (mBillingClient == null) {
                Debug.D(TAG, "Fail check google pay isFeatureSupported while billingClient invalid.Not initialed?");
                return createBillingResult(BillingClient.BillingResponseCode.ERROR, "BillingClient invalid.Not initialed?");
            }
            return mBillingClient.isFeatureSupported(feature);
        } catch (Exception e) {
            Debug.D(TAG, "Exception check google pay isFeatureSupported." + " e=" + e);
            return createBillingResult(BillingClient.BillingResponseCode.ERROR, "Exception check google pay isFeatureSupported." + "e=" + e);
        }
    }

    /************************************************
     **请求启动开始连接
     */
    public boolean startConnection(BillingClientStateListener listener) {
        // The setup result arrives later on the listener. If there is no client or the call
        // throws, onBillingSetupFinished is called synchronously with ERROR instead.
        boolean result = false;

        try {
            if (mBillingClient == null) {
                Debug.D(TAG, "Fail start connection google pay while billingClient invalid.Not initialed?");
                if (listener != null) {
                    listener.onBillingSetupFinished(createBillingResult(BillingClient.BillingResponseCode.ERROR, "BillingClient invalid.Not initialed?"));
                }
                return result;
            }

            Debug.D(TAG, "Start connection google pay." + listener);
            mBillingClient.startConnection(listener);

            result = true;
        } catch (Exception e) {
            Debug.D(TAG, "Exception start connection google pay." + "e=" + e);
            if (listener != null) {
                listener.onBillingSetupFinished(createBillingResult(BillingClient.BillingResponseCode.ERROR, "Exception.e=" + e));
            }
        }

        return result;
    }

    /*****************************************************************
    **消耗购买凭证
     */
    public boolean consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        // Local failures call onConsumeResponse with ERROR and a null token, so the listener
        // cannot match the failure to the token passed in.
        boolean result = false;

        try {
            if (mBillingClient == null) {
                Debug.D(TAG, "Fail consume async google pay while billingClient invalid.Not initialed?");
                if (listener != null) {
                    listener.onConsumeResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "BillingClient invalid.Not initialed?"), null);
                }
                return result;
            }

            // A null or invalid token is not checked here, and whatever the builder or client
            // throws is sent to the listener as an ERROR.
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();

            Debug.D(TAG, "Consume async google pay.");
            mBillingClient.consumeAsync(consumeParams, listener);

            result = true;
        } catch (Exception e) {
            Debug.D(TAG, "Exception consumeAsync google pay." + "e=" + e);
            if (listener != null) {
                listener.onConsumeResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "Exception consumeAsync.e=" + e), null);
            }
        }

        return result;
    }

    /*****************************************************************
     **实际完整购买流程：初始化googlepay
     **请求开始连接
     **获取商品详细信息：queryProductDetailsAsync
    **显示商品/购买执行的代码：launchBillingFlow，用户确认，购买结束，返回购买信息purchases
    **发送购买消息：acknowledgePurchase
     */
    public boolean acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener listener) {
        // Acknowledges with the token from a purchase delivered to the listener given to initial.
        // Local failures are reported synchronously through onAcknowledgePurchaseResponse.
        boolean result = false;

        try {
            if (mBillingClient == null) {
                Debug.D(TAG, "Fail acknowledge purchase google pay while billingClient invalid.Not initialed?");
                if (listener != null) {
                    listener.onAcknowledgePurchaseResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "BillingClient invalid.Not initialed?"));
                }
                return result;
            }

            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();

            Debug.D(TAG, "Acknowledge purchase google pay.");
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);

            result = true;
        } catch (Exception e) {
            Debug.D(TAG, "Exception acknowledgePurchase google pay." + "e=" + e);

            if (listener != null) {
                listener.onAcknowledgePurchaseResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "Exception acknowledgePurchase.e=" + e));
            }
        }

        return result;
    }

    /**
     * Ending the connection does not clear mBillingClient, so later calls still pass the null
     * check.
     */
    public boolean endConnection() {
        boolean result = false;

        try {
            if (mBillingClient == null) {
                Debug.D(TAG, "Fail end connection google pay while billingClient invalid.Not initialed?");
                return result;
            }

            Debug.D(TAG, "End connection google pay.");
            //关闭与BillingClient的连接。
            mBillingClient.endConnection();

            result = true;
        } catch (Exception e) {
            Debug.D(TAG, "Exception End connection google pay." + "e=" + e);
        }

        return result;
    }

    public boolean queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        boolean result = false;

        try {
            // Here the product type is checked before the client, the reverse of
            // queryProductDetailsAsync. For example, a null type with no client reports
            // "ProductType invalid.null".
            if (productType != null && productType.length() > 0) {
                if (mBillingClient == null) {
                    Debug.D(TAG, "Fail query google pay purchases async while billingClient invalid.Not initialed? " + productType);
                    notifyPurchasesResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "BillingClient invalid.Not initialed? " + productType), null, listener);
                    return result;
                }

                /*****************************************************************
                 **接收更新
                 */
                QueryPurchasesParams.Builder params = QueryPurchasesParams.newBuilder();
                // If the builder or the built params come back null, the listener gets ERROR
                // instead of the client receiving a null argument.
                if (params != null) {
                    params.setProductType(productType);
                }

                QueryPurchasesParams queryPurchasesParams = (params != null) ? params.build() : null;
                if (queryPurchasesParams == null) {
                    Debug.D(TAG, "Fail query google pay purchases async while query params invalid. " + productType + " " + params);
                    notifyPurchasesResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "Query params invalid. " + productType), null, listener);
                    return result;
                }

                Debug.D(TAG, "Query google pay purchases async." + "productType=" + productType);
                // Results arrive asynchronously on the listener, and true only means the query was
                // sent.
                mBillingClient.queryPurchasesAsync(queryPurchasesParams, listener);

                result = true;
            } else {
                Debug.D(TAG, "Fail query google pay purchases async while productType invalid." + productType);
                notifyPurchasesResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "ProductType invalid." + productType), null, listener);
            }
        } catch (Exception e) {
            Debug.D(TAG, "Exception query google pay purchases async." + "e=" + e + " " + productType);

            // The exception text and the product type both go into the ERROR message.
            notifyPurchasesResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "Exception query google pay purchases async." + "e=" + e + " " + productType), null, listener);
        }

        return result;
    }

    /*****************************************************************
    特殊
     **notify:notifyProductDetailsResponse,notifyPurchasesUpdated,notifyPurchasesResponse
     **createBillingResult
     */
    private BillingResult createBillingResult(int code, String msg) {
        // Builds a local result so that errors detected here reach listeners as the same
        // BillingResult type the library delivers.
        return BillingResult.newBuilder()
                .setResponseCode(code)
                .setDebugMessage(msg)
                .build();
    }

    private boolean notifyPurchasesUpdated(BillingResult result, List<Purchase> list, PurchasesUpdatedListener listener) {
        if (listener != null) {
            listener.onPurchasesUpdated(result, list);
            return true;
        }
        return false;
    }

    /**
     * With a null listener nothing is called and false is returned. The callers shown ignore that
     * return value.
     */
    private boolean notifyPurchasesResponse(BillingResult result, List<Purchase> list, PurchasesResponseListener listener) {
        if (listener != null) {
            listener.onQueryPurchasesResponse(result, list);
            return true;
        }
        return false;
    }

    private boolean notifyProductDetailsResponse(BillingResult result, List<ProductDetails> list, ProductDetailsResponseListener listener) {
        if (listener != null) {
            listener.onProductDetailsResponse(result, list);
            return true;
        }
        return false;
    }
}
