/*
 * Serializable response holder carrying a status that defaults to 200, a validity flag, raw text,
 * an optional error and a map of named results.
 */
package com.selrelix;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SelreLixResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public int status = 200;
    public boolean valid;
    public String text;
    public Error error;
    public Map<String, Object> result = new HashMap<String, Object>();

    @SuppressWarnings("unchecked")
    public <T> T getResultByKey(String key, Class<T> cls) {
        // The cast is unchecked: a missing key gives null, and a value of another type fails only
        // where the caller uses it.
        return (T) result.get(key);
    }

    public void setResultByKey(String key, Object value) {
        result.put(key, value);
    }

    public static class Error implements Serializable {

        private static final long serialVersionUID = 1L;

        public String summary;
        public int code;
        public Map<String, Object> details;

    }

}
