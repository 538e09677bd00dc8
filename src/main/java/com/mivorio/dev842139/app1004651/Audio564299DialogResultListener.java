/*
 * Shows the looked-up tags for one track in dialog 2 of Audio564299. onTrackInfoLoaded closes
 * dialog 3 and resets the activity's track-info fields. It takes the title and description from
 * the AudioItem, and artist, album and year from the TrackInfo. It then rebuilds the text and
 * shows the dialog.
 */
package com.mivorio.dev842139.app1004651;

/**
 * Shows the info dialog for one track using the looked-up tags.
 */
final class Audio564299DialogResultListener implements DialogListener {
    final Audio564299 audio;
    final AudioItem item;

    Audio564299DialogResultListener(Audio564299 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Closes dialog 3 before dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.fillInEmptyTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null TrackInfo counts as a lookup that found no tags, so those three fields become
        // empty strings rather than null.
        if (info != null) {
        	this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Always cleared for a track. The title and description always come from the item.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoText();
        // Set before showDialog so the dialog sees the flag.
        this.audio.showingTrackInfo = true;
        this.audio.removeTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
