package com.kh.planning;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
