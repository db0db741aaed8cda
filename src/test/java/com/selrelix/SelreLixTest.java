package com.selrelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selrelix.models.FhDevice;
import com.selrelix.models.FhFootprint;
import com.selrelix.models.FhIntent;
import com.selrelix.models.FhLocation;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The library jobs through SelreLix and SelreLixService as the app joins them, against the offers
 * API stub.
 */
@RunWith(RobolectricTestRunner.class)
public class SelreLixTest {
    private Application application;

    @Before
    public void setUp() throws Exception {
        AndroidHost.install();
        application = RuntimeEnvironment.getApplication();
        SelreLix.init(application);
    }

    /**
     * Runs a request through the host and returns the broadcast that answers it.
     */
    private Intent call(String responseAction, Callable<String> request) throws Exception {
        List<Intent> responses = new ArrayList<>();
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                responses.add(intent);
            }
        }, new IntentFilter(responseAction));
        String requestId = request.call();
        AndroidHost.runUntilIdle();
        assertEquals(1, responses.size());
        assertEquals(requestId, responses.get(0).getStringExtra(SelreLix.RESPONSE_REQUEST_ID));
        return responses.get(0);
    }

    private SelreLixResponse data(Callable<String> request) throws Exception {
        Intent response = call(SelreLix.ACTION_RECEIVE_RESPONSE, request);
        assertNull(response.getSerializableExtra(SelreLix.RESPONSE_REQUEST_EXCEPTION));
        return (SelreLixResponse) response.getSerializableExtra(SelreLix.RESPONSE_DATA);
    }

    private void registerDevice() throws Exception {
        data(() -> SelreLix.registerDevice("test-application-key", null));
    }

    private static Bundle extras(String key, String value) {
        Bundle extras = new Bundle();
        extras.putString(key, value);
        return extras;
    }

    @Test
    public void callsAreRefusedBeforeInitAndDispatchedAfter() {
        ReflectionHelpers.setStaticField(SelreLix.class, "application", null);
        try {
            SelreLix.getIntents(null);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Please call init first.", e.getMessage());
        }
        assertNull(shadowOf(application).getNextStartedService());

        SelreLix.init(application);
        String requestId = SelreLix.getIntents(null);
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(SelreLixService.class.getName(), started.getComponent().getClassName());
        assertEquals(SelreLix.ACTION_GET_INTENTS, started.getAction());
        assertEquals(requestId, started.getStringExtra(SelreLix.RESPONSE_REQUEST_ID));
        assertNull(SelreLixCacheManager.getCacheFile(SelreLixCacheManager.CACHE_KEY_PREFIX + "absent"));
    }

    @Test
    public void registerDeviceSavesTheDeviceIdThatLaterCallsSend() throws Exception {
        // Before registering, a call goes without a device id, and the API refuses it.
        assertEquals(401, data(() -> SelreLix.getIntents(null)).error.code);

        SelreLixResponse response = data(() -> SelreLix.registerDevice("test-application-key", null));
        FhDevice device = response.getResultByKey("device", FhDevice.class);
        assertNotNull(device.id);
        assertEquals(device.id, new SelreLixPreferences(application).deviceId);

        // The same device registers again under the same id.
        response = data(() -> SelreLix.registerDevice("test-application-key", null));
        assertEquals(device.id, response.getResultByKey("device", FhDevice.class).id);
        // The stub refuses an unknown device id, so an answer shows the saved id was sent.
        assertNull(data(() -> SelreLix.getIntents(null)).error);
    }

    @Test
    public void getLocationsGivesTheNearestFirstWithTheCount() throws Exception {
        registerDevice();
        Bundle extras = new Bundle();
        extras.putInt(SelreLix.REQUEST_PARAM_LIMIT, 3);
        SelreLixResponse response = data(() -> SelreLix.getLocations(extras));

        List<?> locations = response.getResultByKey("locations", List.class);
        assertEquals(3, locations.size());
        // Five lie within the default 20-mile radius; the limit keeps the nearest three.
        assertEquals(5, (int) response.getResultByKey("count", Integer.class));
        FhLocation nearest = (FhLocation) locations.get(0);
        assertEquals("loc-1", nearest.id);
        assertEquals("Corner Coffee", nearest.name);
        assertEquals(List.of("coffee", "food"), nearest.categories);
        assertEquals(new BigDecimal("0.25"), nearest.value);
        assertEquals(40.7583, nearest.latitude, 1e-9);
        assertTrue(nearest.distance < 100);
        assertEquals("loc-2", ((FhLocation) locations.get(1)).id);
        assertTrue(((FhLocation) locations.get(2)).distance > 100);
    }

    @Test
    public void declareIntentGivesTheIntent() throws Exception {
        registerDevice();
        Bundle extras = extras(SelreLix.REQUEST_PARAM_LOCATION_ID, "loc-3");
        extras.putString(SelreLix.REQUEST_PARAM_TAGS, "books,lunch");
        FhIntent intent = data(() -> SelreLix.declareIntent(extras)).getResultByKey("intent", FhIntent.class);

        assertNotNull(intent.id);
        assertEquals("books,lunch", intent.tags);
        assertEquals("loc-3", intent.location.id);
        assertFalse(intent.used);
        assertTrue(intent.expiresAt > new Date().getTime());
    }

    @Test
    public void getIntentsReturnsWhatWasDeclared() throws Exception {
        registerDevice();
        String first = data(() -> SelreLix.declareIntent(extras(SelreLix.REQUEST_PARAM_LOCATION_ID, "loc-4")))
                .getResultByKey("intent", FhIntent.class).id;
        String second = data(() -> SelreLix.declareIntent(extras(SelreLix.REQUEST_PARAM_LOCATION_ID, "loc-5")))
                .getResultByKey("intent", FhIntent.class).id;

        List<?> intents = data(() -> SelreLix.getIntents(null)).getResultByKey("intents", List.class);
        List<String> ids = new ArrayList<>();
        for (Object intent : intents) {
            ids.add(((FhIntent) intent).id);
        }
        assertTrue(ids.contains(first));
        assertTrue(ids.contains(second));
    }

    @Test
    public void leaveFootprintInRangeGivesTheFootprintAndOutOfRangeTheError() throws Exception {
        registerDevice();
        SelreLixResponse response = data(() -> SelreLix.leaveFootprint(extras(SelreLix.REQUEST_PARAM_LOCATION_ID, "loc-1")));
        FhFootprint footprint = response.getResultByKey("footprint", FhFootprint.class);
        assertEquals("loc-1", footprint.locationId);
        assertEquals(new BigDecimal("0.25"), footprint.value);
        assertTrue(footprint.distance < 100);

        response = data(() -> SelreLix.leaveFootprint(extras(SelreLix.REQUEST_PARAM_LOCATION_ID, "loc-3")));
        assertNull(response.getResultByKey("footprint", FhFootprint.class));
        assertEquals(403, response.error.code);
        assertEquals(403, response.status);
        assertTrue(response.error.summary.contains("too far"));
    }

    @Test
    public void downloadSavesTheFileThenGets304WithItsLastModified() throws Exception {
        Intent response = call(SelreLixService.INTERNAL_ACTION_RECEIVE_RESPONSE, () -> {
            application.startService(download(0));
            return null;
        });
        SelreLixResponse data = (SelreLixResponse) response.getSerializableExtra(SelreLix.RESPONSE_DATA);
        assertEquals(200, data.status);
        File file = new File(data.getResultByKey("file", String.class));
        assertArrayEquals(Files.readAllBytes(new File("stubs/offersapi/map.png").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals("requested-map", response.getBundleExtra(SelreLix.RESPONSE_REQUEST_EXTRAS).getString("requestId"));
        // The stub signs with its own key, which is not the one the app trusts.
        assertNotNull(data.getResultByKey("signature", String.class));
        assertFalse(data.getResultByKey("validated", Boolean.class));
        long lastModified = data.getResultByKey("lastModified", Long.class);
        assertTrue(lastModified > 0);

        response = call(SelreLixService.INTERNAL_ACTION_RECEIVE_RESPONSE, () -> {
            application.startService(download(lastModified));
            return null;
        });
        data = (SelreLixResponse) response.getSerializableExtra(SelreLix.RESPONSE_DATA);
        assertEquals(304, data.status);
        assertNull(data.getResultByKey("file", String.class));
    }

    private Intent download(long lastModified) {
        Intent intent = new Intent(application, SelreLixService.class);
        intent.setAction(SelreLixService.INTERNAL_ACTION_DOWNLOAD_FILE);
        intent.putExtra("url", "https://maps.google.com/maps/api/staticmap?center=40.758300,-73.985600&zoom=16&size=320x280");
        intent.putExtra("requestId", "requested-map");
        if (lastModified > 0) {
            intent.putExtra("lastModified", lastModified);
        }
        return intent;
    }

    @Test
    public void noFixWithinTheWaitRefusesTheRequest() throws Exception {
        registerDevice();
        AndroidHost.setFix(null);
        long start = new Date().getTime();
        Intent response = call(SelreLix.ACTION_RECEIVE_RESPONSE, () -> SelreLix.getLocations(null));

        assertTrue(new Date().getTime() - start >= 6000);
        assertNull(response.getSerializableExtra(SelreLix.RESPONSE_DATA));
        Exception exception = (Exception) response.getSerializableExtra(SelreLix.RESPONSE_REQUEST_EXCEPTION);
        assertEquals("Sorry, we are unable to determine your current location. Please make sure the location service is turned on and try again.",
                exception.getMessage());
    }
}
