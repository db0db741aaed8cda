package com.selrelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selrelix.utils.DigestUtils;
import com.selrelix.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelreLixAssetsManagerTest {

    private static File write(File dir, String name, String content) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(content.getBytes());
        }
        return file;
    }

    @Test
    public void namesEachFileByFieldAndDigestAndRefreshesOnlyWhatChanged() throws Exception {
        AndroidHost.install();
        Application application = RuntimeEnvironment.getApplication();
        File dir = new File(application.getFilesDir(), "com.selrelix");
        dir.mkdirs();
        write(dir, "SelreLixAssetsManager-FONT_ALLER-0123456789abcdef0123456789abcdef", "stale");
        write(dir, "SelreLixAssetsManager-BITMAP_HELP_1-0123456789abcdef0123456789abcdef", "");
        write(dir, "SelreLixAssetsManager-FONT_REMOVED-0123456789abcdef0123456789abcdef", "old");
        write(dir, "SelreLixAssetsManager-misnamed", "old");

        SelreLixAssetsManager.init(application);

        byte[] aller = IoUtils.readBytes(SelreLixAssetsManager.class.getResourceAsStream("assets/fonts/aller.ttf"));
        File allerFile = new File(dir, "SelreLixAssetsManager-FONT_ALLER-" + DigestUtils.md5(aller));
        assertEquals(aller.length, allerFile.length());
        Set<String> names = new HashSet<>(Arrays.asList(dir.list()));
        assertEquals(16, names.size());
        assertTrue(names.contains(allerFile.getName()));
        assertFalse(names.contains("SelreLixAssetsManager-FONT_REMOVED-0123456789abcdef0123456789abcdef"));
        assertFalse(names.contains("SelreLixAssetsManager-misnamed"));
        assertEquals(200, SelreLixAssetsManager.BITMAP_HELP_1.getWidth());

        // An unchanged asset keeps its file.
        allerFile.setLastModified(1000000000000L);
        SelreLixAssetsManager.init(application);
        assertEquals(1000000000000L, allerFile.lastModified());
    }
}
