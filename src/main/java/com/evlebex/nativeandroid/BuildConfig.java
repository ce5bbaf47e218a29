package com.evlebex.nativeandroid;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.evlebex.vpn";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 74;
    public static final String VERSION_NAME = "1.1.15";
}
