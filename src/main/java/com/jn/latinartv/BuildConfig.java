package com.jn.latinartv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jn.latinartv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 64;
  public static final String VERSION_NAME = "1.3.33";
  public static final String APP_KEY = "YOUR_APP_KEY";
  public static final String LATINA_APP_KEY = "YOUR_LATINA_APP_KEY";
  public static final String LATINA_CLIENT_ID = "YOUR_LATINA_CLIENT_ID";
  public static final String LATINA_CLIENT_SECRET = "YOUR_LATINA_CLIENT_SECRET";
  public static final String USER_TYPE = "Premium";
}
