/*
 * Declares a broadcast receiver whose onReceive ignores every intent it gets.
 */
package com.mivorio.dev842139.app1004651;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
