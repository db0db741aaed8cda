package com.selrelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.internal.DoNotInstrument;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    // Kept as the JVM loads it, so its constant stays final as on a device.
    @DoNotInstrument
    public static class AllTypes extends Preferences {
        public static final String KIND = "all types";
        public String text;
        public int count;
        public Long stamp;
        public boolean flag;
        public Float ratio;
        public double rate;
        public Boolean seen;

        public AllTypes(Context context) {
            super(context);
        }
    }

    @Test
    public void savesAndLoadsEachTypeAndNullRemovesTheValue() {
        Context context = RuntimeEnvironment.getApplication();
        AllTypes saved = new AllTypes(context);
        saved.text = "hello";
        saved.count = 42;
        saved.stamp = 1765000000000L;
        saved.flag = true;
        saved.ratio = 0.5f;
        saved.rate = 123.456789;
        saved.seen = Boolean.TRUE;
        saved.save();

        AllTypes loaded = new AllTypes(context);
        assertEquals("hello", loaded.text);
        assertEquals(42, loaded.count);
        assertEquals(Long.valueOf(1765000000000L), loaded.stamp);
        assertTrue(loaded.flag);
        assertEquals(0.5f, loaded.ratio, 0);
        assertEquals(123.456789, loaded.rate, 0);
        assertEquals(Boolean.TRUE, loaded.seen);

        loaded.text = null;
        loaded.save();
        assertNull(new AllTypes(context).text);
    }
}
