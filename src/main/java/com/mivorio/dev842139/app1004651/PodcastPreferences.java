/*
 * Answers the player type for a context; the context argument is ignored and the same value comes
 * back on every call.
 */
package com.mivorio.dev842139.app1004651;

import android.content.Context;

/**
 * The screens' player settings. There is no setting to change the player, so it is always the
 * streaming one.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
