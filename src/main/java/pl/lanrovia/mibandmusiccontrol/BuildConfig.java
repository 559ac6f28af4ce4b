package pl.lanrovia.mibandmusiccontrol;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pl.lanrovia.mibandmusiccontrol";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "google";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.0.6";
  // Fields from build type: release
  public static final boolean DONATIONS_GOOGLE = true;
}
