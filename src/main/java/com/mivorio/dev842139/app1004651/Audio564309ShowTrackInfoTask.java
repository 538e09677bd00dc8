/*
 * Shows dialog 2 of Audio564309 for an item without a tag lookup. It closes dialog 3, clears the
 * fields and prepares the dialog, then sets title and description from the item with the other
 * fields blank, fills the views and shows the dialog.
 */
package com.mivorio.dev842139.app1004651;

final class Audio564309ShowTrackInfoTask implements Runnable
{
  final Audio564309 activity;
  final AudioItem item;
  
  Audio564309ShowTrackInfoTask(Audio564309 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    // The dialog is prepared before the fields are set. Only title and description come from the
    // item, and the rest stay blank.
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.populateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
