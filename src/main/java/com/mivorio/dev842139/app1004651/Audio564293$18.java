package com.mivorio.dev842139.app1004651;

final class Audio564293$18 implements Runnable {
  final Audio564293 this$0;
  final AudioItem val$item;

  Audio564293$18(Audio564293 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public void run() {
    // Ends in the same state as the null-info result, but prepareTrack runs here before the track
    // fields and ready are set.
    this.this$0.removeDialog(3);
    Audio564293.dismissProgress(this.this$0);
    Audio564293.prepareTrack(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.artistName = "";
    this.this$0.albumName = "";
    this.this$0.genreName = "";
    this.this$0.lyricsUrl = "";
    this.this$0.trackUrl = this.val$item.uri;
    Audio564293.updateDisplay(this.this$0);
    this.this$0.ready = true;
    this.this$0.showDialog(2);
  }
}
