/*
 * Wraps a JSON object of login-selection options: bind and switch-account flags, a close flag,
 * language, game id and a bindPlatform array of per-platform entries. Getters read keys with
 * defaults, and setters write through putSafe and return this so calls chain.
 */
package com.renrovan.framework.channel.global.auth;

import com.renrovan.sdk.json.Json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登录选择选项
 *
 */
public class SelectOption extends Json {

    /**
     * A null argument is replaced with an empty JSONObject, so every getter falls back to its
     * default instead of working on a missing object.
     */
    public SelectOption(JSONObject json) {
        super(json == null ? new JSONObject() : json);
    }

    public boolean isBind() {
        return has("bind") && optBoolean("bind", false);
    }

    public SelectOption setBind(boolean value) {
        return putSafe(this, "bind", value);
    }

    public boolean isSwitchAccount(){
        return has("switchAccount") && optBoolean("switchAccount", false);
    }

    /**
     * Scans bindPlatform for the first entry whose platform matches case-insensitively, so an
     * entry with platform "Google" matches "google". A missing or empty array, or entries that are
     * not objects, give false.
     */
    public boolean isPlatformBind(String platform) {
        JSONArray array = this.optJSONArray("bindPlatform");
        if (array == null || array.length() == 0) {
            return false;
        }
        for (int index = 0, count = array.length(); index < count; index++) {
            JSONObject jsonObject = array.optJSONObject(index);
            if (jsonObject != null && jsonObject.optString("platform").equalsIgnoreCase(platform)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the same case-insensitive scan as isPlatformBind and returns the first match's email,
     * or "" when there is no match or the array is missing or empty.
     */
    public String getBindPlatformEmail(String platform) {
        JSONArray array = this.optJSONArray("bindPlatform");
        if (array == null || array.length() == 0) {
            return "";
        }
        for (int index = 0, count = array.length(); index < count; index++) {
            JSONObject jsonObject = array.optJSONObject(index);
            if (jsonObject != null && jsonObject.optString("platform").equalsIgnoreCase(platform)) {
                return jsonObject.optString("email");
            }
        }
        return "";
    }

    public boolean isCloseEnable() {
        return optBoolean("close", false);
    }

    /**
     * Tells an absent close key apart from one set to false, since isCloseEnable reports both as
     * false.
     */
    public boolean hasCloseEnable() {
        return has("close");
    }

    public SelectOption setCloseEnable(boolean value) {
        return putSafe(this, "close", value);
    }

    public SelectOption setLanguage(String value) {
        return putSafe(this, "language", value);
    }

    public String getLanguage() {
        return optString("language");
    }

    public String getGameId() {
        return optString("gameId");
    }

    public SelectOption setGameId(String value) {
        return putSafe(this, "gameId", value);
    }
}
