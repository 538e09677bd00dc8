/*
 * Ties one AudioItem to Audio564299 for an item-data load. Loaded ItemData goes with that item to
 * the activity's showTrackInfo, while a failed load at most records the stream uri in
 * failedStreamUri.
 */
package com.mivorio.dev842139.app1004651;

/**
 * Receives item data for one track and shows its info.
 */
final class Audio564299TrackInfoProgressListener implements ItemDataLoader.LoadListener {
    final Audio564299 audio;
    final AudioItem item;

    Audio564299TrackInfoProgressListener(Audio564299 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onItemDataLoaded(ItemData data) {
        this.audio.showTrackInfo(this.item, data);
    }

    @Override
    public final void onLoadFailed(String streamUri, int status) {
        // Only these two statuses keep the stream's uri. Every other status is ignored.
        if (status == -3 || status == -1) {
            this.audio.failedStreamUri = streamUri;
        }
    }
}
