package com.mivorio.dev842139.app1004651;

/**
 * Shows track info when loading succeeds and records the returned text for some failures.
 */
final class Audio564298TrackInfoProgressListener implements ItemDataLoader.LoadListener {
    final Audio564298 audio;
    final AudioItem item;

    Audio564298TrackInfoProgressListener(Audio564298 audio564298, AudioItem audioitem) {
        audio = audio564298;
        item = audioitem;
    }

    @Override
    public final void onItemDataLoaded(ItemData track) {
        audio.showTrackInfo(item, track);
    }

    /**
     * Any other error code leaves failedStreamUri as it was.
     */
    @Override
    public final void onLoadFailed(String streamUri, int errorCode) {
        // Only these error codes keep the stream's uri.
        if (errorCode == -3 || errorCode == -1)
            audio.failedStreamUri = streamUri;
    }
}
