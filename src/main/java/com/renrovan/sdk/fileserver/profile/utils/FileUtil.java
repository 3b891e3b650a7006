/*
 * Holds one static helper, and the private constructor stops instances. The helper prefers the
 * app-specific external folder, which needs no storage permission, and creates the folder when it
 * does not exist yet.
 */
package com.renrovan.sdk.fileserver.profile.utils;

import android.content.Context;

import java.io.File;

public class FileUtil {
    private FileUtil() {}

    /**
     * A folder of the app's where cropped images can be written: the external files folder when
     * there is one, else the internal files folder.
     */
    public static String getSDCardPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
