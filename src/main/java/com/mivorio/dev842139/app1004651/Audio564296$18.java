package com.mivorio.dev842139.app1004651;

final class Audio564296$18 implements Runnable {
	final Audio564296 audio;
	final AudioItem item;
	
	Audio564296$18(Audio564296 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// The fallback uses only the item's title and description. The other fields are cleared so
		// earlier values do not show.
		audio.removeDialog(3);
		
		audio.stopTrackInfoRequest();
		
		audio.prepareTrackInfoDialog();
		
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackComment = "";
		audio.trackDescription = item.description;
	
		audio.applyTrackInfo();
	
		audio.trackInfoAvailable = true;
		
		audio.showDialog(2);
	}
}
