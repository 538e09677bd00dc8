package com.mivorio.dev842139.app1004651;

/**
 * Stand-in for the SDK start-up: it wires the app's own foreground dispatch and starts nothing
 * else.
 */
public final class Initializer {
  public static void init() {
    MivorioApplication.foregroundListener = MivorioApplication::dispatchForeground;
  }
}
