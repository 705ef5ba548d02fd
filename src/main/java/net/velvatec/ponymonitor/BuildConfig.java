package net.velvatec.ponymonitor;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.velvatec.pony.monitor2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ponyMonitor2";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "0.6";
}
