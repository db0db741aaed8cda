package com.selrelix;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Caches files by key in the app cache directory. init must run first, otherwise the file methods
 * throw SelreLixException.
 */
public class SelreLixCacheManager {

    public static final String CACHE_KEY_PREFIX = SelreLix.PACKAGE_NAME + "-cache-";
    public static final String CACHE_KEY_PREFIX_MAP = CACHE_KEY_PREFIX + "map-";

    /**
     * 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms. The product is computed in int and still fits.
     */
    private static final long MAX_TTL = 3 * 24 * 60 * 60 * 1000; // 3 days in ms
    private static final long MAX_CAPACITY = 2 * 1024 * 1024; // 2MB

    private static final FileComparator FILE_COMPARATOR = new FileComparator();

    private static File cacheDir;
    private static SelreLixPreferences preferences;

    static void init(Context context, SelreLixPreferences prefs) {
        cacheDir = context.getCacheDir();
        preferences = prefs;
    }

    /**
     * Returns null for a missing or empty file. A hit refreshes lastModified, so cleanup treats
     * the file as recently used.
     */
    public static File getCacheFile(String key) {
        checkState();
        File result = new File(cacheDir, key);
        if (result.exists() && result.length() > 0) {
            result.setLastModified(new Date().getTime());
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Only keys starting with CACHE_KEY_PREFIX are ever removed by cleanup. Returns null when the
     * file could not be moved into the cache.
     */
    public static File saveCacheFile(String key, File tempFile) {
        checkState();
        File result = new File(cacheDir, key);
        return tempFile.renameTo(result) ? result : null;
    }

    public static void cleanup() {
        long ms = new Date().getTime();
        if (preferences.lastCacheCleanup != null && ms - preferences.lastCacheCleanup <= 24 * 60 * 60 * 1000L) { // Twenty four hours pause between clean ups
            return;
        }
        // The timestamp is saved before the scan, so the next run waits a day even if this one
        // fails.
        preferences.lastCacheCleanup = ms;
        preferences.save();
        checkState();
        List<File> files = new ArrayList<>();
        long length = 0L;
        for (File file : cacheDir.listFiles()) {
            if (file.getName().startsWith(CACHE_KEY_PREFIX)) {
                length += file.length();
                files.add(file);
            }
        }
        if (files.isEmpty()) {
            return;
        }
        Collections.sort(files, FILE_COMPARATOR); // The oldest files in the start of the list
        // Files are deleted oldest first until the total is at most 2 MB and the oldest remaining
        // file is within the TTL. For example, with 3 MB in total and a 1.5 MB oldest file,
        // deleting that file leaves 1.5 MB, and a fresh next file ends the loop.
        for (File file : files) {
            if (length <= MAX_CAPACITY && ms - file.lastModified() <= MAX_TTL) {
                return; // The cache is cleaned
            }
            length -= file.length(); // The file is being deleted
            file.delete();
            SelreLix.log("Delete cached file {}", file.getName());
        }
    }

    private static void checkState() {
        if (cacheDir == null) {
            throw new SelreLixException("The cache manager is not initialized.");
        }
    }

    private static class FileComparator implements Comparator<File> {

        /**
         * Orders by lastModified ascending. Ties go larger file first, and equal length gives 0.
         */
        @Override
        public int compare(File o1, File o2) {
            int result = -1;
            long lm1 = o1.lastModified();
            long lm2 = o2.lastModified();
            if (lm1 == lm2) {
                long l1 = o1.length();
                long l2 = o2.length();
                if (l1 == l2) {
                    result = 0;
                } else if (l1 <= l2) {
                    result = 1;
                }
            } else if (lm1 > lm2) {
                result = 1;
            }
            return result;
        }

    }

}
