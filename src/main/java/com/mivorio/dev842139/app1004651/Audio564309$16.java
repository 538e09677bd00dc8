package com.mivorio.dev842139.app1004651;

final class Audio564309$16 implements ItemDataLoader.LoadListener
{
  final Audio564309 activity;
  final AudioItem item;
  
  Audio564309$16(Audio564309 activity, AudioItem item)
  {
    this.activity = activity;this.item = item;
  }
  
  @Override
  public final void onLoadFailed(String html, int errorCode)
  {
    // Only these two codes keep the returned HTML. Other failures leave lastBadHtml unchanged.
    if ((errorCode == -3) || (errorCode == -1)) {
      activity.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onItemDataLoaded(ItemData itemData)
  {
    activity.showTrackInfo(item, itemData);
  }
}
