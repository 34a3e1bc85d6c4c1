package br.com.sysarix;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "br.com.sysarix";
  public static final String BUILD_TYPE = "debug";
  public static final boolean REQUIRES_ACTIVATION = true;
  public static final String API_BASE_URL = "${activation.baseUrl}";
  public static final String LEASE_PUBLIC_X = "la9EUVQ7NXyVSd_e4r6Clgsmv3sSzuBy5tdzdTG5PW8";
  public static final String LEASE_PUBLIC_Y = "_8YZ8Ps6jg4Rlfs-J41ZRjzYwXLELCMWOJQAEMMu_hM";
  public static final String ACTIVATION_WHATSAPP = "5500000000000";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.0.3";
}
