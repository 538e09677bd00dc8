package com.mivorio.dev842139.app1004651;

final class Audio564296$17 implements DialogListener {
	final Audio564296 audio;
	final AudioItem item;
	
	Audio564296$17(Audio564296 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		
		audio.stopTrackInfoRequest();
		
		audio.trackTitle = item.title;
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		} else {
			// Without info, these fields are cleared so values from an earlier track do not
			// remain.
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		
		audio.trackComment = "";
		audio.trackDescription = item.description;
	
		audio.applyTrackInfo();
	
		audio.trackInfoAvailable = true;
	
		audio.prepareTrackInfoDialog();
		
		audio.showDialog(2);
	}

}
