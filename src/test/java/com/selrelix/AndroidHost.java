/*
 * Each test calls install first to reset the shared state, then drives the app and calls
 * runUntilIdle or wait to let the host catch up. runUntilIdle is the hub. It moves started service
 * intents onto the single worker thread, hands the fix to any location thread blocked waiting, and
 * idles the main looper, looping until nothing is pending. The fix, the worker's pending futures,
 * the service and the answered location threads are static and outlive a test, which is why
 * install resets them. The view helpers find and tap texts the way a user sees the screen.
 */
package com.selrelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import offersapi.OffersApiStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the Android host's part, which Robolectric only records: it starts the offers API
 * stub once per JVM and points com.selrelix.URL_API at it, runs each SelreLixService intent the app
 * starts on the service's one worker thread, answers each location request with a GPS fix, starts
 * the activity the app asks for and hands its result back, gives the device's settings, and routes
 * the maps host to the stub's placeholder map. The tests and the start share it.
 */
public final class AndroidHost {
    /**
     * A JVM-wide system property rather than a static field, so every sandbox in the JVM finds the
     * one stub.
     */
    private static final String STUB_URL_PROPERTY = "com.selrelix.stub.url";
    private static final String MAPS_HOST = "maps.google.com";
    /**
     * The setting for the device's position: "lat,lon", or "none" for no fix. The default is the
     * centre of the stub's offers.
     */
    private static final String FIX_PROPERTY = "selrelix.fix";
    private static final String DEFAULT_FIX = "40.758000,-73.985500";

    /**
     * One thread, so the service's intents run one after another, in the order they were started.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Futures of intents still running or not yet checked. runUntilIdle rethrows their failures
     * and drops the finished ones.
     */
    private static final List<Future<?>> requests = new ArrayList<>();
    /**
     * Weakly keyed, so dead location threads drop out. A thread in this set has already been given
     * its fix.
     */
    private static final Set<Thread> answeredLocationRequests = Collections.newSetFromMap(new WeakHashMap<>());
    private static SelreLixService service;
    private static Location fix;

    private AndroidHost() {}

    /**
     * Call first in each test, before anything touches SelreLix.
     */
    public static void install() throws Exception {
        // Every test points the app's API base URL at the stub, starting the stub if this is the
        // first call.
        ShadowSystemProperties.override("com.selrelix.URL_API", stubUrl());
        // Frames come as the clock moves, and draw the views as a device does: the app's
        // endlessly repeated animations would otherwise never let the clock move on.
        ShadowChoreographer.setPaused(true);
        ShadowView.setUseRealDrawTraversals(true);
        // The support library's broadcast manager outlives a test with the receivers of its
        // activities.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Application application = RuntimeEnvironment.getApplication();
        // Mock locations off, and a fixed ANDROID_ID, which ActionBaseTest expects as the tracking
        // id.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1e0c2a9d3b4e71");
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        // Read as lat,lon with 10 m accuracy. For example, the default gives latitude 40.758 and
        // longitude -73.9855. Any value other than none must hold two comma-separated numbers, or
        // parseDouble throws.
        String setting = System.getProperty(FIX_PROPERTY, DEFAULT_FIX);
        setFix(setting.equals("none") ? null
                : fix(Double.parseDouble(setting.split(",")[0]), Double.parseDouble(setting.split(",")[1]), 10));
        // The service is built again on the first started intent, so no object or pending work
        // carries over from the last test.
        requests.clear();
        service = null;
    }

    /**
     * Starts the stub on the first call in this JVM; later calls, from any sandbox, get its URL.
     */
    public static synchronized String stubUrl() throws Exception {
        // The property is the only sign of a started stub, so the check and the start run together
        // under the class lock.
        String url = System.getProperty(STUB_URL_PROPERTY);
        if (url == null) {
            url = OffersApiStub.start(new File("stubs/offersapi")).url();
            System.setProperty(STUB_URL_PROPERTY, url);
            // The factory can be set only once per JVM, so it is installed with the one stub
            // start. Protocols other than https get null and keep their default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL target) throws IOException {
                    // Only the maps host is routed. Any other https host fails as if it could not
                    // be resolved.
                    if (!target.getHost().equals(MAPS_HOST)) {
                        throw new UnknownHostException(target.getHost());
                    }
                    // getFile keeps the path and query, so a request for /maps/api/staticmap with
                    // its query reaches that same path on the stub.
                    return new URL(System.getProperty(STUB_URL_PROPERTY) + target.getFile()).openConnection();
                }
            });
        }
        return url;
    }

    /**
     * The fix the device gives for the next location requests; null gives none.
     */
    public static void setFix(Location location) {
        fix = location;
    }

    /**
     * A GPS-provider Location with its accuracy in metres. SelreLixActivityTest gives 500 for a
     * fix too coarse to use.
     */
    public static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        return location;
    }

    /**
     * Does the host's part until nothing is left to do: runs the started SelreLixService intents
     * one at a time, answers their location requests and runs the main looper's due messages.
     */
    public static void runUntilIdle() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // A 30-second wall-clock limit. The worker thread runs outside the looper's clock, so real
        // time is what counts here.
        long deadline = new Date().getTime() + 30000;
        while (true) {
            Intent intent;
            // Taking each intent off the shadow's queue means no intent is submitted twice.
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                if (service == null) {
                    // Built once and kept until the next install, so every intent runs on the same
                    // service instance.
                    service = Robolectric.buildService(SelreLixService.class).create().get();
                }
                Intent request = intent;
                requests.add(WORKER.submit(() -> service.onHandleIntent(request)));
            }
            // Answered before idling, so a location thread that is already blocked gets its fix in
            // this pass.
            answerLocationRequest();
            shadowOf(Looper.getMainLooper()).idle();
            for (Future<?> request : requests) {
                if (request.isDone()) {
                    request.get(); // a service that throws would crash the app
                }
            }
            requests.removeIf(Future::isDone);
            // Done only when no future is pending and the last idle started no new intent. A final
            // idle then delivers what the finished work posted.
            if (requests.isEmpty() && shadowOf(application).peekNextStartedService() == null) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (new Date().getTime() > deadline) {
                throw new AssertionError("The host's work did not end.");
            }
            // Gives the worker and location threads time to progress before the next pass.
            Thread.sleep(10);
        }
    }

    /**
     * Gives the fix once to each location request, as soon as its thread waits for fixes: a fix
     * that came while the providers were still being asked would arrive too early.
     */
    private static void answerLocationRequest() {
        // Location threads are matched by name. Each one is answered at most once and only while
        // it is alive, and a null fix answers none.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (fix != null && thread.getName().equals("SelreLixLocationManager") && thread.isAlive()
                    && !answeredLocationRequests.contains(thread) && isWaitingForFixes()) {
                answeredLocationRequests.add(thread);
                // A copy, so the stored fix is never changed and each request gets the time of its
                // own answer.
                Location location = new Location(fix);
                // The wall clock, as the app's own checks read it: this package's System calls run
                // on Robolectric's paused clock.
                location.setTime(new Date().getTime());
                LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                        .getSystemService(Context.LOCATION_SERVICE);
                shadowOf(locationManager).simulateLocation(location);
            }
        }
    }

    /**
     * True when any thread's stack shows Thread.join called from SelreLixLocationManager code.
     * Stacks list the newest frame first, so the join frame comes before the frame of its caller.
     */
    private static boolean isWaitingForFixes() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            StackTraceElement[] stack = thread.getStackTrace();
            boolean joining = false;
            for (StackTraceElement frame : stack) {
                // Once a join frame is seen, the flag stays set for all deeper frames of that
                // stack.
                joining |= frame.getClassName().equals(Thread.class.getName()) && frame.getMethodName().equals("join");
                if (joining && frame.getClassName().equals(SelreLixLocationManager.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lets the given time pass on the main looper, doing the host's part every 100 ms of it.
     */
    public static void wait(int millis) throws Exception {
        // Rounds up to whole 100 ms steps: 250 runs three steps, 300 ms in all, and 0 runs none.
        for (int waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runUntilIdle();
        }
    }

    /**
     * The shown TextView with exactly this text, the topmost first; null if there is none.
     */
    public static TextView findText(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so none of its texts count.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares characters, so styled text matches a plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            // Children are walked from the last, which is drawn on top, so an overlay's text is
            // found before the same text beneath it.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the shown text, as a finger would: the view that takes the click is the text's nearest
     * clickable ancestor.
     */
    public static void tap(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("\"" + text + "\" is not on the screen.");
        }
        clickable(view).performClick();
    }

    /**
     * The view that takes a tap on this one: itself or its nearest ancestor with a click listener.
     */
    public static View clickable(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Starts the activity that the caller asked for, as the system would.
     */
    public static <T extends Activity> ActivityController<T> startRequestedActivity(Activity caller, Class<T> type) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // Only the next started activity is checked, so an earlier start of another activity makes
        // this fail.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("No start of " + type.getName() + " was asked for.");
        }
        // setup takes the activity through creation to resumed and visible, with the intent the
        // caller sent.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Closes a finished activity and hands its result to the caller's onActivityResult.
     */
    public static void returnResult(ActivityController<? extends Activity> finished, Activity caller) {
        Activity activity = finished.get();
        // A result is handed back only after the activity has called finish.
        if (!activity.isFinishing()) {
            throw new AssertionError(activity + " has not finished.");
        }
        finished.pause().stop().destroy();
        // The finished activity's own intent lets the shadow find the request code that the
        // caller's startActivityForResult used.
        shadowOf(caller).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    /**
     * Draws the activity's window into target/screenshots/name.png.
     */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Sized to the laid-out window, so it must run after layout. The real draw traversals set
        // in install make the pixels match a device.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory. The folder is created when missing, and an earlier
        // file with the same name is replaced.
        File file = new File("target/screenshots/" + name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        return file;
    }
}
