package com.mivorio.dev842139.app1004651;

import android.widget.Toast;

final class Audio564309$19 implements Runnable
{
  final Audio564309 activity;
  
  Audio564309$19(Audio564309 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
