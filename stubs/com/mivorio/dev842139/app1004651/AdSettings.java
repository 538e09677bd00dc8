package com.mivorio.dev842139.app1004651;

/** Stand-in for the ads SDK's settings: where a banner goes. */
public final class AdSettings {
  public enum AdPosition { CONTENT }
}
