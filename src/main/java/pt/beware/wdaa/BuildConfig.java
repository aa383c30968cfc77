package pt.beware.wdaa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.xtourmaker.lapa";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "B2BApp";
  public static final int VERSION_CODE = 596;
  public static final String VERSION_NAME = "2.2.0";
  public static final int APPID = 1470;
  public static final int SOURCE_VERSION = 596;
  public static final boolean IS_B2B = Boolean.parseBoolean("true");
  public static final String ANALYTICS = "YOUR_ANALYTICS_TRACKING_ID";
  public static final boolean PRE_DOWNLOAD_AUDIOS = Boolean.parseBoolean("false");
  public static final boolean PROD = Boolean.parseBoolean("true");
  public static final String CustomerId = "YOUR_CUSTOMER_ID";
  public static final boolean allowCustomerSet = Boolean.parseBoolean("false");
  public static final boolean IS_GUEST_APP = Boolean.parseBoolean("false");
  public static final String GIT = "71d76ac";
  public static final boolean NOTIFY_EVERY_INSIDE = Boolean.parseBoolean("false");
}
