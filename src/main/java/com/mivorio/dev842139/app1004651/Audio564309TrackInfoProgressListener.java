/*
 * Binds one AudioItem to Audio564309 for an item-data load: loaded ItemData is passed with the
 * item to showTrackInfo. A failed load stores the stream uri in failedStreamUri for error codes -3
 * and -1 only.
 */
package com.mivorio.dev842139.app1004651;

final class Audio564309TrackInfoProgressListener implements ItemDataLoader.LoadListener
{
  final Audio564309 activity;
  final AudioItem item;
  
  Audio564309TrackInfoProgressListener(Audio564309 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoadFailed(String streamUri, int errorCode)
  {
    // Only these two codes keep the stream's uri. Other failures leave failedStreamUri unchanged.
    if ((errorCode == -3) || (errorCode == -1)) {
      activity.failedStreamUri = streamUri;
    }
  }
  
  @Override
  public final void onItemDataLoaded(ItemData itemData)
  {
    activity.showTrackInfo(item, itemData);
  }
}
