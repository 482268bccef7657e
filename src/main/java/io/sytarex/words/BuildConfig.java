package io.sytarex.words;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.sytarex.words";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "official";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "3.1.7";
  public static final boolean APK_INSTALLER_ENABLED = true;
  public static final boolean EINK_DEVICE = false;
}
