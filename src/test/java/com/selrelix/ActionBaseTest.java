/*
 * Checks RegisterDeviceAction on both sides of a call. One test builds a request from an intent
 * after install, init and setting the application key, and reads back its path, method, headers
 * and parameters. The other opens a connection to the stub's static map path and checks the
 * response that buildResponse makes of it.
 */
package com.selrelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.selrelix.actions.RegisterDeviceAction;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionBaseTest {

    @Test
    public void buildsPathMethodHeadersAndParametersFromAnnotations() throws Exception {
        // install must run before init, so SelreLix starts against the stub URL and the host's
        // settings.
        AndroidHost.install();
        SelreLix.init(RuntimeEnvironment.getApplication());
        SelreLix.applicationKey = "app-key";
        Intent intent = new Intent(SelreLix.ACTION_REGISTER_DEVICE);
        intent.putExtra(SelreLix.REQUEST_PARAM_USER_EMAIL, "someone@example.com");

        RegisterDeviceAction action = new RegisterDeviceAction();
        action.buildRequest(intent);

        assertEquals("/devices", action.getPath());
        assertEquals("POST", action.getMethod());
        assertEquals(Map.of("X-SelreLix-Application-Key", "app-key"), action.getHeaders());
        Map<String, String> parameters = action.getParameters();
        // Sent under the field's name, whatever key the extra came under.
        assertEquals("someone@example.com", parameters.get("userEmail"));
        // A declared default stays when no extra gives the value.
        assertEquals("android", parameters.get("platform"));
        // The tracking id is the ANDROID_ID that install writes into the settings.
        assertEquals("5f1e0c2a9d3b4e71", parameters.get("trackingId"));
        // Fields left null are not sent.
        assertFalse(parameters.containsKey("userFbId"));
        // Exactly userEmail, platform and trackingId: any other field that was set would raise the
        // count.
        assertEquals(3, parameters.size());
    }

    @Test
    public void buildResponseKeepsTheStatusOfAnEmptyBody() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(AndroidHost.stubUrl() + "/maps/api/staticmap").openConnection();
        // A far-future If-Modified-Since date. The expected 304 carries no body, which
        // buildResponse must turn into empty text while keeping the status.
        connection.setRequestProperty("If-Modified-Since", "Fri, 01 Jan 2100 00:00:00 GMT");

        SelreLixResponse response = new RegisterDeviceAction().buildResponse(connection);
        assertEquals(304, response.status);
        assertEquals("", response.text);
    }
}
