package com.mellenex.mealpass;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.mellenex.mealpass";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "1.1.3";
}
