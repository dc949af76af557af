package com.jaltalio.player;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.jaltalio.player";
  public static final String OFFICIAL_PACKAGE_NAME = "com.jaltalio.player";
  public static final int VERSION_CODE = 382;
  public static final String VERSION_NAME = "v382-hot-cache-46k-fast";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String EXPECTED_SIGNATURE_SHA256 = "";
  public static final String SECURITY_BUILD_NAME = "v382-hot-cache-46k-fast";
}
