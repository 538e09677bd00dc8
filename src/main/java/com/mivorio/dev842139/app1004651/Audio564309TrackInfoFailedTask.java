/*
 * Handles a failed track-info lookup in Audio564309: it closes dialog 3 and shows a long toast
 * saying the track info could not be fetched.
 */
package com.mivorio.dev842139.app1004651;

import android.widget.Toast;

final class Audio564309TrackInfoFailedTask implements Runnable
{
  final Audio564309 activity;
  
  Audio564309TrackInfoFailedTask(Audio564309 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
