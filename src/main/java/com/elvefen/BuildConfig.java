package com.elvefen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elvefen.keyhan.enterprise";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "keyhanEnterpriseNormal";
  public static final int VERSION_CODE = 130;
  public static final String VERSION_NAME = "6.11.1.44773";
  // Fields from product flavor: keyhanEnterprise
  public static final String FLAVOR_brand = "keyhanEnterprise";
  public static final boolean APPLY_STATIC_VIP = true;
  public static final String[] SUPPORTED_LANGUAGES = {"en"};
  public static final String YEAR_BUILT = "2026";
  public static final int KEYHAN_VERSION_MAJOR = 6;
  public static final int KEYHAN_VERSION_MINOR = 11;
  public static final int KEYHAN_VERSION_BUILD = 1;
  public static final int KEYHAN_PRODUCT_REVISION_BASE = 44773;
  public static final boolean ROUTE_IS_AVAILABLE = true;
  // Fields from product flavor: normal
  public static final String FLAVOR_mode = "normal";
}
