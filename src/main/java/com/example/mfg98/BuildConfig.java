package com.example.mfg98;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
