package com.dalralor.andbna;

import androidx.annotation.NonNull;

public final class BuildConfig {

  @NonNull
  public static final String APPLICATION_ID = "com.dalralor.andbna.qbot";

  @NonNull
  public static final String BUILD_TYPE = "release";

  @NonNull
  public static final String CHAQUOPY_VERSION = "17.1.0";

  public static final boolean DEBUG = false;

  public static final int VERSION_CODE = 1040;

  @NonNull
  public static final String VERSION_NAME = "1.0.4";
}
