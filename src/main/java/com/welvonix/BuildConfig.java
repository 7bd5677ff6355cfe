package com.welvonix;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.welvonix";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "welvoNixFree";
    public static final int VERSION_CODE = 132;
    public static final String VERSION_NAME = "6.2.0";
    public static final String COMPILE_DATE = "2023-02-12";
}
