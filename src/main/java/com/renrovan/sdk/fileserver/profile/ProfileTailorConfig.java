/*
 * Serializable so it can travel in an Intent extra; the fixed serialVersionUID keeps it readable
 * across builds, and size is set only through the constructor.
 */
package com.renrovan.sdk.fileserver.profile;

import java.io.Serializable;

/**
 * Handed to ClipImageActivity under the extra "tailor_config": the byte limit of the cropped JPEG.
 */
public class ProfileTailorConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private long size;

    public ProfileTailorConfig(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }
}
