package com.brivoro.cattle;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.brivoro.cattle";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "_dev";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "1.0.32";
}
