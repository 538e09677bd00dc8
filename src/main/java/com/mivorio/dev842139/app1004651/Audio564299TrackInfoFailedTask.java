/*
 * Handles a failed track-info lookup: it closes dialog 3 of Audio564299 and shows a long toast
 * with the unable_to_get_track_info message, using the activity as the toast's context.
 */
package com.mivorio.dev842139.app1004651;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio564299TrackInfoFailedTask implements Runnable {
    final Audio564299 audio;

    Audio564299TrackInfoFailedTask(Audio564299 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
