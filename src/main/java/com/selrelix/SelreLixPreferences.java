package com.selrelix;

import android.content.Context;

import com.selrelix.utils.Preferences;

public class SelreLixPreferences extends Preferences {
    
    public String deviceId;
    /**
     * Epoch milliseconds of the last cache cleanup, null until the first one. SelreLixCacheManager
     * cleans up again only a day after it.
     */
    public Long lastCacheCleanup;
    
    SelreLixPreferences(Context context) {
        super(context);
    }
    
}
