package com.callarex.mobileuploader.Phooto;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
