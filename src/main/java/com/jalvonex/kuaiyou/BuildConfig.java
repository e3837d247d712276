package com.jalvonex.kuaiyou;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
