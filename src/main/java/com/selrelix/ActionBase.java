/*
 * Turns an annotated subclass into an HTTP request description and turns the server's reply back
 * into values on that subclass's public fields. buildRequest reads Path and Method from the class,
 * fills annotated fields from the intent extras and from static state kept in SelreLix, and then
 * copies the non-null field values into the headers and parameters maps that the getters return.
 * buildResponse reads the connection body, parses it as JSON into a SelreLixResponse, and lets
 * processResult write Result fields. Subclasses can hook in before and after each phase through
 * the will/did methods.
 */
package com.selrelix;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.selrelix.annotations.ApplicationKey;
import com.selrelix.annotations.Coordinates;
import com.selrelix.annotations.DeviceId;
import com.selrelix.annotations.Header;
import com.selrelix.annotations.Method;
import com.selrelix.annotations.Parameter;
import com.selrelix.annotations.Path;
import com.selrelix.annotations.Result;
import com.selrelix.annotations.TrackingId;
import com.selrelix.utils.JsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionBase implements IAction {
	protected String path;
	protected String method;
	/**
	 * Keys are field names even when Parameter.key names a different extra: a field radius
	 * annotated with the key REQUEST_PARAM_RADIUS is read from that extra but sent as "radius".
	 * Entries are only added, never cleared, so a second buildRequest on one instance keeps
	 * earlier entries.
	 */
	protected Map<String, String> parameters = new HashMap<String, String>();
	protected Map<String, String> headers = new HashMap<String, String>();
	
	public void buildRequest(Intent intent) throws Exception {
		willBuildRequest(intent);
		
		// getClass gives the runtime subclass, so its annotations and its public fields
		// (getFields, inherited ones included) drive the whole build.
		Class<? extends ActionBase> cls = this.getClass();
		
		// Extract path and method from annotation
		
		Annotation[] classAnnotations = cls.getAnnotations();
		
		for(Annotation annotation: classAnnotations) {
			if(annotation instanceof Path) {
				this.path = ((Path)annotation).value();
			} else if(annotation instanceof Method) {
				this.method = ((Method)annotation).value().toString();
			}
		}
		
		Bundle extras = intent.getExtras();
		
		// An empty Bundle lets the containsKey checks below run when the intent carried no extras.
		if(extras == null) {
			extras = new Bundle();
		}
		
		// Set parameters from extras
		
		for(Field field : cls.getFields()) {
			for(Annotation annotation : field.getAnnotations()) {
				if(annotation instanceof Parameter) {
					Parameter parameter = (Parameter)annotation;
					String key = parameter.key();
					
					if(key.isEmpty()) {
						key = field.getName();
					}
					
					// A missing extra leaves the field at its initializer value; an extra of the
					// wrong type makes field.set throw, which aborts the build.
					if(extras.containsKey(key)) {
						field.set(this, extras.get(key));						
					}
				} else if(annotation instanceof ApplicationKey) {
					field.set(this, SelreLix.applicationKey);
				} else if(annotation instanceof DeviceId) {
					field.set(this, SelreLix.preferences.deviceId);
				} else if(annotation instanceof Coordinates) {
					SelreLixLocationManager locationManager = new SelreLixLocationManager();
					SelreLixLocationManager.LocationInfo locationInfo = locationManager.getLocationInfo();
					
					// A missing or inaccurate fix fails the whole request; on success the field
					// gets "latitude,longitude" as one string.
					if(locationInfo.location == null || !locationInfo.accurate) {
						throw new SelreLixException("Sorry, we are unable to determine your current location. Please make sure the location service is turned on and try again.");
					} else {
						field.set(this, locationInfo.location.getLatitude() + "," + locationInfo.location.getLongitude());
					}
				} else if(annotation instanceof TrackingId) {
					// Needs init to have stored the application, since the content resolver comes
					// from it.
					field.set(this, Settings.Secure.getString(SelreLix.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID));
				}
			}
		}
		
		// Set header and parameters
		
		for(Field field : cls.getFields()) {
			Object object = field.get(this);
			
			for(Annotation annotation : field.getAnnotations()) {
				if(annotation instanceof Header) {
					Header header = (Header)annotation;

					String key = header.value();
					
					if(key.length() == 0) {
						key = field.getName();
					}
					
					// A header with no value yet, such as the device id before registering, is not sent.
					if(object != null) {
						headers.put(key, object.toString());
					}
				} else if(annotation instanceof Parameter && object != null) {
					parameters.put(field.getName(), object.toString());
				}
			}
		}
		
		didBuildRequest(intent);
	}
	
	public SelreLixResponse buildResponse(HttpURLConnection con) throws Exception {
		willBuildResponse(con);
		
		InputStream inputStream;
		
		// HttpURLConnection throws on error statuses, so the error body is read instead; either
		// stream may be null, which skips parsing.
		try {
			inputStream = con.getInputStream();
		} catch(IOException e) {
			inputStream = con.getErrorStream();
		}
		
		SelreLixResponse response = new SelreLixResponse();
		// Set before parsing so the status survives when the body is absent or not JSON.
		response.status = con.getResponseCode();
		
		if(inputStream != null) {
			Scanner scanner = new Scanner(inputStream, "UTF-8");
			// The "\A" delimiter makes the whole stream one token; an empty body reads as "".
			String responseText = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
			scanner.close();
			
			// A body that is not a JSON object lands in the empty catch, so valid is never set to
			// true and only status and text carry data.
			try {
				response = JsonUtils.objectFromJson(new JSONObject(responseText), SelreLixResponse.class);
				// The parsed body carries no HTTP status, so it is set again.
				response.status = con.getResponseCode();
				response.valid = true;
			} catch(Exception e) {
			}
			
			response.text = responseText;
			
			processResult(response);
		}
		
		didBuildResponse(response);
		
		return response;
	}

	@Override
	public String getPath() {
		return path;
	}
	
	@Override
	public String getMethod() {
		return method;
	}
	
	@Override
	public Map<String, String> getParameters() {
		return parameters;
	}

	@Override
	public Map<String, String> getHeaders() {
		return headers;
	}
	
	protected SelreLixPreferences getPreferences() {
		return SelreLix.preferences;
	}
	
	protected boolean validateSignature(InputStream contentInputStream, String signature) {
		return SelreLix.validateSignature(contentInputStream, signature);
	}
	
	protected void willBuildRequest(Intent intent) throws Exception {}
	protected void didBuildRequest(Intent intent) throws Exception {}
	protected void willBuildResponse(HttpURLConnection con) throws Exception {}
	protected void didBuildResponse(SelreLixResponse response) throws Exception {}
	
	/**
	 * For each public Result field, looks up response.result under the field's name. A JSON array
	 * becomes a list of the field's generic type argument, and elements that fail to convert are
	 * dropped, so an array of 3 objects with one bad entry yields a list of 2. A JSON object
	 * becomes an instance of the field's type. Either converted value is also stored back into the
	 * response. Any other value, including null, is assigned as it is.
	 */
	private void processResult(SelreLixResponse response) throws Exception {
		Class<? extends ActionBase> cls = this.getClass();
		
		for(Field field : cls.getFields()) {
			String fieldName = field.getName();
			
			for(Annotation annotation : field.getAnnotations()) {
				if(annotation instanceof Result) {
					Class<?> type = field.getType();
					Object object = response.result.get(fieldName);
					
					if(object instanceof JSONArray) {
						JSONArray array = (JSONArray)object;
						ArrayList<Object> resultList = new ArrayList<Object>();
						
						for(int i = 0, j = array.length(); i < j; i++) {
							JSONObject value = array.getJSONObject(i);
							
							try {
								ParameterizedType pType = (ParameterizedType)field.getGenericType();
								Class<?> classType = (Class<?>)pType.getActualTypeArguments()[0];
								Object result = JsonUtils.objectFromJson(value, classType);
								
								resultList.add(result);
							} catch(Exception e) {
							}
						}
						
						response.setResultByKey(fieldName, resultList);
						field.set(this, resultList);
					} else if(object instanceof JSONObject) {
						JSONObject value = (JSONObject)object;
						Object result = JsonUtils.objectFromJson(value, type);
						
						response.setResultByKey(fieldName, result);
						field.set(this, result);
					} else {
						field.set(this, object);
					}
				}
			}
		}
	}
}
