package com.norvotor.reward;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
