package com.selrelix;

import android.content.Context;

import com.selrelix.utils.Preferences;

public class SelreLixPreferences extends Preferences {
    
    public String deviceId;
    /**
     * Epoch milliseconds of the last cache cleanup. While it is null, SelreLixCacheManager.cleanup
     * returns without cleaning.
     */
    public Long lastCacheCleanup;
    
    SelreLixPreferences(Context context) {
        super(context);
    }
    
}
