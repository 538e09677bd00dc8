package com.mivorio.dev842139.app1004651;

final class Audio564297$17 implements DialogListener
{
	final Audio564297 audio;
	final AudioItem item;

	Audio564297$17(Audio564297 audio, AudioItem audioitem)
	{
		this.audio = audio;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		// Replaces dialog 3 with dialog 2 filled from the item and trackinfo. A null trackinfo
		// leaves artist, album and year empty.
		audio.removeDialog(3);
		audio.clearTrackInfoState();
		audio.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.resetTrackInfoView();
		audio.showDialog(2);
	}
}
