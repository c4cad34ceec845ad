package com.garranex.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.garranex.mobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 71;
  public static final String VERSION_NAME = "1.14";
  public static final String APP_API_SERVER = "https://api.heater-cloud.example";
  public static final String DEVICE_API_SERVER = "api-devices.heater-cloud.example";
  public static final Long APP_CORE_HTTP_TIMEOUT_SECONDS = 10L;
  public static final String APP_CORE_CONNECTIVITY_CHECK_HOST = "8.8.8.8";
  public static final int APP_CORE_CONNECTIVITY_CHECK_PORT = 53;
  public static final int APP_CORE_NETWORK_SCAN_TIMEOUT_SECONDS = 30;
  public static final int APP_DEVICE_CONECTION_TCP_PORT = 5005;
  public static final String APP_DEVICE_ACCESS_POINT_ADDRESS = "10.10.0.1";
  public static final int APP_DEVICE_BROADCAST_DISCOVERY_SECONDS_TIMEOUT = 10;
  public static final int APP_DEVICE_REGISTRATION_TIMEOUT_SECONDS = 60;
  public static final Long APP_DEVICE_EXPIRATION_TIME = 3600L;
  public static final Boolean APP_DEVICE_SIMULATOR_MODE = false;
  public static final String APP_DEVICE_SIMULATOR_MODE_SSID = "MikroTik-922644";
  public static final String APP_DEVICE_SIMULATOR_MODE_PASSWORD = "YOUR_SIMULATOR_WIFI_PASSWORD";
  public static final int APP_DEVICE_BROADCAST_PORT = 2349;
  public static final Long APP_JOBS_DELAY_SECONDS_TermaClientSyncNotificationsWorker = 30L;
  public static final Long APP_JOBS_DELAY_SECONDS_TermaClientSyncWorker = BuildConfig.APP_JOBS_DELAY_SECONDS_TermaClientSyncNotificationsWorker;
  public static final Long APP_UI_SPLASH_SCREEN_DELAY_MILLISECONDS = 1000L;
}
