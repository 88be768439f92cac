package com.albedex.kvintma_ir;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
