/*
 * Runs a full-screen offers flow in a FrameLayout built in code. It reads and checks the launch
 * intent, shows a splash screen, then the offers fragment, and can lay a welcome or details
 * fragment over it on the back stack. SelreLixActivityContext is the callback surface every
 * fragment gets. Requests go out through static SelreLix calls. While the activity is resumed,
 * results come back to a local broadcast receiver that hands them to processResponse. Device
 * registration leads to a location request, and a claimed footprint becomes a Reward. Rewards are
 * kept as JSON in preferences until the static getUnprocessedRewards reads, and by default clears,
 * them.
 */
package com.selrelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.selrelix.models.FhFootprint;
import com.selrelix.models.FhLocation;
import com.selrelix.ui.fragments.DetailsFragment;
import com.selrelix.ui.fragments.ISelreLixFragment;
import com.selrelix.ui.fragments.OffersFragment;
import com.selrelix.ui.fragments.SplashFragment;
import com.selrelix.ui.fragments.WelcomeFragment;
import com.selrelix.ui.views.BlockerView;
import com.selrelix.utils.JsonUtils;
import com.selrelix.utils.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class SelreLixActivity extends FragmentActivity {
    /**
     * Default progress dialog text, also reused by the no-argument showProgressDialog.
     */
    private static final String MESSAGE_PLEASE_WAIT = "Please wait...";

    /**
     * Alerted when a leave-footprint request fails with an exception, returns no response, or
     * returns a response carrying an error.
     */
    private static final String MESSAGE_CLAIM_NOT_AVAILABLE = "Sorry, we are unable to process your claim right now. Please try again later.";

    /**
     * Alerted when a claimed footprint converts to zero reward units after the rate is applied.
     */
    private static final String MESSAGE_OFFER_NOT_AVAILABLE = "Sorry, the offer is no longer available!";

    // region public static final fields

    public static final String INTENT_EXTRA_APPLICATION_KEY = "com.selrelix.intent.extra.APPLICATION_KEY";

    /**
     * Optional; read with default false and passed to SelreLix.setDemo.
     */
    public static final String INTENT_EXTRA_DEMO = "com.selrelix.intent.extra.DEMO";

    /**
     * Required; onCreate throws SelreLixException when it is absent.
     */
    public static final String INTENT_EXTRA_REWARD_TYPE = "com.selrelix.intent.extra.REWARD_TYPE";

    /**
     * Optional; when absent onCreate appends "s" to the singular, e.g. "coin" becomes "coins".
     */
    public static final String INTENT_EXTRA_REWARD_TYPE_PLURAL = "com.selrelix.intent.extra.REWARD_TYPE_PLURAL";

    /**
     * Read with a default of 0, so a missing extra fails the greater-than-1e-9 check in onCreate
     * and throws.
     */
    public static final String INTENT_EXTRA_REWARD_RATE = "com.selrelix.intent.extra.REWARD_RATE";

    /**
     * When true, a successful claim response closes the activity instead of showing the claim
     * toast.
     */
    public static final String INTENT_EXTRA_RETURN_AFTER_CLAIM = "com.selrelix.intent.extra.RETURN_AFTER_CLAIM";

    public static final String ACTION_PROCESS_CLAIM = "com.selrelix.action.PROCESS_CLAIM";

    // endregion

    private static final int FRAGMENT_CONTAINER_ID = 1000;

    // region private fields

    private SplashFragment splashFragment;

    /**
     * Created once in onCreate and reused; the splash fragment is later replaced by this same
     * instance.
     */
    private OffersFragment offersFragment;

    /**
     * Holds the most recent details fragment; each info click builds a new one.
     */
    private DetailsFragment detailsFragment;

    /**
     * Holds the most recent welcome fragment; each help click builds a new one.
     */
    private WelcomeFragment welcomeFragment;

    /**
     * Full-size overlay that is hidden by default; blockInput shows it above the fragment views.
     */
    private BlockerView blocker;

    private FragmentManager fragmentManager;

    private FrameLayout fragmentContainerLayout;

    /**
     * Built first in onCreate because onCreate, the receiver, finishActivity and onDestroy all use
     * it without a null check.
     */
    private ProgressDialog progressDialog;

    private String applicationKey;

    private boolean demo;

    private String rewardType;

    private String rewardTypePlural;

    private boolean returnAfterClaim;

    /**
     * The single context instance handed to every fragment the activity creates.
     */
    private ISelreLixActivityContext selreLixActivityContext;

    /**
     * False until a register-device response succeeds; it decides which request loadLocations
     * sends.
     */
    private boolean deviceRegistered;

    /**
     * Last list received from the server; after a claim it is replaced by a filtered copy, never
     * edited in place.
     */
    private List<FhLocation> locations;

    /**
     * Makes the first-run logic in onOffersFragmentResumed run only once per activity instance.
     */
    private boolean offersFragmentResumed;

    private SelreLixActivityPreferences preferences;

    /**
     * Loaded in onCreate; each successful claim appends to it and rewrites the whole list to
     * preferences.
     */
    private UnprocessedRewards unprocessedRewards;

    private double rewardRate;

    /**
     * Non-null only between onResume and onPause.
     */
    private SelreLixActionResponseReceiver selreLixActionResponseReceiver;

    // endregion

    // region public structs

    public static class Reward {
        /**
         * Filled with a random UUID by the constructor, so every reward gets a distinct id.
         */
        public String id;
        public String type;
        public String typePlural;
        public FhFootprint footprint;
        public double rate;
        /**
         * Whole reward units: the footprint value times the rate, truncated toward zero.
         */
        public int amount;

        public Reward() {
            id = UUID.randomUUID().toString();
        }
    }

    public static class UnprocessedRewards {
        /**
         * Serialized as a whole through JsonUtils into a single preference string.
         */
        public List<Reward> rewards;

        public UnprocessedRewards() {
            this.rewards = new ArrayList<Reward>();
        }
    }

    // endregion

    // region public interfaces

    public interface ISelreLixActivityContext {
        DisplayMetrics getDisplayMetrics();

        Resources getResources();

        boolean isPortrait();

        /**
         * In the activity's implementation this swaps the splash for the offers fragment after a
         * delay.
         */
        void onSplashFragmentAnimationComplete();

        void onOffersFragmentResumed();

        void onHelpButtonClick();

        Point getScreenDimension();

        void onOfferInfoButtonClick(FhLocation location, int[] buttonPosition);

        void onClaimButtonClick(FhLocation location);

        void getLocations();

        void finishActivity();

        void blockInput();

        void unblockInput();

        String getRewardType();

        String getRewardTypePlural();

        double getRewardRate();
    }

    // endregion

    // region private classes

    private class SelreLixActionResponseReceiver extends BroadcastReceiver {
        /**
         * Runs for every response broadcast and dismisses the progress dialog first. A response
         * counts as success only with no exception, a non-null response and a null error. On
         * failure, leave-footprint requests alert, while any other action clears the offers list
         * by passing null.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Exception requestException = (Exception) intent.getExtras().get(SelreLix.RESPONSE_REQUEST_EXCEPTION);
            String action = intent.getStringExtra(SelreLix.RESPONSE_REQUEST_ACTION);
            SelreLixResponse response = (SelreLixResponse) intent.getExtras().get(SelreLix.RESPONSE_DATA);

            hideProgressDialog();

            if (requestException == null && response != null && response.error == null) {
                processResponse(intent, response);
            }
            else {
                if (SelreLix.ACTION_LEAVE_FOOTPRINT.equals(action))
                    showAlertDialog(MESSAGE_CLAIM_NOT_AVAILABLE);
                else
                    offersFragment.setLocations(null);
            }
        }
    }

    /**
     * Every fragment calls back into the activity through this object; display values are measured
     * once, in the constructor.
     */
    public class SelreLixActivityContext implements ISelreLixActivityContext {
        private DisplayMetrics displayMetrics;

        private Point screenDimension;

        public SelreLixActivityContext() {
            displayMetrics = new DisplayMetrics();
            // Metrics are captured here only; getDisplayMetrics later returns this same object
            // without re-measuring.
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // region getting screen dimension for portrait orientation

            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;

            // if current orientation is landscape we swap width and height to get screen dimension as portrait orientation
            if (!isPortrait()) {
                // For example, landscape metrics of 1920x1080 give Point(1080, 1920), so
                // screenDimension is always portrait-shaped.
                width = displayMetrics.heightPixels;
                height = displayMetrics.widthPixels;
            }

            screenDimension = new Point(width, height);

            // endregion
        }

        /**
         * Returns the shared instance, so a caller that changes it changes it for all fragments.
         */
        public DisplayMetrics getDisplayMetrics() {
            return displayMetrics;
        }

        @Override
        public Resources getResources() {
            // Delegates to the activity so that isPortrait reads the activity's live
            // configuration.
            return SelreLixActivity.this.getResources();
        }

        @Override
        public boolean isPortrait() {
            // The screen's current shape, whatever the device's natural orientation.
            return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        }

        @Override
        public void onSplashFragmentAnimationComplete() {
            // The offers fragment replaces the splash 250 ms after the animation ends, also when the
            // user has left by then. Clearing splashFragment drops the reference to the replaced
            // fragment.
            SelreLixActivity.this.fragmentContainerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    splashFragment = null;
                    // commitAllowingStateLoss lets this delayed commit go through after
                    // onSaveInstanceState, where commit() would throw.
                    SelreLixActivity.this.fragmentManager.beginTransaction().replace(FRAGMENT_CONTAINER_ID, offersFragment).commitAllowingStateLoss();
                }
            }, 250);
        }

        /**
         * On first run, the back-stack listener is registered before the posted help click adds
         * the welcome fragment. That way the listener's entry snapshot excludes the welcome entry,
         * and popping that entry later triggers the location load. Otherwise locations load at
         * once.
         */
        @Override
        public void onOffersFragmentResumed() {
            if (!SelreLixActivity.this.offersFragmentResumed) {
                SelreLixActivity.this.offersFragmentResumed = true;

                // A null flag, as on a fresh install, counts as not presented.
                if (SelreLixActivity.this.preferences.welcomeScreenPresented != Boolean.TRUE) {
                    // once the Welcome screen is dismissed we can load offers
                    SelreLixActivity.this.fragmentManager.addOnBackStackChangedListener(new FragmentManagerBackStackChangedListener());
                }
                else {
                    loadLocations();
                }

                if (SelreLixActivity.this.preferences.welcomeScreenPresented != Boolean.TRUE) {
                    // displaying the Welcome screen with Help fragment as soon as the application starts
                    SelreLixActivity.this.fragmentContainerLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            selreLixActivityContext.onHelpButtonClick();
                        }
                    });
                }
            }
        }

        @Override
        public void onHelpButtonClick() {
            // The first presentation only fades in; later help clicks pass false.
            welcomeFragment = new WelcomeFragment();
            welcomeFragment.setActivityContext(this);
            welcomeFragment.setFadeInOnly(preferences.welcomeScreenPresented != Boolean.TRUE);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Added over the current fragment rather than replacing it, with a back-stack entry so
            // back removes only this overlay.
            fragmentTransaction.add(FRAGMENT_CONTAINER_ID, welcomeFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }

        @Override
        public Point getScreenDimension() {
            return screenDimension;
        }

        public void onOfferInfoButtonClick(FhLocation location, int[] buttonPosition) {
            // Added on top with a back-stack entry, like the welcome screen; the button position
            // is passed through unchanged.
            detailsFragment = new DetailsFragment();
            detailsFragment.setActivityContext(this);
            detailsFragment.setLocation(location, buttonPosition);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(FRAGMENT_CONTAINER_ID, detailsFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }

        @Override
        public void onClaimButtonClick(FhLocation location) {
            // The dialog stays up until a response broadcast reaches the receiver, which hides it
            // on success and failure alike.
            showProgressDialog();

            Bundle parameters = new Bundle();
            parameters.putString(SelreLix.REQUEST_PARAM_LOCATION_ID, location.id);

            // The result arrives asynchronously and is handled in processResponse under the
            // leave-footprint action.
            SelreLix.leaveFootprint(parameters);
        }

        @Override
        public void getLocations() {
            SelreLixActivity.this.loadLocations();
        }

        @Override
        public void finishActivity() {
            // The dialog is dismissed before finishing so it is not left attached to a closing
            // window.
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            SelreLixActivity.this.finish();
        }

        @Override
        public void blockInput() {
            // bringToFront raises the blocker above the fragment views that share its container,
            // so it covers them.
            blocker.bringToFront();
            blocker.setVisibility(View.VISIBLE);
        }

        @Override
        public void unblockInput() {
            blocker.setVisibility(View.GONE);
        }

        @Override
        public String getRewardType() {
            return rewardType;
        }

        @Override
        public String getRewardTypePlural() {
            return rewardTypePlural;
        }

        @Override
        public double getRewardRate() {
            return rewardRate;
        }
    }

    private class FragmentManagerBackStackChangedListener implements FragmentManager.OnBackStackChangedListener {
        /**
         * The back-stack size when the listener is created, taken before the welcome screen is
         * pushed.
         */
        private final int entries = fragmentManager.getBackStackEntryCount();

        @Override
        public void onBackStackChanged() {
            // The welcome screen's own push is not its dismissal, which takes its entry off again.
            if (fragmentManager.getBackStackEntryCount() > entries)
                return;

            // The listener removes itself, so it runs on the first dismissal only. It then records
            // the welcome screen as presented, saves that, and loads locations.
            SelreLixActivity.this.fragmentManager.removeOnBackStackChangedListener(this);
            SelreLixActivity.this.preferences.welcomeScreenPresented = true;
            SelreLixActivity.this.preferences.save();
            SelreLixActivity.this.loadLocations();
        }
    }

    /**
     * Both fields persist through save(); unprocessedRewards holds the JSON string of an
     * UnprocessedRewards.
     */
    private static class SelreLixActivityPreferences extends Preferences {
        public Boolean welcomeScreenPresented;

        public String unprocessedRewards;

        private SelreLixActivityPreferences(Context context) {
            super(context);
        }
    }

    // endregion

    // region overridden methods

    public static UnprocessedRewards getUnprocessedRewards(Context context) {
        // Reading through this overload also clears the stored rewards, so a second call returns
        // an empty list.
        return getUnprocessedRewards(context, true);
    }

    /**
     * Each call builds its own preferences from the context. The list is loaded before any delete,
     * so it is still returned after the stored copy is cleared.
     */
    public static UnprocessedRewards getUnprocessedRewards(Context context, boolean delete) {
        SelreLixActivityPreferences preferences = new SelreLixActivityPreferences(context);
        UnprocessedRewards unprocessedRewards = loadUnprocessedRewards(preferences);

        if (delete)
            deleteUnprocessedRewards(context);

        return unprocessedRewards;
    }

    public static void deleteUnprocessedRewards(Context context) {
        SelreLixActivityPreferences preferences = new SelreLixActivityPreferences(context);
        preferences.unprocessedRewards = null;
        preferences.save();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // While paused no receiver is registered, so responses sent during that time are not
        // handled by this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(selreLixActionResponseReceiver);
        selreLixActionResponseReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh receiver is registered on every resume, matching the unregister in onPause.
        IntentFilter intentFilter = new IntentFilter(SelreLix.ACTION_RECEIVE_RESPONSE);
        selreLixActionResponseReceiver = new SelreLixActionResponseReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(selreLixActionResponseReceiver, intentFilter);
    }

    @Override
    public void finish() {
        // Every finish, including back navigation and finishActivity, reports RESULT_OK to the
        // caller.
        setResult(Activity.RESULT_OK);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(MESSAGE_PLEASE_WAIT);
        // Back can cancel the dialog without cancelling the request; the receiver still handles
        // the result.
        progressDialog.setCancelable(true);

        // region reading values from the intent

        Intent intent = getIntent();
        applicationKey = intent.getStringExtra(INTENT_EXTRA_APPLICATION_KEY);
        demo = intent.getBooleanExtra(INTENT_EXTRA_DEMO, false);
        rewardType = intent.getStringExtra(INTENT_EXTRA_REWARD_TYPE);
        rewardTypePlural = intent.getStringExtra(INTENT_EXTRA_REWARD_TYPE_PLURAL);
        rewardRate = intent.getDoubleExtra(INTENT_EXTRA_REWARD_RATE, 0);
        // Read before validation so the checks below see the raw intent values.
        returnAfterClaim = intent.getBooleanExtra(INTENT_EXTRA_RETURN_AFTER_CLAIM, false);

        // endregion

        // region input values validation

        if (applicationKey == null)
            throw new SelreLixException("Application Key was not set.");

        // validating reward type
        if (rewardType == null)
            throw new SelreLixException("Reward type must be set.");

        // if plural form was not provided we add 's' to the singular form
        if (rewardTypePlural == null)
            rewardTypePlural = rewardType + "s";

        // validating reward rate
        if (rewardRate <= 1e-9)
            throw new SelreLixException("Reward rate must be greater than 0.");

        // endregion

        SelreLix.init(getApplication());
        // Demo mode is set after init.
        SelreLix.setDemo(demo);
        SelreLixAssetsManager.init(this);

        // Must run before setContentView, which the framework requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // creating interface with basic information about current activity
        selreLixActivityContext = new SelreLixActivityContext();

        // creating or reading preferences
        preferences = new SelreLixActivityPreferences(this);

        // loading unprocessed claims
        unprocessedRewards = loadUnprocessedRewards(preferences);

        // creating fragments:
        // 1. offers fragment that will display locations with offers nearby
        offersFragment = new OffersFragment();
        // The offers fragment gets the context now, though it is shown only after the splash
        // animation.
        offersFragment.setActivityContext(selreLixActivityContext);

        // 2. fragment container that will host current fragment
        fragmentContainerLayout = new FrameLayout(this);
        // The id lets every fragment transaction target this programmatically created layout.
        fragmentContainerLayout.setId(FRAGMENT_CONTAINER_ID);

        setContentView(fragmentContainerLayout);

        // 3. blocker
        blocker = new BlockerView(this);
        blocker.setVisibility(View.GONE);
        // Full-size layout params let the blocker cover the whole container once visible.
        blocker.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The blocker shares the container with fragment views, which is why blockInput must bring
        // it to front.
        fragmentContainerLayout.addView(blocker);

        // flag indicates whether current activity has to be loaded in mode start new or continue
        boolean startNew;

        // getting fragment manager and fragments that are already displayed on screen
        fragmentManager = getSupportFragmentManager();
        // A null list is taken to mean nothing is attached, such as a first launch.
        List<Fragment> fragments = fragmentManager.getFragments();

        // no fragments displayed on screen - need to start over
        startNew = fragments == null;

        // if some fragments are already displayed on screen
        if (!startNew) {
            // if any of the child fragments that implement ISelreLixFragment interface
            // has no activityContext set then we need to kill all fragments and start over
            // from the splash screen
            for (Fragment fragment : fragments) {
                if (fragment instanceof ISelreLixFragment) {
                    // A fragment with no context cannot reach the activity, so one such fragment
                    // sends the whole flow back to the splash.
                    if (((ISelreLixFragment) fragment).getActivityContext() == null) {
                        startNew = true;
                        break;
                    }
                }
            }
        }

        if (startNew) {
            // start new always takes user to the Splash fragment
            splashFragment = new SplashFragment();
            splashFragment.setActivityContext(selreLixActivityContext);

            // Replace removes whatever fragments the container holds before adding the splash.
            fragmentManager.beginTransaction().replace(FRAGMENT_CONTAINER_ID, splashFragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A claim still waiting leaves the dialog up; it goes with the window.
        hideProgressDialog();
        // Paired with SelreLixAssetsManager.init in onCreate.
        SelreLixAssetsManager.cleanup();
    }

    // endregion

    // region private methods

    private void loadLocations() {
        // The first call only registers the device. The register response then calls this again
        // with deviceRegistered true, so locations are requested on that second pass.
        offersFragment.beginLoading();

        if (deviceRegistered)
            SelreLix.getLocations(null);
        else
            SelreLix.registerDevice(applicationKey, null);
    }

    private void showAlertDialog(String message) {
        // Simple one-button dialog whose OK only dismisses it.
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();

        alertDialog.show();
    }

    private void processResponse(Intent intent, SelreLixResponse response) {
        String action = intent.getStringExtra(SelreLix.RESPONSE_REQUEST_ACTION);

        if (SelreLix.ACTION_REGISTER_DEVICE.equals(action)) {
            // Set before loadLocations so that call requests locations rather than registering
            // again.
            deviceRegistered = true;
            loadLocations();
        }
        else if (SelreLix.ACTION_GET_LOCATIONS.equals(action)) {
            // May be null. For a non-empty list the toast reads "1 offer found." or, for three, "3
            // offers found."; the list goes to the fragment either way.
            locations = response.getResultByKey("locations", List.class);

            if (locations != null && !locations.isEmpty()) {
                int numberOfLocations = locations.size();
                Toast.makeText(this, String.valueOf(numberOfLocations) + " offer" + (numberOfLocations == 1 ? "" : "s")
                               + " found.", Toast.LENGTH_LONG).show();
            }

            offersFragment.setLocations(locations);
        }
        else if (SelreLix.ACTION_LEAVE_FOOTPRINT.equals(action)) {
            String message = null;

            FhFootprint footprint = response.getResultByKey("footprint", FhFootprint.class);

            if (footprint != null) {
                // Truncation example: a value of 2.5 with rate 1.5 gives 3.75, so amount 3; a
                // value of 0.5 with rate 1 gives 0, which is answered with the not-available
                // alert.
                int amount = (int) (footprint.value.doubleValue() * rewardRate);

                if (amount == 0) {
                    showAlertDialog(MESSAGE_OFFER_NOT_AVAILABLE);
                }
                else {
                    // The singular is used only for exactly one unit; the stored reward keeps both
                    // forms.
                    String type = amount == 1 ? rewardType : rewardTypePlural;

                    Reward reward = new Reward();
                    reward.type = rewardType;
                    reward.typePlural = rewardTypePlural;
                    reward.footprint = footprint;
                    reward.rate = rewardRate;
                    reward.amount = amount;

                    message = "You have claimed " + amount + " " + type + "!";

                    unprocessedRewards.rewards.add(reward);
                    // The whole list is rewritten to preferences after each claim, so earlier
                    // unprocessed rewards survive.
                    saveUnprocessedRewards(preferences, unprocessedRewards);
                }
            }

            // removing current location from the list so we don't display it anymore
            if (locations != null && footprint != null) {
                // The claimed location drops out of the list even when the amount was 0, as long
                // as a footprint came back.
                List<FhLocation> oldLocations = locations;
                locations = new ArrayList<FhLocation>();
                for (FhLocation location : oldLocations) {
                    if (!location.id.equals(footprint.locationId))
                        locations.add(location);
                }
                offersFragment.setLocations(locations);
            }

            // When the caller asked to return after a claim, the activity closes without showing
            // the toast, and finish() reports RESULT_OK. A claim that gave nothing has no message.
            if (returnAfterClaim) {
                selreLixActivityContext.finishActivity();
            }
            else if (message != null) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    // endregion

    // region progress dialog methods

    private void showProgressDialog() {
        showProgressDialog(MESSAGE_PLEASE_WAIT);
    }

    private void showProgressDialog(String message) {
        // The message is updated even when the dialog is already showing; show() is skipped in
        // that case.
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideProgressDialog() {
        // Safe to call repeatedly; it dismisses only a dialog that is showing.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    // endregion

    // region serialization utils

    private static UnprocessedRewards loadUnprocessedRewards(SelreLixActivityPreferences preferences) {
        // A missing value or any parse failure falls through to an empty container, so corrupt
        // stored JSON reads as zero rewards.
        try {
            if (preferences.unprocessedRewards != null)
                return JsonUtils.objectFromJson(new JSONObject(preferences.unprocessedRewards), UnprocessedRewards.class);
        }
        catch (Exception ex) {
        }

        return new UnprocessedRewards();
    }

    private static void saveUnprocessedRewards(SelreLixActivityPreferences preferences, UnprocessedRewards unprocessedRewards) {
        try {
            // If serialization throws, the stored string keeps its previous value and the failure
            // is ignored.
            preferences.unprocessedRewards = JsonUtils.objectToJson(unprocessedRewards).toString();
            preferences.save();
        }
        catch (Exception ex) {
        }
    }

    // endregion
}
