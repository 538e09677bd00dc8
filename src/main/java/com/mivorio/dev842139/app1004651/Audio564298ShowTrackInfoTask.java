/*
 * Runnable that shows dialog 2 with only the item's title and description; every other track-info
 * field is set blank before the views are updated.
 */
package com.mivorio.dev842139.app1004651;

final class Audio564298ShowTrackInfoTask implements Runnable {
    Audio564298ShowTrackInfoTask(Audio564298 audio564298, AudioItem audioitem) {
        this.audio = audio564298;
        this.item = audioitem;
    }

    final AudioItem item;
    final Audio564298 audio;

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Here the dialog is refreshed before the fields are filled in.
        audio.refreshTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
