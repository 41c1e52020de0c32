package com.lorbetra.esignapp;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.lorbetra.esignapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nographometric";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.1.1";
  // Fields from build type: release
  public static final boolean DEBUG = false;
}
