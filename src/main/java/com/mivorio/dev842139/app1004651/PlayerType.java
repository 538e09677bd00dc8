/*
 * Has a single constant, so every screen uses one playback path.
 */
package com.mivorio.dev842139.app1004651;

/**
 * How the screens' audio is played: streamed by AudioService.
 */
public enum PlayerType {
    STREAM
}
