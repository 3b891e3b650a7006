/*
 * One call per result; code alone tells how to read the JSON and whether data holds an image.
 */
package com.renrovan.sdk.fileserver.profile;

import com.renrovan.sdk.fileserver.profile.view.ImageData;

/**
 * Receives a local image result: code 1 success, 2 cancel, 3 error, 4 compression error, the JSON
 * that goes with it, and the image bytes (null unless success).
 */
public interface GetProfileInterface {
    void LocalImageCallBack(int code, String json, ImageData data);
}
