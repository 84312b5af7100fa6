package com.valnolin.stationtest;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
