/*
 * Runs SetRingtoneService's handler directly with an asset AudioItem, a folder and a ringtone
 * type, and records the local broadcasts it sends. The first test checks that the asset is copied
 * into MediaStore under Notifications/ and flagged as a notification. It also checks that the copy
 * matches the asset byte for byte, is the default notification sound, and that the alarm default
 * stays unset. The second checks that a missing asset sends only ERROR and sets no default.
 */
package com.mivorio.dev842139.app1004651;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Set as sound: the track is copied to its public folder and made the default, or ERROR is sent. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix for the service's extras and broadcast actions.
     */
    private static final String P = "com.mivorio.dev842139.app1004651.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Listens for both outcomes, so a test can tell success from ERROR and notice an extra
        // broadcast.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service the way the screens do and lets it handle the intent. */
    private void setAs(String file, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        // As an ASSET track the file is read from assets under AUDIO_FOLDER, giving
        // Audio564299/chime.ogg, the path the byte comparison opens.
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem("Chime", file, "A short high chime", AudioItem.Type.ASSET));
        intent.putExtra(P + "AUDIO_FOLDER", "Audio564299");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        // Handled synchronously on the test thread; the broadcast is delivered at the idle that
        // follows.
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetIsCopiedAndSetAsDefaultNotification() throws Exception {
        setAs("chime.ogg", RingtoneManager.TYPE_NOTIFICATION);

        // Exactly one broadcast, the success action.
        assertEquals("[" + P + "RINGTONE_SET]", broadcasts.toString());
        // the default notification sound is the MediaStore row of the copy, in Notifications/
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = context.getContentResolver().query(sound, null, null, null, null)) {
            // Moves onto the single row for the default sound's uri before its columns are read.
            row.moveToFirst();
            assertEquals("Notifications/", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
        }
        try (InputStream asset = context.getAssets().open("Audio564299/chime.ogg");
             InputStream copy = context.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // Only the requested type is set; the alarm default is untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void missingTrackSendsErrorAndSetsNothing() {
        setAs("missing.ogg", RingtoneManager.TYPE_ALARM);

        assertEquals("[" + P + "ERROR]", broadcasts.toString());
        // Failure also leaves the requested alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
