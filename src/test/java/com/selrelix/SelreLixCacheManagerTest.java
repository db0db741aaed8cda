package com.selrelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelreLixCacheManagerTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static File cached(File dir, String key, long length, long age) throws Exception {
        File file = new File(dir, SelreLixCacheManager.CACHE_KEY_PREFIX + key);
        try (RandomAccessFile content = new RandomAccessFile(file, "rw")) {
            content.setLength(length);
        }
        file.setLastModified(new Date().getTime() - age);
        return file;
    }

    @Test
    public void cleanupDropsTheOldestPastTheSizeOrAgeAtMostOnceADay() throws Exception {
        AndroidHost.install();
        Application application = RuntimeEnvironment.getApplication();
        File dir = application.getCacheDir();
        File expired = cached(dir, "expired", 10, 4 * DAY);
        File oldest = cached(dir, "oldest", 1024 * 1024, 3 * 60 * 1000);
        File older = cached(dir, "older", 1024 * 1024, 2 * 60 * 1000);
        File newest = cached(dir, "newest", 1024 * 1024, 60 * 1000);
        File other = new File(dir, "other");
        other.createNewFile();
        other.setLastModified(new Date().getTime() - 4 * DAY);

        // init cleans up on the first start.
        SelreLix.init(application);
        assertFalse(expired.exists());
        assertFalse(oldest.exists());
        assertTrue(older.exists());
        assertTrue(newest.exists());
        assertTrue(other.exists());

        // Not again within a day.
        File expiredLater = cached(dir, "expired-later", 10, 4 * DAY);
        SelreLixCacheManager.cleanup();
        assertTrue(expiredLater.exists());

        SelreLix.preferences.lastCacheCleanup = new Date().getTime() - DAY - 1000;
        SelreLixCacheManager.cleanup();
        assertFalse(expiredLater.exists());
        assertTrue(newest.exists());
        assertEquals(newest, SelreLixCacheManager.getCacheFile(newest.getName()));
    }
}
