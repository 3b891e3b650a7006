/*
 * Runs HTTP requests described by a JSON options string and reports each outcome as a JSON string
 * callback. tgsRequestTextHttp reads url, method, headers and a body from the options, then hands
 * the request to a shared HttpManager on a ThreadPoolUtils worker. notifyTextHttpFinish packs
 * success, HTTP code, message, base64 body and response headers into JSON for the
 * OnHttpTextResponse. setCustomTimeout passes a timeout to that same HttpManager instance.
 */
package com.renrovan.network;

import android.util.Base64;

import com.renrovan.network.http.HttpHeaders;
import com.renrovan.network.http.HttpManager;
import com.renrovan.network.http.HttpParam;
import com.renrovan.network.http.HttpResponse;
import com.renrovan.network.http.Params;
import com.renrovan.network.utils.ThreadPoolUtils;
import com.renrovan.sdk.json.Json;

import org.json.JSONObject;

public class TGSNetworkManager {

    private static final String HTTP_PARAMS_DICT_KEY = "paramsDict";
    private static final String HTTP_PARAMS_BYTES_KEY = "paramsBytesBase64";
    /**
     * Code reported when there is no HTTP response, as with an empty url or a request that
     * produced none.
     */
    public static final int HTTP_CODE_NONE = 0;
    public static final String DEBUG_TAG = "sdktgs";

    private final HttpManager mHttpManager = new HttpManager();

    /**
     * 请求文本 Http 内容
     *
     * @param options          Http请求配置
     * @param response         回调函数
     * @param upload           上传进度回调函数
     * @param download         下载进度回调函数
     * @return true: 开始请求，false: 请求内容有误
     */
    public boolean tgsRequestTextHttp(String options, OnHttpTextResponse response,
                                      OnHttpProgressChange upload, OnHttpProgressChange download) {
        // Options that do not parse as a JSON object are rejected here, and the callback is not
        // called.
        JSONObject json = Json.createJsonObject(options, false);
        if (json == null) {
            return false;
        }
        String url = json.optString("url");
        String method = json.optString("method");
        JSONObject headers = json.optJSONObject("headers");
        JSONObject paramsDict = json.optJSONObject(HTTP_PARAMS_DICT_KEY);

        Params params = null;
        // A non-empty paramsDict becomes the request params and takes priority, so the base64 body
        // is read only when the dict is missing or empty.
        if (paramsDict != null && paramsDict.length() > 0) {
            final HttpParam.Builder builder = new HttpParam.Builder();
            params = builder.putAll(paramsDict).build();
        }
        if (params == null) {
            String paramsBytesBase64 = json.optString(HTTP_PARAMS_BYTES_KEY);
            byte[] data = paramsBytesBase64 != null ? Base64.decode(paramsBytesBase64, Base64.DEFAULT) : null;

            // The lambda returns the same decoded bytes whatever charset it is given.
            params = charset -> data;
        }

        // An empty url is both reported through the callback (success false, code 0) and returned
        // as false, unlike unparseable options, which skip the callback.
        if (url == null || url.isEmpty()) {
            notifyTextHttpFinish(false, HTTP_CODE_NONE,
                                            "Url is empty", null, null,
                                            response);
            return false;
        }
        // Copied into a final local so the lambda can capture it, because params is reassigned
        // above.
        final Params httpTextParams = params;
        // The request and the callback both run on the pool thread, not on the caller's thread.
        ThreadPoolUtils.getInstance().execute(() -> {
            Result<HttpResponse> result = mHttpManager.request(url, method,
                                                                   new HttpHeaders.Builder().putAll(headers),
                                                                   httpTextParams, null, upload, download);
            // A null result becomes a failed Result carrying "Unknown error.", so the message
            // below always comes from a real Result.
            result = result != null ? result : new Result<>(false, "Unknown error.");
            HttpResponse httpResponse = result.getData();

            // The body is carried as a base64 string so binary content fits inside the JSON text.
            String data = httpResponse != null ? httpResponse.asBase64String() : null;
            HttpHeaders responseHeaders = httpResponse != null ? httpResponse.getHeaders() : null;
            String message = result != null ? result.getMessage() : null;
            // Success needs both a response and isSuccess. With no response the code is
            // HTTP_CODE_NONE, while the message still comes from the Result.
            notifyTextHttpFinish(
                    httpResponse != null && httpResponse.isSuccess(),
                    httpResponse != null ? httpResponse.getResponseCode() : HTTP_CODE_NONE,
                    message,
                    responseHeaders,
                    data,
                    response
                                            );
        });
        return true;
    }

    public void setCustomTimeout(int milliseconds) {
        mHttpManager.setCustomTimeout(milliseconds);
    }

    /**
     * 通知 Http 请求结果
     *
     * @param success         是否成功
     * @param code            Http Code
     * @param message         结果信息
     * @param responseHeaders Http 请求结果 Headers
     * @param data            Http 请求结果
     * @param response            Http 请求结果通知回调
     */
    private void notifyTextHttpFinish(
            boolean success, int code, String message, HttpHeaders responseHeaders, String data,
            OnHttpTextResponse response) {
        // Nothing is built when the callback is null. For an empty url the JSON holds success
        // false, httpCode 0 and message "Url is empty", with data and responseHeaders passed as
        // null.
        if (response != null) {
            Json result = new Json();
            result.putSafe("success", success);
            result.putSafe("httpCode", code);
            result.putSafe("message", message);
            result.putSafe("data", data);
            result.putSafe("responseHeaders", responseHeaders != null ? responseHeaders.toJson() : null);

            String json = result.toString();

            // A null toString result falls back to "", so the callback always receives a non-null
            // string.
            response.onHttpTextResponse(json != null ? json : "");
        }
    }
}
