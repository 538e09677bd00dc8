package com.mivorio.dev842139.app1004651;

final class Audio564297$18 implements Runnable
{
	final Audio564297 audio;
	final AudioItem item;

	Audio564297$18(Audio564297 audio, AudioItem audioitem)
	{
		this.audio = audio;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same display as the track-info listener, but artist, album and year are always empty.
		audio.removeDialog(3);
		audio.clearTrackInfoState();
		audio.resetTrackInfoView();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
