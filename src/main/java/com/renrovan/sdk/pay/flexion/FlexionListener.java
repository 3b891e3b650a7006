/*
 * Callback contract with one method per FlexionSDK request (initialisation, product list and
 * purchase), each given a result code, a message and that request's payload.
 */
package com.renrovan.sdk.pay.flexion;

import com.flexionmobile.sdk.billing.Item;
import com.flexionmobile.sdk.billing.Purchase;

import java.util.List;

/**
 * Told the results of FlexionSDK's calls, always on the UI thread. Codes are FlexionSDK's
 * IAS_ERROR_* and PAY_CP_* values.
 */
public interface FlexionListener {
    void onInitCallBack(int code, String message, String data);

    void onGetProductListCallBack(int code, String message, List<Item> items);

    void onBuyItemCallBack(int code, String message, Purchase purchase);
}
