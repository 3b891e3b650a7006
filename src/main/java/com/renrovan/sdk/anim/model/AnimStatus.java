/*
 * Immutable value recording whether an animation view hit an error, with one shared no-error
 * default and a one-field JSON form such as {"hasError":true}.
 */
package com.renrovan.sdk.anim.model;

import org.json.JSONObject;

/**
 * JavaBean 描述動圖的實際狀態。
 */
public final class AnimStatus {
    private static final AnimStatus DEFAULT = new AnimStatus(false);

    private final boolean hasError;

    public AnimStatus(boolean hasError) {
        this.hasError = hasError;
    }

    public boolean hasError() {
        return hasError;
    }

    public static AnimStatus defaultStatus() {
        return DEFAULT;
    }

    public String toJsonString() {
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("hasError", hasError);
            return jObject.toString();
        } catch (Exception e) {
            // JSON building failed, and this fallback always reports no error.
            return "{\"hasError\":false}";
        }
    }
}
