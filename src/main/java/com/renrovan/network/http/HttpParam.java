/*
 * The Builder gathers fields in insertion order, and build() copies them into an HttpParam that it
 * returns as Params. toBytes joins the fields with & and URL-encodes each name and value in the
 * given charset. HttpManager checks for this type to move a GET's fields into the query string.
 */
package com.renrovan.network.http;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form fields, sent as an application/x-www-form-urlencoded body: "a=1&b=x+y".
 */
public class HttpParam implements Params {
    private final Map<String, String> mFields;

    private HttpParam(Map<String, String> fields) {
        mFields = fields;
    }

    @Override
    public byte[] toBytes(String charset) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : mFields.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            // URLEncoder turns a space into + and escapes & and =, e.g. {q: "a&b c"} gives
            // "q=a%26b+c"; with no fields the result is an empty array.
            body.append(URLEncoder.encode(field.getKey(), charset))
                .append('=')
                .append(URLEncoder.encode(field.getValue(), charset));
        }
        return body.toString().getBytes(charset);
    }

    public static class Builder {
        private final Map<String, String> mFields = new LinkedHashMap<>();

        /**
         * Adds each top-level entry as a field, its value as text; a null object adds nothing.
         */
        public Builder putAll(JSONObject fields) {
            if (fields != null) {
                for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // A later putAll with the same key replaces the earlier value but keeps the
                    // key's first position.
                    mFields.put(key, fields.optString(key));
                }
            }
            return this;
        }

        public Params build() {
            return new HttpParam(new LinkedHashMap<>(mFields));
        }
    }
}
