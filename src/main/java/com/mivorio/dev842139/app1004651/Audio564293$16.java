package com.mivorio.dev842139.app1004651;

final class Audio564293$16 implements ItemDataLoader.LoadListener {
  final Audio564293 this$0;
  final AudioItem val$item;

  Audio564293$16(Audio564293 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public void onItemDataLoaded(ItemData data) {
    Audio564293.applyTrack(this.this$0, this.val$item, data);
  }

  @Override
  public void onLoadFailed(String error, int code) {
    // Only codes -3 and -1 keep the error text, as pendingTitle. Other errors are dropped.
    if(code == -3 || code == -1) {
      this.this$0.pendingTitle = error; }
  }
}
