package com.renvaren.dmdplayground;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renvaren.dmd2launcher";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "play";
  public static final int VERSION_CODE = 400138;
  public static final String VERSION_NAME = "4.039";
  public static final String HUB_CLIENT_TAG = "dmd2stable";
  public static final boolean STABLE_CHANNEL = true;
  public static final String BROUTER_ENGINE_VERSION = "1.7.8";
  public static final String UPDATE_FEED_PREFIX = "dmd2_stable";
  public static final boolean PLAY_BUILD = true;
}
