package com.vallenex.android.itvfusion;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.albtelecom.albtv.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "albTv";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.4.1";
}
