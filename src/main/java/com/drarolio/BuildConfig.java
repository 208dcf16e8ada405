package com.drarolio;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
