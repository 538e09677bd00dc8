/*
 * Shows the looked-up tags for one track in dialog 2 of Audio564309. It closes dialog 3 and clears
 * the old fields, then sets title and description from the AudioItem and artist, album and year
 * from the TrackInfo, or blanks when none arrived. It fills the views and sets showingTrackInfo,
 * and only then prepares and shows the dialog.
 */
package com.mivorio.dev842139.app1004651;

final class Audio564309DialogResultListener implements DialogListener
{
  final Audio564309 activity;
  final AudioItem item;
  
  Audio564309DialogResultListener(Audio564309 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    // Earlier track fields are cleared first, so a null TrackInfo shows blanks rather than the
    // previous track's values.
    activity.clearTrackInfo();
    activity.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Always blanked on this path.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.populateTrackInfoViews();
    activity.showingTrackInfo = true;
    // Views are filled before the dialog is prepared and shown.
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
