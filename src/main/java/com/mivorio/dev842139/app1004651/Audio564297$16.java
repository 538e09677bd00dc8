package com.mivorio.dev842139.app1004651;

final class Audio564297$16 implements ItemDataLoader.LoadListener
{
	final Audio564297 audio;
	final AudioItem item;

	Audio564297$16(Audio564297 audio, AudioItem audioitem)
	{
		this.audio = audio;
		this.item = audioitem;
	}

	@Override
	public final void onItemDataLoaded(ItemData track)
	{
		audio.showTrackInfo(item, track);
	}

	@Override
	public final void onLoadFailed(String s, int i)
	{
		// Only error codes -3 and -1 store the failing HTML in lastBadHtml; other codes are
		// ignored.
		if (i == -3 || i == -1)
		{
			audio.lastBadHtml = s;
		}
	}
}
