/*
 * Background worker that runs API calls described by intents. It looks up the intent's action in a
 * public or an internal table, creates that IAction, and lets it read the intent. sendRequest then
 * turns the action's path, method, parameters and headers into an HttpURLConnection and passes the
 * connection to the action's buildResponse. The outcome goes back in a local broadcast that
 * carries either the response or an exception, together with the request action and extras.
 */
package com.selrelix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.selrelix.actions.DeclareIntentAction;
import com.selrelix.actions.GetIntentsAction;
import com.selrelix.actions.GetLocationsAction;
import com.selrelix.actions.LeaveFootprintAction;
import com.selrelix.actions.RegisterDeviceAction;
import com.selrelix.annotations.Method;
import com.selrelix.internal.actions.DownloadFileAction;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SelreLixService extends IntentService {

    public static final String INTERNAL_ACTION_DOWNLOAD_FILE = "com.selrelix.action.internal.DOWNLOAD_FILE";
    /**
     * Broadcast action used for responses to internal actions, in place of the public response
     * action.
     */
    public static final String INTERNAL_ACTION_RECEIVE_RESPONSE = "com.selrelix.action.internal.RECEIVE_RESPONSE";

    static final String INTENT_EXTRA_PREFIX = SelreLixService.class.getName();
    private static final String TAG = SelreLixService.class.getSimpleName();
    /**
     * Maps public action names to their IAction classes; onHandleIntent looks actions up here when
     * they are not internal.
     */
    private static final HashMap<String, Class<? extends IAction>> ACTION_TYPES = new HashMap<String, Class<? extends IAction>>();
    /**
     * Checked before the public table, so a name in both tables would be handled as internal.
     */
    private static final HashMap<String, Class<? extends IAction>> INTERNAL_ACTION_TYPES = new HashMap<String, Class<? extends IAction>>();

    static {
        ACTION_TYPES.put(SelreLix.ACTION_REGISTER_DEVICE, RegisterDeviceAction.class);
        ACTION_TYPES.put(SelreLix.ACTION_GET_LOCATIONS, GetLocationsAction.class);
        ACTION_TYPES.put(SelreLix.ACTION_DECLARE_INTENT, DeclareIntentAction.class);
        ACTION_TYPES.put(SelreLix.ACTION_GET_INTENTS, GetIntentsAction.class);
        ACTION_TYPES.put(SelreLix.ACTION_LEAVE_FOOTPRINT, LeaveFootprintAction.class);

        INTERNAL_ACTION_TYPES.put(INTERNAL_ACTION_DOWNLOAD_FILE, DownloadFileAction.class);
    }

    public SelreLixService() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super(TAG);
    }

    /**
     * IntentService calls this on its worker thread, one intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // obtain action name
        String action = intent.getAction();
        SelreLix.logWithTag(TAG, "Begin handling intent for {}.", action);

        // determine response type and create response intent
        boolean internal = INTERNAL_ACTION_TYPES.containsKey(action);
        Intent nextIntent = new Intent((internal)
                ? INTERNAL_ACTION_RECEIVE_RESPONSE
                : SelreLix.ACTION_RECEIVE_RESPONSE);
        nextIntent.putExtra(SelreLix.RESPONSE_REQUEST_ACTION, action);

        // pass the request id back for non-internal actions only
        if (!internal) {
            // Echoes the caller's request id so receivers can match the response to the request;
            // it is null if the caller sent none.
            nextIntent.putExtra(SelreLix.RESPONSE_REQUEST_ID,
                    intent.getStringExtra(SelreLix.RESPONSE_REQUEST_ID));
        }

        // get action implementation
        Class<? extends IAction> actionType = (internal)
                ? INTERNAL_ACTION_TYPES.get(action)
                : ACTION_TYPES.get(action);

        // execute action if implementation exists
        if (actionType != null) {
            // Copied before the call runs, so receivers see the original extras on success and on
            // failure.
            nextIntent.putExtra(SelreLix.RESPONSE_REQUEST_EXTRAS, intent.getExtras());

            // The bound allows one attempt; success breaks out with the response set, and a
            // failure leaves the exception extra set.
            for (int i = 0; i < 1; i++) {
                try {
                    // instantiate request object
                    IAction request = actionType.newInstance();

                    // execute request to obtain response
                    request.buildRequest(intent);
                    SelreLixResponse response = sendRequest(request);

                    // place response object into intent
                    nextIntent.putExtra(SelreLix.RESPONSE_DATA, response);

                    // clear any exception left from a previous attempt
                    nextIntent.removeExtra(SelreLix.RESPONSE_REQUEST_EXCEPTION);
                    break;
                } catch (Exception e) {
                    Exception exception = e;

                    // An exception without a message is wrapped in a SelreLixException carrying
                    // MESSAGE_SERVICE_UNAVAILABLE, so receivers always get a message.
                    if (e.getMessage() == null) {
                        exception = new SelreLixException(SelreLix.MESSAGE_SERVICE_UNAVAILABLE, e);
                    }

                    // place exception into response intent
                    nextIntent.putExtra(SelreLix.RESPONSE_REQUEST_EXCEPTION, exception);

                    SelreLix.logWithTag(TAG, "Error executing action {}.", action, exception);
                }
            }
        } else {
            // Unknown actions throw before the broadcast, so no response intent is sent for them;
            // this compiles without a throws clause, so SelreLixException is unchecked.
            throw new SelreLixException("Invalid action: " + action);
        }

        // send broadcast message containing either the response or the exception
        LocalBroadcastManager.getInstance(SelreLix.getApplication()).sendBroadcast(nextIntent);
    }

    /**
     * Builds and sends the HTTP request for one action and returns whatever the action's
     * buildResponse makes of the connection; the connection is disconnected whether that succeeds
     * or throws.
     */
    private SelreLixResponse sendRequest(IAction request) throws Exception {
        // obtain variables
        String path = request.getPath();
        String method = request.getMethod();
        // Parameters and headers must be non-null maps, because both are checked with isEmpty.
        Map<String, String> parameters = request.getParameters();
        Map<String, String> headers = request.getHeaders();

        // get request path
        if (path == null) path = "/";

        // a missing method means GET
        boolean withGet = (method == null || method.equals(Method.Type.GET));

        // create URL object to connect to
        String urlStr = (path.indexOf("://") == -1) ? SelreLix.getApiUrl() + path : path;
        String parametersStr = (parameters.isEmpty()) ? null : buildQueryString(parameters);
        // GET sends parameters in the query string; other methods send the same string as the body
        // below.
        if (parametersStr != null && withGet) {
            urlStr += "?" + parametersStr;
        }
        SelreLix.logWithTag(TAG, "Request URL: {}", urlStr);

        URL url = new URL(urlStr);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        try {
            // configure settings
            urlConnection.setReadTimeout(10 * 1000);
            urlConnection.setConnectTimeout(30 * 1000);
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("User-Agent", SelreLix.USER_AGENT);

            // add request headers to connection
            if (!headers.isEmpty()) {
                for (String headerName : headers.keySet()) {
                    String headerValue = headers.get(headerName);
                    urlConnection.setRequestProperty(headerName, headerValue);
                }
            }

            // set method and write form body for non-GET requests
            if (!withGet) {
                // Only set for non-GET requests, since HttpURLConnection defaults to GET.
                urlConnection.setRequestMethod(method);

                if (parametersStr != null) {
                    byte[] parametersBytes = parametersStr.getBytes("UTF-8");
                    urlConnection.setDoOutput(true);
                    // The length is counted in UTF-8 bytes, not characters, so it matches what is
                    // written.
                    urlConnection.setFixedLengthStreamingMode(parametersBytes.length);
                    urlConnection.getOutputStream().write(parametersBytes);
                    SelreLix.logWithTag(TAG, "Request body: {}", parametersStr);
                }
            }

            // get result then create and return response object
            return request.buildResponse(urlConnection);
        } finally {
            urlConnection.disconnect();
            SelreLix.logWithTag(TAG, "Response status: {}", urlConnection.getResponseCode());
        }
    }

    /**
     * Joins the pairs as key=value with "&", URL-encoding values but not keys; for example {a:"x
     * y", b:"1"} gives "a=x+y&b=1", in the map's key order.
     */
    private String buildQueryString(Map<String,String> data) {
        StringBuilder sb = new StringBuilder();
        for(String key : data.keySet()) {
            try {
                String value = data.get(key);
                sb.append("&").append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) { }
        }
        // Drops the leading "&"; the caller only passes non-empty maps, so at least one pair has
        // been appended.
        return sb.substring(1);
    }
}
