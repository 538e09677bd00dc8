package com.mivorio.dev842139.app1004651;

import android.widget.Toast;

final class Audio564293$19 implements Runnable {
  final Audio564293 this$0;

  Audio564293$19(Audio564293 audio) {
    this.this$0 = audio;
  }

  @Override
  public void run() {
    this.this$0.removeDialog(3);
    // Length 1 is Toast.LENGTH_LONG. Neither dialog 2 nor ready is touched here.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
