/*
 * Drives the SDK's screens from the demo app or a host intent and checks what the user would see.
 * setUp resets the host, and each test opens the screen with openFromDemo, openOffers or a host
 * intent. It then taps shown text, lets the host work with AndroidHost.wait, and reads texts from
 * the window's decor view. The fields main, started and activity carry screens between the helpers
 * within one test. main is reused when a test opens the offers a second time. The fix starts at
 * the centre of the stub's offers, and tests move it with setFix before the request that should
 * use it.
 */
package com.selrelix;

import static com.selrelix.AndroidHost.findText;
import static com.selrelix.AndroidHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selrelix.android.demo.MainActivity;
import com.selrelix.ui.fragments.SplashFragment;
import com.selrelix.ui.views.DetailsMapView;
import com.selrelix.ui.views.PullToRefreshListView;
import com.selrelix.ui.views.SelreLixThrobber;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen flow, started from the demo app or by a host app's intent, driven as a user would,
 * against the offers API stub.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SelreLixActivityTest {
    /**
     * The banner shown when no offer is within claim range. Its text is also what tap and findText
     * search for.
     */
    private static final String NOT_IN_RANGE = "Go to one of the following locations to claim your reward.";

    private Application application;
    private ActivityController<MainActivity> main;
    private ActivityController<SelreLixActivity> started;
    private SelreLixActivity activity;

    @Before
    public void setUp() throws Exception {
        AndroidHost.install();
        application = RuntimeEnvironment.getApplication();
    }

    private SelreLixActivity openFromDemo() throws Exception {
        // Built once per test, so a second opening starts from the same caller that received the
        // first screen's result.
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
        }
        tap(main.get(), "Earn coins");
        started = AndroidHost.startRequestedActivity(main.get(), SelreLixActivity.class);
        activity = started.get();
        // Three seconds of looper time cover the splash and the first load.
        AndroidHost.wait(3000);
        return activity;
    }

    /**
     * Opens the offers from the demo app and closes the welcome that the first start shows.
     */
    private SelreLixActivity openOffers() throws Exception {
        openFromDemo();
        closeWelcome();
        return activity;
    }

    private void closeWelcome() throws Exception {
        // Closing the welcome starts the offers load, which the one-second wait lets the host
        // finish.
        tap(activity, "x");
        AndroidHost.wait(1000);
    }

    private Intent hostIntent() {
        Intent intent = new Intent(application, SelreLixActivity.class);
        // A complete set of extras: key, reward type and a rate above 0. Each refusal check
        // removes one of them.
        intent.putExtra(SelreLixActivity.INTENT_EXTRA_APPLICATION_KEY, "host-key");
        intent.putExtra(SelreLixActivity.INTENT_EXTRA_REWARD_TYPE, "coin");
        intent.putExtra(SelreLixActivity.INTENT_EXTRA_REWARD_RATE, 100.0);
        return intent;
    }

    private View screen() {
        return activity.getWindow().getDecorView();
    }

    /**
     * The shown face of the offer row with this name.
     */
    private View row(String name) {
        // Searching inside the returned view keeps later findText calls to one row, so another
        // row's amount cannot match.
        return AndroidHost.clickable(findText(screen(), name));
    }

    /**
     * Depth-first in child order, unlike findText, and it ignores visibility, so the first match
     * in the tree is returned even when hidden.
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof test in the loop condition makes a plain View skip the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findView(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void pullDown() {
        PullToRefreshListView list = findView(screen(), PullToRefreshListView.class);
        // All three events share one down time, which ties them into one gesture.
        long time = SystemClock.uptimeMillis();
        // Down at y 50 and up at y 350: 300 px of travel opens the throbber 150 px. That is
        // clamped to the full height, and only a full height starts a refresh on release.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 50, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 100, 350, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 100, 350, 0));
    }

    private void assertRefused(Intent intent, String message) {
        // fail throws an AssertionError, which the RuntimeException catch does not swallow, so a
        // start that succeeds fails the test.
        try {
            Robolectric.buildActivity(SelreLixActivity.class, intent).setup();
            fail();
        } catch (RuntimeException e) {
            Throwable cause = e;
            // The exception arrives wrapped by the activity start, so causes are unwrapped until a
            // SelreLixException appears.
            while (!(cause instanceof SelreLixException)) {
                cause = cause.getCause();
            }
            assertEquals(message, cause.getMessage());
        }
    }

    @Test
    public void startChecksTheExtrasInstallsTheAssetsAndShowsOffersAfterTheSplash() throws Exception {
        Intent intent = hostIntent();
        intent.removeExtra(SelreLixActivity.INTENT_EXTRA_APPLICATION_KEY);
        assertRefused(intent, "Application Key was not set.");
        intent = hostIntent();
        intent.removeExtra(SelreLixActivity.INTENT_EXTRA_REWARD_TYPE);
        assertRefused(intent, "Reward type must be set.");
        intent = hostIntent();
        intent.removeExtra(SelreLixActivity.INTENT_EXTRA_REWARD_RATE);
        assertRefused(intent, "Reward rate must be greater than 0.");

        main = Robolectric.buildActivity(MainActivity.class).setup();
        tap(main.get(), "Earn coins");
        activity = AndroidHost.startRequestedActivity(main.get(), SelreLixActivity.class).get();
        // The first start writes the assets into files/com.selrelix, and the test expects 16
        // entries there.
        assertEquals(16, new File(activity.getFilesDir(), "com.selrelix").list().length);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(1000) instanceof SplashFragment);
        View text = (View) findText(screen(), "Feet").getParent();
        boolean animated = false;
        // Polls for up to one second of looper time, 50 ms a step, until the parent of the Feet
        // text is animating.
        for (int i = 0; i < 20 && !animated; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            animated = text.getAnimation() != null;
        }
        assertTrue(animated);

        // The offers load once the welcome of the first start is closed.
        AndroidHost.wait(3000);
        closeWelcome();
        assertNotNull(findText(screen(), "CORNER COFFEE"));
    }

    @Test
    public void leavingAsTheSplashEndsShowsTheOffersOnReturn() throws Exception {
        // Started straight from a host intent, with no demo activity as the caller.
        started = Robolectric.buildActivity(SelreLixActivity.class, hostIntent()).setup();
        activity = started.get();
        SplashFragment splash = (SplashFragment) activity.getSupportFragmentManager().findFragmentById(1000);
        // Ends the splash by hand, then pauses, saves and stops the activity at once, so the
        // screen change meets an activity that is leaving.
        splash.getActivityContext().onSplashFragmentAnimationComplete();
        started.pause().saveInstanceState(new Bundle()).stop();
        AndroidHost.wait(500);

        started.restart().resume();
        AndroidHost.wait(3000);
        closeWelcome();
        assertNotNull(findText(screen(), "CORNER COFFEE"));
    }

    @Test
    public void welcomeShowsOnTheFirstStartOnlyAndFromTheHelpButton() throws Exception {
        openFromDemo();
        assertNotNull(findText(screen(), "WELCOME TO SELRELIX!"));
        ViewPager pager = findView(screen(), ViewPager.class);
        assertEquals(4, pager.getAdapter().getCount());
        // The pager's controls are found by their texts: f is next, the first child of next's
        // parent is previous, and o is the selected dot.
        View next = findText(screen(), "f");
        View previous = ((ViewGroup) next.getParent()).getChildAt(0);
        // On the first page previous is hidden. After one next it shows, and the selected dot
        // moves to index 1.
        assertEquals(View.INVISIBLE, previous.getVisibility());

        tap(activity, "f");
        AndroidHost.wait(500);
        assertEquals(1, pager.getCurrentItem());
        View selectedDot = findText(screen(), "o");
        assertEquals(1, ((ViewGroup) selectedDot.getParent()).indexOfChild(selectedDot));
        assertEquals(View.VISIBLE, previous.getVisibility());
        // Two more taps reach the last of the 4 pages, where next is hidden. SHOW OFFERS! then
        // closes the welcome.
        tap(activity, "f");
        tap(activity, "f");
        AndroidHost.wait(500);
        assertEquals(View.INVISIBLE, next.getVisibility());
        tap(activity, "SHOW OFFERS!");
        AndroidHost.wait(1000);
        assertNull(findText(screen(), "WELCOME TO SELRELIX!"));

        // The next start remembers the first; the help button brings the welcome back.
        tap(activity, "b");
        // b finishes the screen with a result. returnResult takes it down and hands the result to
        // the demo, so openFromDemo can start it again from the same main.
        AndroidHost.returnResult(started, main.get());
        openFromDemo();
        assertNull(findText(screen(), "WELCOME TO SELRELIX!"));
        tap(activity, "i");
        AndroidHost.wait(1000);
        assertNotNull(findText(screen(), "WELCOME TO SELRELIX!"));
        closeWelcome();
        assertNull(findText(screen(), "WELCOME TO SELRELIX!"));
    }

    @Test
    public void offersListShowsTheOffersNearTheFix() throws Exception {
        openOffers();
        assertEquals("5 offers found.", ShadowToast.getTextOfLatestToast());
        View coffee = row("CORNER COFFEE");
        assertNotNull(findText(coffee, "25"));
        assertNotNull(findText(coffee, "coins"));
        assertNotNull(findText(coffee, "CLAIM"));
        // The amount is the offer's reward times the rate of 100, and a reward under one coin
        // shows 0. EMPIRE DELI's single coin is written in the singular.
        assertNotNull(findText(row("PENNY KIOSK"), "0"));
        assertNotNull(findText(row("PENNY KIOSK"), "coins"));
        View books = row("MIDTOWN BOOKS");
        assertNotNull(findText(books, "50"));
        assertNotNull(findText(books, "745 7th Ave"));
        assertNotNull(findText(books, "0.5 miles"));
        // A row out of claim range shows its address and distance in place of CLAIM.
        assertNull(findText(books, "CLAIM"));
        assertNotNull(findText(row("EMPIRE DELI"), "1"));
        assertNotNull(findText(row("EMPIRE DELI"), "coin"));
        // The banner stays hidden because at least one offer is within range.
        assertNull(findText(screen(), NOT_IN_RANGE));
    }

    @Test
    public void offersShowNotInRangeNoOffersAndNoConnectionAndReloadOnPullOrTap() throws Exception {
        // 130 m north of Corner Coffee: none within 100 m.
        AndroidHost.setFix(AndroidHost.fix(40.759469, -73.985600, 10));
        openOffers();
        // About 130 m shows as 0.08 miles, since 130 / 1609 is about 0.081.
        assertNotNull(findText(screen(), NOT_IN_RANGE));
        assertNotNull(findText(row("CORNER COFFEE"), "0.08 miles"));
        assertNotNull(findText(row("PENNY KIOSK"), "0.1 miles"));

        // A mile north of Midtown Books; tapping the banner reloads.
        AndroidHost.setFix(AndroidHost.fix(40.775870, -73.977600, 10));
        tap(activity, NOT_IN_RANGE);
        AndroidHost.wait(500);
        // At about a mile the unit is singular, with one decimal: 1.0 mile.
        assertNotNull(findText(row("MIDTOWN BOOKS"), "1.0 mile"));

        // Far from every offer; pulling the list down shows the throbber and reloads.
        AndroidHost.setFix(AndroidHost.fix(41.5, -75.0, 10));
        pullDown();
        SelreLixThrobber throbber = findView(screen(), SelreLixThrobber.class);
        // Right after the release the throbber is open and fading in. After the wait, the end of
        // the load has closed it.
        assertTrue(throbber.getLayoutParams().height > 0);
        assertNotNull(throbber.getAnimation());
        AndroidHost.wait(500);
        // getHeight is the laid-out height, so it reads 0 only after a layout with the closed
        // params.
        assertEquals(0, throbber.getHeight());
        assertNotNull(findText(screen(),
                "There are currently no offers within 20 miles of you. Please check back later; new offers added daily."));

        // A fix too coarse to use fails the request.
        AndroidHost.setFix(AndroidHost.fix(40.758, -73.9855, 500));
        pullDown();
        AndroidHost.wait(500);
        assertNotNull(findText(screen(),
                "We are unable to find offers at this time. Please check your network connection or turn on your phone's location services."));
    }

    @Test
    public void detailsShowTheOfferWithItsHoursAndCachedMap() throws Exception {
        openOffers();
        tap(activity, "MIDTOWN BOOKS");
        AndroidHost.wait(1000);
        assertNotNull(findText(screen(), "OFFER DETAILS"));
        assertNotNull(findText(screen(), "50 coins"));
        assertNotNull(findText(screen(), "Midtown Books"));
        assertNotNull(findText(screen(), "(212) 555-0103"));
        assertTrue(findText(screen(), "Yes") != null || findText(screen(), "No") != null);
        // Hours are searched inside the row of their day label, so MON cannot match FRI's hours.
        // No SUN row is shown for this offer.
        assertNotNull(findText((View) findText(screen(), "MON").getParent(), "10:00 AM ~ 9:00 PM"));
        assertNotNull(findText((View) findText(screen(), "FRI").getParent(), "10:00 AM ~ 10:00 PM"));
        assertNull(findText(screen(), "SUN"));
        // The static map comes through the maps host, which AndroidHost routes to the stub's
        // placeholder map.
        ImageView map = findView(findView(screen(), DetailsMapView.class), ImageView.class);
        assertEquals(View.VISIBLE, map.getVisibility());
        assertNotNull(map.getDrawable());

        // Registers an app that handles geo view intents, so the map tap finds an activity to
        // start.
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(new ComponentName("maps.app", "maps.app.Map"));
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(new ComponentName("maps.app", "maps.app.Map"), geo);
        tap(activity, "l");
        Intent launched = shadowOf(activity).getNextStartedActivity();
        // The geo URI carries the offer's coordinates to six decimals and its name with spaces
        // written as +.
        assertTrue(launched.getDataString().startsWith("geo:0,0?q=40.761400,-73.977600(Midtown+Books)"));

        tap(activity, "c");
        AndroidHost.wait(1000);
        assertNull(findText(screen(), "OFFER DETAILS"));

        // A second opening takes the map from the cache, with no download.
        tap(activity, "MIDTOWN BOOKS");
        // Looper time only, with no runUntilIdle, so any started download service would stay
        // queued and be seen below.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // No started service means the map came from the cache.
        assertNull(shadowOf(application).peekNextStartedService());
        map = findView(findView(screen(), DetailsMapView.class), ImageView.class);
        assertEquals(View.VISIBLE, map.getVisibility());
    }

    @Test
    public void claimingStoresTheRewardOrShowsWhyNot() throws Exception {
        openOffers();
        // Claimed from too far: the API refuses.
        AndroidHost.setFix(AndroidHost.fix(40.7614, -73.9776, 10));
        tap(activity, "CORNER COFFEE");
        AndroidHost.wait(500);
        assertEquals("Sorry, we are unable to process your claim right now. Please try again later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A refused claim leaves the row in the list.
        assertNotNull(findText(screen(), "CORNER COFFEE"));

        // Back at the centre of the offers, the claim goes through and the row leaves the list.
        AndroidHost.setFix(AndroidHost.fix(40.758, -73.9855, 10));
        tap(activity, "CORNER COFFEE");
        AndroidHost.wait(500);
        assertEquals("You have claimed 25 coins!", ShadowToast.getTextOfLatestToast());
        assertNull(findText(screen(), "CORNER COFFEE"));
        // Passing false reads the stored rewards without removing them.
        SelreLixActivity.Reward reward = SelreLixActivity.getUnprocessedRewards(activity, false).rewards.get(0);
        assertEquals(25, reward.amount);
        assertEquals("loc-1", reward.footprint.locationId);

        // 0.004 at rate 100 is not a whole coin.
        tap(activity, "PENNY KIOSK");
        AndroidHost.wait(500);
        assertEquals("Sorry, the offer is no longer available!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Still one reward, so the refused claim stored nothing.
        assertEquals(1, SelreLixActivity.getUnprocessedRewards(activity, false).rewards.size());
    }

    @Test
    public void returnAfterClaimClosesTheScreenWithTheClaim() throws Exception {
        Intent intent = hostIntent();
        // With this extra, a successful claim finishes the screen with RESULT_OK.
        intent.putExtra(SelreLixActivity.INTENT_EXTRA_RETURN_AFTER_CLAIM, true);
        activity = Robolectric.buildActivity(SelreLixActivity.class, intent).setup().get();
        AndroidHost.wait(3000);
        closeWelcome();
        tap(activity, "CORNER COFFEE");
        AndroidHost.wait(500);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void backButtonClosesTheScreenWithResultOk() throws Exception {
        openOffers();
        tap(activity, "b");
        // The finish happens on the tap itself, with no wait for the host.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void unprocessedRewardsAreKeptUntilDeleted() throws Exception {
        openOffers();
        tap(activity, "CORNER COFFEE");
        AndroidHost.wait(500);
        // Reads with false keep the reward. The one-argument call returns it and removes it, so
        // the next read is empty.
        assertEquals(1, SelreLixActivity.getUnprocessedRewards(application, false).rewards.size());
        assertEquals(1, SelreLixActivity.getUnprocessedRewards(application, false).rewards.size());
        assertEquals(1, SelreLixActivity.getUnprocessedRewards(application).rewards.size());
        assertEquals(0, SelreLixActivity.getUnprocessedRewards(application, false).rewards.size());

        // The reload brings Corner Coffee back, and its new claim is stored again.
        // deleteUnprocessedRewards then empties the store without reading it.
        pullDown();
        AndroidHost.wait(500);
        tap(activity, "CORNER COFFEE");
        AndroidHost.wait(500);
        assertFalse(SelreLixActivity.getUnprocessedRewards(application, false).rewards.isEmpty());
        SelreLixActivity.deleteUnprocessedRewards(application);
        assertEquals(0, SelreLixActivity.getUnprocessedRewards(application, false).rewards.size());
    }
}
