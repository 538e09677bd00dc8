package com.mivorio.dev842139.app1004651;

import android.widget.Toast;

final class Audio564296$19 implements Runnable {
	final Audio564296 audio;
	
	Audio564296$19(Audio564296 audio) {
		super();
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast saying track info could not be fetched.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
