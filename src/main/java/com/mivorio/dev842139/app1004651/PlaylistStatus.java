/*
 * Lists the states a playlist manager passes through while loading, expanding and saving, each
 * stage with its own error and cancelled state.
 */
package com.mivorio.dev842139.app1004651;

/**
 * Status of a playlist manager's work. The names are kept in SharedPreferences and sent in the
 * managers' broadcasts, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
