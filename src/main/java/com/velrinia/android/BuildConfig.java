package com.velrinia.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velrinia.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "0.1.30-beta";
  public static final String CLIENT_KEY = "YOUR_CLIENT_KEY";
}
