package com.alvoza.lockit;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
