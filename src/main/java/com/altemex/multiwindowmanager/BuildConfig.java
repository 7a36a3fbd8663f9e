package com.altemex.multiwindowmanager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
