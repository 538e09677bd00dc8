/*
 * When track info arrives, closes dialog 3, fills the activity's track-info fields from the item
 * and the result, refreshes the views and the dialog, and shows dialog 2.
 */
package com.mivorio.dev842139.app1004651;

final class Audio564298DialogResultListener implements DialogListener {
    final Audio564298 audio;

    Audio564298DialogResultListener(Audio564298 audio564298, AudioItem item) {
        audio = audio564298;
        this.item = item;
    }

    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank, while the title and description still
        // come from the item.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoDialog();
        audio.showDialog(2);
    }

}
