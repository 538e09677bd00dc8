/*
 * Shows dialog 2 of Audio564299 for an item without a tag lookup. It closes dialog 3, takes title
 * and description from the item, blanks the tag fields, refreshes the text and raises
 * showingTrackInfo before showing the dialog.
 */
package com.mivorio.dev842139.app1004651;

/**
 * Shows the info dialog with no lookup. It uses only the item's title and description and blanks
 * the other fields.
 */
final class Audio564299ShowTrackInfoTask implements Runnable {
    final Audio564299 audio;
    final AudioItem item;

    Audio564299ShowTrackInfoTask(Audio564299 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same order as the null-info path in Audio564299DialogResultListener: close dialog 3, fill,
        // then show dialog 2.
        this.audio.removeDialog(3);
        this.audio.fillInEmptyTrackInfo();
        // Here removeTrackInfoDialog runs before the fields are set, whereas the listener calls it
        // after updateTrackInfoText.
        this.audio.removeTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoText();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
