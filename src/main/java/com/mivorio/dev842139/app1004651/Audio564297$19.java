package com.mivorio.dev842139.app1004651;

import android.widget.Toast;

final class Audio564297$19 implements Runnable
{
	final Audio564297 audio;

	Audio564297$19(Audio564297 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast saying the track info could not be fetched.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
