package com.galtavex.eu.ukiosk;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
