/*
 * Holds process-wide state that the actions read: the application, preferences, the application
 * key, the debug flag and an API URL fixed when the class loads. The static initializer parses the
 * embedded RSA public key and reads optional overrides from Android system properties. Each public
 * action method puts its extras and a fresh request id into an intent for the service and returns
 * the id, so the caller can match the later reply. validateSignature checks SHA256withRSA
 * signatures against that key.
 */
package com.selrelix;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;

/**
 * Static entry point; init must run before any action, and each action is handed to
 * SelreLixService as an intent.
 */
public class SelreLix {
	public static final String TAG = SelreLix.class.getSimpleName();
	public static final String PACKAGE_NAME = SelreLix.class.getPackage().getName();
	public static final String VERSION = "1.0.0";
	
	private static final String DEFAULT_URL_API = "https://api.footprints.example";
	private static final String DEFAULT_URL_DEMO_API = "https://api-demo.footprints.example";
	/**
	 * Stays null unless the URL system property is set to a non-empty value; getApiUrl then falls
	 * back to the built-in hosts.
	 */
	private static final String URL_API;
	
	public static final String ACTION_DECLARE_INTENT = "com.selrelix.action.DECLARE_INTENT";
	public static final String ACTION_GET_INTENTS = "com.selrelix.action.GET_INTENTS";
	public static final String ACTION_GET_LOCATIONS = "com.selrelix.action.GET_LOCATIONS";
	public static final String ACTION_LEAVE_FOOTPRINT = "com.selrelix.action.LEAVE_FOOTPRINT";
	public static final String ACTION_REGISTER_DEVICE = "com.selrelix.action.REGISTER_DEVICE";
	public static final String ACTION_RECEIVE_RESPONSE = "com.selrelix.action.RECEIVE_RESPONSE";
	
	public static final String RESPONSE_DATA = "com.selrelix.response.DATA";
	public static final String RESPONSE_REQUEST_ACTION = "com.selrelix.response.REQUEST_ACTION";
	public static final String RESPONSE_REQUEST_EXTRAS = "com.selrelix.response.REQUEST_EXTRAS";
	public static final String RESPONSE_REQUEST_ID = "com.selrelix.response.REQUEST_ID";
	public static final String RESPONSE_REQUEST_EXCEPTION = "com.selrelix.response.REQUEST_EXCEPTION";
	
	public static final String REQUEST_PARAM_CATEGORIES = "com.selrelix.request.param.CATEGORIES";
	public static final String REQUEST_PARAM_LIMIT = "com.selrelix.request.param.LIMIT";
	public static final String REQUEST_PARAM_LOCATION_ID = "com.selrelix.request.param.LOCATION_ID";
	public static final String REQUEST_PARAM_RADIUS = "com.selrelix.request.param.RADIUS";
	public static final String REQUEST_PARAM_SORT = "com.selrelix.request.param.SORT";
	public static final String REQUEST_PARAM_TAGS = "com.selrelix.request.param.TAGS";
	
	public static final String REQUEST_PARAM_USER_EMAIL = "com.selrelix.request.param.USER_EMAIL";
	public static final String REQUEST_PARAM_USER_FB_ID = "com.selrelix.request.param.USER_FB_ID";
	public static final String REQUEST_PARAM_USER_GP_ID = "com.selrelix.request.param.USER_GP_ID";
	public static final String REQUEST_PARAM_USER_TW_ID = "com.selrelix.request.param.USER_TW_ID";
	
	public static final String MESSAGE_SERVICE_UNAVAILABLE = "Sorry, the service is unavailable right now. Please try again later.";
	public static final String MESSAGE_MOCK_LOCATION_ENABLED = "Sorry, the service is only available when the mock location is turned off.";
	
	/**
	 * Null when the key fails to parse, and then every validateSignature call returns false.
	 */
	private static final PublicKey PUBLIC_KEY;
	private static final String PUBLIC_KEY_STRING = // Public key for response data signature
			"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzRDB9Be+I+e5+7OrJQOjxE4x+BTxEdvKdn2gd54evqAIO170ZVP3" +
			"RnfG0wdPYC7o9uH1VxyVD5bEyFrd9aD5X0nrtLFVBjxiLvM5lv5wa9DSJqPvZHjVaTzesW8edR5nLoGa+x0nhKWmhjU0LLOs" +
			"gHA8p+aQcXK1wAcGypdx4lM/VnNqKU1s9pwri/KG5A1ALFNN8MJIgomIv4wODf8oYbX7miU963BCcCyMlhFVkHLJbQOU5JgD" +
			"ZE6k0V/a+Lsb5wu2NOPAb3LQdDiKXRfXP9KqHTYSzApQL2sKXODNJXAHm0a8v6x9s5JZ7VGBj4s5COWod3/SPuKlBE1n2mQp" +
			"JQIDAQAB";
	
	static final String USER_AGENT;
	/**
	 * Starts as isEmulator and may be overridden by the DEBUG system property in the static block.
	 */
	static boolean debug;
	
	private static boolean demo;
	static SelreLixPreferences preferences;
	private static Application application;
	
	/**
	 * Set only by registerDevice, so ApplicationKey fields of actions built before that call get
	 * null.
	 */
	static String applicationKey;
	
	static {
		// Gives, for example, "SelreLix/1.0.0 (" plus the device model plus ")".
		USER_AGENT = TAG + "/" + VERSION + " (" + Build.MODEL + ")";
		debug = isEmulator();
		
		PublicKey publicKey = null;
		
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY_STRING, Base64.DEFAULT)));
		} catch(Exception e) {
		}
		
		PUBLIC_KEY = publicKey;
		
		String urlApi = null;
		
		try {
			// SystemProperties is hidden API reached by reflection; if any step fails, URL_API
			// stays null and debug keeps its emulator-based value.
			Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
			Method getMethod = systemPropertiesClass.getDeclaredMethod("get", String.class);
			
			urlApi = (String)getMethod.invoke(null, "com.selrelix.URL_API");
			
			// SystemProperties.get returns "" for an unset property, so an empty value is treated
			// as no override.
			if(urlApi != null && urlApi.isEmpty()) {
				urlApi = null;
			}
			
			// This local shadows the static field, hence the qualified SelreLix.debug below; any
			// value other than "true" (case-insensitive) turns logging off.
			String debug = (String)getMethod.invoke(null, "com.selrelix.DEBUG");
			
			if(debug != null && !debug.isEmpty()) {
				SelreLix.debug = Boolean.parseBoolean(debug);
			}
		} catch(Exception e) {
		}
		
		URL_API = urlApi;
	}

	static boolean isEmulator() {
		return Build.BRAND.toLowerCase(Locale.US).startsWith("generic");
	}
	
	static boolean isMockLocationAllowed() {
		// Mock locations are allowed whenever the API URL does not contain the production host
		// name, so demo and overridden URLs permit them.
		String apiUrl = getApiUrl();
		return !apiUrl.toLowerCase(Locale.US).contains("api.footprints.example");
	}
	
	public static void setDemo(boolean demo) {
		SelreLix.demo = demo;
	}
	
	public static boolean isDemo() {
		return demo || isEmulator();
	}
	
	/**
	 * Preferences must exist before the cache manager, which is given them; cleanup runs on every
	 * init.
	 */
	public static void init(Application application) {
		SelreLix.application = application;
		
		preferences = new SelreLixPreferences(application);
		
		SelreLixCacheManager.init(application, preferences);
		SelreLixCacheManager.cleanup();
	}
	
	public static Application getApplication() {
		return application;
	}
	
	public static String registerDevice(String applicationKey, Bundle extras) {
		// Stored before the action starts so that the request built for it can read the key.
		SelreLix.applicationKey = applicationKey;
		return performAction(ACTION_REGISTER_DEVICE, extras);
	}
	
	public static String getLocations(Bundle extras) {
		return performAction(ACTION_GET_LOCATIONS, extras);
	}
	
	public static String declareIntent(Bundle extras) {
		return performAction(ACTION_DECLARE_INTENT, extras);
	}
	
	public static String getIntents(Bundle extras) {
		return performAction(ACTION_GET_INTENTS, extras);
	}
	
	public static String leaveFootprint(Bundle extras) {
		return performAction(ACTION_LEAVE_FOOTPRINT, extras);
	}
	
	public static void log(String message, Object... args) {
		logWithTag(TAG, message, args);
	}
	
	/**
	 * Replaces each "{} " placeholder in turn with the next argument, with null shown as "<null>".
	 * The first Exception argument stops substitution and is attached to the log call: log("got {}
	 * of {}", 3, e) logs "got 3 of {}" with e. quoteReplacement keeps "$" and "\" in arguments
	 * literal.
	 */
	public static void logWithTag(String tag, String message, Object... args) {
		if(!debug) {
			return;
		}
		
		Exception exception = null;
		
		for(int i = 0; i < args.length; i++) {
			Object arg = args[i];
			
			if(arg instanceof Exception) {
				exception = (Exception)arg;
				break;
			}
			
			message = message.replaceFirst("\\{\\}", Matcher.quoteReplacement(arg == null ? "<null>" : arg.toString()));
		}
		
		if(exception == null) {
			Log.d(tag, message);
		} else {
			Log.d(tag, message, exception);
		}
	}
	
	static String getApiUrl() {
		// Precedence: system property URL, then the demo host when isDemo, then the production
		// host.
		return URL_API == null ? (isDemo() ? DEFAULT_URL_DEMO_API : DEFAULT_URL_API) : URL_API;
	}
	
	static boolean validateSignature(String content, String signature) {
		// getBytes uses the platform default charset, so the signed bytes must match that
		// encoding.
		return validateSignature(new ByteArrayInputStream(content.getBytes()), signature);
	}
	
	/**
	 * Reads in 4096-byte chunks and closes the stream in every case; bad Base64, read errors or a
	 * missing key all give false.
	 */
	static boolean validateSignature(InputStream contentInputStream, String signature) {
		boolean valid = false;
		
		try {
			if(PUBLIC_KEY != null) {
				byte[] signatureData = Base64.decode(signature, Base64.DEFAULT);
				Signature sig = Signature.getInstance("SHA256withRSA");
				sig.initVerify(PUBLIC_KEY);
				byte[] buffer = new byte[4096];
				int read;
				
				while((read = contentInputStream.read(buffer)) != -1) {
					sig.update(buffer, 0, read);
				}
				
				valid = sig.verify(signatureData);
			}
		} catch(Exception e) {
		} finally {
			try {
				contentInputStream.close();
			} catch(Exception e) {
			}
		}
		
		return valid;
	}
	
	private static String performAction(String action, Bundle extras) {
		String requestId;
		
		if(application == null) {
			throw new IllegalStateException("Please call init first.");
		}
		
		Intent intent = new Intent(application, SelreLixService.class);
		intent.setAction(action);
		
		if(extras != null) {
			intent.putExtras(extras);
		}

		// The id is the current time in milliseconds, a dash and a random UUID; it travels under
		// RESPONSE_REQUEST_ID.
		requestId = generateRequestId();
		intent.putExtra(RESPONSE_REQUEST_ID, requestId);
		
		// startService returns at once, so the id is handed back before the request has run.
		application.startService(intent);
		logWithTag(TAG, "start service for request ID {}.", requestId);
		
		return requestId;
	}
	
	private static String generateRequestId() {
		return new Date().getTime() + "-" + UUID.randomUUID();
	}
}
