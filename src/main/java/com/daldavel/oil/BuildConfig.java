package com.daldavel.oil;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
