package com.selrelix.android.demo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
