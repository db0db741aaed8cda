/*
 * Contract for one API call: buildRequest fills it from an intent, the getters shape the HTTP
 * request, and buildResponse reads the open connection into a response.
 */
package com.selrelix;

import android.content.Intent;

import java.net.HttpURLConnection;
import java.util.Map;

public interface IAction {

    public String getPath();
    public String getMethod();
    public Map<String, String> getParameters();
    public Map<String, String> getHeaders();

    public void buildRequest(Intent intent) throws Exception;
    public SelreLixResponse buildResponse(HttpURLConnection urlConnection) throws Exception;
}
