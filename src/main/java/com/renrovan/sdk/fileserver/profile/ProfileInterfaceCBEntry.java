/*
 * Turns the outcome of a local profile-image step into one listener call. Each static method
 * builds a small JSON string and passes it to LocalImageCallBack together with a numeric status
 * code and an ImageData wrapper. The codes are 1 for success, 2 for cancel, 3 for error and 4 for
 * a compression error. Only success carries image bytes; the others wrap null. A null listener
 * makes every method do nothing, and a JSONException is printed rather than thrown.
 */
package com.renrovan.sdk.fileserver.profile;

import com.renrovan.sdk.fileserver.profile.view.ImageData;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileInterfaceCBEntry
{
    public static void success(GetProfileInterface _listener, byte[] bitmapdata, String _type) {
        if (_listener != null) {
            try {
                JSONObject joRet = new JSONObject();
                joRet.put("type", _type);
                // image_uri is always sent empty here, so the image reaches the listener only
                // through the ImageData bytes.
                joRet.put("image_uri", "");
                _listener.LocalImageCallBack(1, joRet.toString(), new ImageData(bitmapdata));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void cancel(GetProfileInterface _listener, String reason) {
        if (_listener != null) {
            try {
                JSONObject joRet = new JSONObject();
                joRet.put("reason", reason);
                _listener.LocalImageCallBack(2, joRet.toString(), new ImageData(null));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void error(GetProfileInterface _listener, String err) {
        if (_listener != null) {
            try {
                JSONObject joRet = new JSONObject();
                joRet.put("err", err);
                _listener.LocalImageCallBack(3, joRet.toString(), new ImageData(null));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void errorCompress(GetProfileInterface _listener, String err) {
        if (_listener != null) {
            try {
                JSONObject joRet = new JSONObject();
                joRet.put("err", err);
                _listener.LocalImageCallBack(4, joRet.toString(), new ImageData(null));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private ProfileInterfaceCBEntry() {}
}
