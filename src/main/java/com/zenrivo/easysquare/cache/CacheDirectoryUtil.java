package com.zenrivo.easysquare.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Picks the folder of a disk cache: the external cache folder while external storage is mounted,
 * else the internal one.
 */
public class CacheDirectoryUtil {

    private CacheDirectoryUtil() {
    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        File base = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            base = context.getExternalCacheDir();
        }
        if (base == null) {
            base = context.getCacheDir();
        }
        return new File(base.getPath() + File.separator + uniqueName);
    }
}
