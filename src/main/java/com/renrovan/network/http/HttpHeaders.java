/*
 * Headers are gathered in a Builder's insertion-ordered map, and build() copies that map, so later
 * puts on the same Builder do not change an HttpHeaders already built. Each name holds one value:
 * putting a name again replaces its value, and names are compared exactly, so variants in case
 * stay separate. asMap is package-private, for HttpManager to set request properties, and toJson
 * turns the headers into a JSON object.
 */
package com.renrovan.network.http;

import com.renrovan.sdk.json.Json;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Header names and values of a request or a response.
 */
public class HttpHeaders {
    private final Map<String, String> mHeaders;

    private HttpHeaders(Map<String, String> headers) {
        mHeaders = headers;
    }

    Map<String, String> asMap() {
        return mHeaders;
    }

    public JSONObject toJson() {
        Json json = new Json();
        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
            json.putSafe(header.getKey(), header.getValue());
        }
        return json;
    }

    public static class Builder {
        private final Map<String, String> mHeaders = new LinkedHashMap<>();

        public Builder put(String name, String value) {
            mHeaders.put(name, value);
            return this;
        }

        /**
         * Adds each top-level entry as a header, its value as text; a null object adds nothing.
         */
        public Builder putAll(JSONObject headers) {
            if (headers != null) {
                for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    put(key, headers.optString(key));
                }
            }
            return this;
        }

        public HttpHeaders build() {
            return new HttpHeaders(new LinkedHashMap<>(mHeaders));
        }
    }
}
