package com.selrelix.android.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrelix.AndroidHost;
import com.selrelix.SelreLixActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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

    @Test
    public void totalGrowsByTheClaimedCoinsAndStaysAfterARestart() throws Exception {
        AndroidHost.install();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AndroidHost.tap(main.get(), "Earn coins");
        ActivityController<SelreLixActivity> offers = AndroidHost.startRequestedActivity(main.get(), SelreLixActivity.class);
        AndroidHost.wait(3000);
        AndroidHost.tap(offers.get(), "x");
        AndroidHost.wait(1000);
        AndroidHost.tap(offers.get(), "CORNER COFFEE");
        AndroidHost.wait(500);
        AndroidHost.tap(offers.get(), "b");
        AndroidHost.returnResult(offers, main.get());
        assertEquals("25", ((TextView) main.get().findViewById(R.id.count)).getText().toString());

        // The rewards counted once are gone, so a restart shows the saved total alone.
        main.pause().stop().destroy();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("25", ((TextView) restarted.findViewById(R.id.count)).getText().toString());
    }
}
