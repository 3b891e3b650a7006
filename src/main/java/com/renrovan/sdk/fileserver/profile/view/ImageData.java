/*
 * Carries one image's raw bytes; getData returns the same array the constructor stored, or null.
 */
package com.renrovan.sdk.fileserver.profile.view;

/**
 * The bytes of a local image result; null when there is no image.
 */
public class ImageData {
    private final byte[] data;

    public ImageData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
