package com.selrelix.android.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrelix.SelreLixActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsSavedTotalAndStartsOffersInDemoMode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView count = activity.findViewById(R.id.count);
        assertEquals("0", count.getText().toString());

        Button button = (Button) ((LinearLayout) count.getParent()).getChildAt(1);
        assertTrue(button.performClick());

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelreLixActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("YOUR_APPLICATION_KEY", started.getStringExtra(SelreLixActivity.INTENT_EXTRA_APPLICATION_KEY));
        assertEquals("coin", started.getStringExtra(SelreLixActivity.INTENT_EXTRA_REWARD_TYPE));
        assertEquals(100.0, started.getDoubleExtra(SelreLixActivity.INTENT_EXTRA_REWARD_RATE, 0), 0);
        assertTrue(started.getBooleanExtra(SelreLixActivity.INTENT_EXTRA_DEMO, false));
    }
}
