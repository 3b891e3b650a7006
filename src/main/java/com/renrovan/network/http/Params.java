/*
 * HttpManager calls toBytes once per request with UTF-8 and sends the bytes unchanged.
 */
package com.renrovan.network.http;

import java.io.IOException;

/**
 * The body of a request: its bytes, with text encoded in the given charset.
 */
public interface Params {
    byte[] toBytes(String charset) throws IOException;
}
