package com.telmevia.brochure.galapagos;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
