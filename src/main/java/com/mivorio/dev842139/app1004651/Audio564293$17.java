package com.mivorio.dev842139.app1004651;

final class Audio564293$17 implements DialogListener {
  final Audio564293 this$0;
  final AudioItem val$item;

  Audio564293$17(Audio564293 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public void onTrackInfoLoaded(TrackInfo info) {
    // Dialog 3 and the progress indicator close first. Null info clears artist, album and genre so
    // old values are not shown. ready is set before prepareTrack.
    this.this$0.removeDialog(3);
    Audio564293.dismissProgress(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    if(info != null) {
      this.this$0.artistName = info.artist;
      this.this$0.albumName = info.album;
      this.this$0.genreName = info.genre; }
    else {
      this.this$0.artistName = "";
      this.this$0.albumName = "";
      this.this$0.genreName = ""; }
    this.this$0.lyricsUrl = "";
    this.this$0.trackUrl = this.val$item.uri;
    Audio564293.updateDisplay(this.this$0);
    this.this$0.ready = true;
    Audio564293.prepareTrack(this.this$0);
    this.this$0.showDialog(2);
  }
}
