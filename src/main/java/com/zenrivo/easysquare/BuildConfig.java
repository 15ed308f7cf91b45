/**
 * Automatically generated file. DO NOT MODIFY
 */
package com.zenrivo.easysquare;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.easysquare.live.immosupport";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "6.116";
  // Fields from default config.
  public static final String[] allowedLanguages = {"de", "en"};
  public static final String[] baseUrlWhitelist = {"https://portal1s.easysquare.com"};
  public static final String fontName = "";
}
