/*
 * Built only inside the package, by HttpManager. It keeps the body as bytes and gives it out only
 * as Base64 text on one line with no wrapping, e.g. the bytes "hi" give "aGk=".
 */
package com.renrovan.network.http;

import android.util.Base64;

/**
 * The status code, headers and body of a finished request.
 */
public class HttpResponse {
    private final int mResponseCode;
    private final HttpHeaders mHeaders;
    private final byte[] mBody;

    HttpResponse(int responseCode, HttpHeaders headers, byte[] body) {
        mResponseCode = responseCode;
        mHeaders = headers;
        mBody = body;
    }

    /**
     * A 2xx status code.
     */
    public boolean isSuccess() {
        return mResponseCode >= 200 && mResponseCode < 300;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public HttpHeaders getHeaders() {
        return mHeaders;
    }

    public String asBase64String() {
        return Base64.encodeToString(mBody, Base64.NO_WRAP);
    }
}
