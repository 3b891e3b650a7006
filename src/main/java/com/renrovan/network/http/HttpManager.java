/*
 * request is the only entry point. It puts form fields into the URL or the body, opens an
 * HttpURLConnection, writes the body in 8 KB chunks, reads the whole response into memory, copies
 * the response headers and wraps everything in a Result. The instance's only state is the timeout,
 * which is read at the start of each request. The connection is disconnected in finally, whether a
 * result is returned or an exception was caught.
 */
package com.renrovan.network.http;

import android.text.TextUtils;

import com.renrovan.network.OnHttpProgressChange;
import com.renrovan.network.Result;
import com.renrovan.sdk.debug.Debug;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Runs HTTP requests over HttpURLConnection on the caller's thread.
 */
public class HttpManager {
    private static final String TAG = "HttpManager";
    private static final String CHARSET = "UTF-8";
    private static final int DEFAULT_TIMEOUT = 30 * 1000;
    private static final int BUFFER_SIZE = 8 * 1024;

    private int mTimeout = DEFAULT_TIMEOUT;

    /**
     * Connect and read timeout of later requests.
     */
    public void setCustomTimeout(int milliseconds) {
        // A value of 0 means no timeout to HttpURLConnection; a negative value makes
        // setConnectTimeout throw inside request, which then returns a failed Result.
        mTimeout = milliseconds;
    }

    /**
     * Sends the request and reads the whole response. A response of any status code gives a
     * successful result holding it; a request that fails (bad url, no connection, timeout) gives
     * a failed result whose message tells why.
     *
     * @param method      "GET" when empty
     * @param params      the body, sent when it has bytes; a GET's form fields go in the query
     * @param contentType the body's Content-Type, when not null
     * @param upload      called as the body is written
     * @param download    called as the response is read
     */
    public Result<HttpResponse> request(String url, String method, HttpHeaders.Builder headers,
                                        Params params, String contentType,
                                        OnHttpProgressChange upload, OnHttpProgressChange download) {
        HttpURLConnection connection = null;
        try {
            final String requestMethod = TextUtils.isEmpty(method) ? "GET" : method;
            // Body text is encoded as UTF-8, and null params means no body.
            byte[] body = params != null ? params.toBytes(CHARSET) : null;
            // A GET carries its form fields in the query: HttpURLConnection sends a GET that has a
            // body as a POST.
            if ("GET".equalsIgnoreCase(requestMethod) && params instanceof HttpParam && body.length > 0) {
                // e.g. a url already holding ?x=1 gets &a=1&b=x+y appended, and one with no ? gets
                // ?a=1&b=x+y.
                url += (url.indexOf('?') >= 0 ? "&" : "?") + new String(body, CHARSET);
                body = null;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(mTimeout);
            connection.setReadTimeout(mTimeout);
            // An unsupported method name throws here and comes back as a failed Result.
            connection.setRequestMethod(requestMethod);
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            // Builder headers are set after Content-Type, so a Content-Type header in the builder
            // replaces the contentType argument.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.build().asMap().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            // An empty body opens no output stream, so nothing is sent.
            if (body != null && body.length > 0) {
                connection.setDoOutput(true);
                // Fixed-length mode sends Content-Length and streams the chunks, rather than
                // buffering the whole body again inside the connection.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    int written = 0;
                    while (written < body.length) {
                        // e.g. a 20000-byte body is written as 8192, 8192 and 3616 bytes,
                        // reporting 8192, 16384 and 20000 of 20000.
                        int count = Math.min(BUFFER_SIZE, body.length - written);
                        out.write(body, written, count);
                        written += count;
                        if (upload != null) {
                            upload.onHttpProgressChange(written, body.length);
                        }
                    }
                }
            }

            // Sends the request if it has not been sent and waits for the status; connection
            // failures and timeouts throw from here into the catch.
            int code = connection.getResponseCode();
            // Error statuses carry their body on the error stream, which is null without one.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream input = in) {
                    // -1 when there is no Content-Length header, and it is passed on as total just
                    // as it is.
                    long total = connection.getContentLength();
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        data.write(buffer, 0, read);
                        if (download != null) {
                            // Reported after every read with the running byte count, not the size
                            // of the chunk.
                            download.onHttpProgressChange(data.size(), total);
                        }
                    }
                }
            }

            HttpHeaders.Builder responseHeaders = new HttpHeaders.Builder();
            // Repeated headers are joined into one value, e.g. two Set-Cookie lines become "a=1,
            // b=2".
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line comes under a null name.
                if (header.getKey() != null) {
                    responseHeaders.put(header.getKey(), TextUtils.join(", ", header.getValue()));
                }
            }
            // The message is the status line's reason text, e.g. "Not Found"; callers tell 2xx
            // from other codes through HttpResponse.isSuccess.
            return new Result<>(true, connection.getResponseMessage(),
                                new HttpResponse(code, responseHeaders.build(), data.toByteArray()));
        } catch (Exception e) {
            // Any Exception, including one thrown by a progress callback, becomes a failed Result
            // carrying e.toString(), and the logged url includes any query appended above.
            Debug.D(TAG, "Request failed: " + url + " " + e);
            return new Result<>(false, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
