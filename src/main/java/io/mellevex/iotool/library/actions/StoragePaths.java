package io.mellevex.iotool.library.actions;

import android.os.Environment;

import io.mellevex.iotool.library.base.ServiceUtils;

public class StoragePaths extends ServiceUtils {

    /**
     * Resolves the given path against the root of the external storage directory.
     *
     * @param path the relative path.
     * @return the absolute path.
     */
    public static String resolveExternalPath(String path) {
        // Joins with a single slash, so "logs/a.csv" becomes the external root followed by
        // "/logs/a.csv".
        return Environment.getExternalStorageDirectory().toString() + "/" + path;
    }
}
