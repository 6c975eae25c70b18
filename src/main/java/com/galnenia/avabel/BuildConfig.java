package com.galnenia.avabel;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
