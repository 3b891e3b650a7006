/*
 * Holds one Google Play Billing one-time purchase offer as JSON, with typed getters and chainable
 * setters over fixed keys. One constructor copies price fields from a
 * ProductDetails.OneTimePurchaseOfferDetails, and the other wraps a JSON object already in that
 * shape, so both give the same getter view.
 */
package com.renrovan.framework.channel.global.googlepay;

import com.android.billingclient.api.ProductDetails;
import com.renrovan.sdk.json.Json;

import org.json.JSONObject;

class OneTimePurchaseOfferDetail extends Json  {
    /**
     * Price in micro-units of the currency, as Play Billing reports it: 1,990,000 micros is 1.99.
     */
    private static final String PRICE_AMOUNT_MICROS = "priceAmountMicros";
    private static final String FORMATTED_PRICE = "formattedPrice";
    private static final String PRICE_CURRENCY_CODE = "priceCurrencyCode";
    private static final String OFFER_ID_TOKEN = "offerIdToken";
    private static final String OFFER_ID = "offerId";

    /**
     * Fields are filled through set, and a null detail adds no keys, so every getter then returns
     * its default.
     */
    OneTimePurchaseOfferDetail(ProductDetails.OneTimePurchaseOfferDetails detail) {
        set(detail);
    }

    OneTimePurchaseOfferDetail(JSONObject jsonObject) {
        super(jsonObject);
    }

    public long getPriceAmountMicros() {
        return super.optLong(PRICE_AMOUNT_MICROS);
    }

    public OneTimePurchaseOfferDetail setPriceAmountMicros(long value) {
        return super.putSafe(this, PRICE_AMOUNT_MICROS, value);
    }

    public String getFormattedPrice() {
        return super.optString(FORMATTED_PRICE);
    }

    public OneTimePurchaseOfferDetail setFormattedPrice(String value) {
        return super.putSafe(this, FORMATTED_PRICE, value);
    }

    public String getPriceCurrencyCode() {
        return super.optString(PRICE_CURRENCY_CODE);
    }

    public OneTimePurchaseOfferDetail setPriceCurrencyCode(String value) {
        return super.putSafe(this, PRICE_CURRENCY_CODE, value);
    }

    public String getOfferIdToken() {
        return super.optString(OFFER_ID_TOKEN);
    }

    public OneTimePurchaseOfferDetail setOfferIdToken(String value) {
        return super.putSafe(this, OFFER_ID_TOKEN, value);
    }

    public String getOfferId() {
        return super.optString(OFFER_ID);
    }

    public OneTimePurchaseOfferDetail setOfferId(String value) {
        return super.putSafe(this, OFFER_ID, value);
    }

    /**
     * Copies the formatted price, micros amount, currency code and the value of zzb into the JSON
     * through the chained setters, returning whether a detail was given.
     */
    private boolean set(ProductDetails.OneTimePurchaseOfferDetails detail) {
        if (detail != null) {
            setFormattedPrice(detail.getFormattedPrice())
                    .setPriceAmountMicros(detail.getPriceAmountMicros())
                    .setPriceCurrencyCode(detail.getPriceCurrencyCode())
                    .setOfferIdToken(detail.zzb());
            return true;
        } else {
            return false;
        }
    }
}
