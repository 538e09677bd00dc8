/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev842139.app1004651;

import android.widget.Toast;

final class Audio564298TrackInfoFailedTask implements Runnable {
    final Audio564298 audio;

    Audio564298TrackInfoFailedTask(Audio564298 audio564298) {
        this.audio = audio564298;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
