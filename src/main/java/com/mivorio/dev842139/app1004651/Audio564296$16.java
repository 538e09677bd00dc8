package com.mivorio.dev842139.app1004651;

final class Audio564296$16 implements ItemDataLoader.LoadListener {
	final Audio564296 audio;
	final AudioItem item;
	
	Audio564296$16(Audio564296 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onItemDataLoaded(ItemData data) {
		audio.onItemDataLoaded(item, data);
	}
	
	@Override
	public final void onLoadFailed(String message, int code) {
		// Only codes -3 and -1 store the message as the error. Other codes are ignored.
		if (code == -3 || code == -1) {
			audio.errorMessage = message;
		}
	}

}
