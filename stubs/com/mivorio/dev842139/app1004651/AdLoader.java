package com.mivorio.dev842139.app1004651;

/** Stand-in for the ads SDK: it shows no ads. */
public final class AdLoader {
  public static void init() {
  }
}
