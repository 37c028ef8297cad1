package com.jalrilio.zipper.lock;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.jalrilio.photo.zipper.lockscreen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "PhotoZipper";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "3.2";
  public static final String APPNEXT_PLACENTMENT = "YOUR_APPNEXT_PLACEMENT_ID";
  public static final String STARTAPPID = "YOUR_STARTAPP_ID";
}
