package com.caldarel.conferences;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.events.aesop_2017";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "aesop_2017";
  public static final int VERSION_CODE = 75;
  public static final String VERSION_NAME = "1.2.13";
}
