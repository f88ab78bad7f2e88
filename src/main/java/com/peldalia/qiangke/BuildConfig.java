package com.peldalia.qiangke;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.peldalia.qiangke";
    public static final String BUILD_TYPE = "release";
    public static final String CONTROL_PLANE_URL = "https://control.example/api/v1";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 30;
    public static final String VERSION_NAME = "1.6.0";
}
