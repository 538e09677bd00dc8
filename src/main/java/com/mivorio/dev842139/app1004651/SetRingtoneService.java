/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the item, folder and
 * sound type from extras whose keys start with PREFIX, maps the type to a public directory, and
 * builds the MediaStore values before it opens the source stream. On Android Q and later the
 * MediaStore row is inserted first and the bytes are written through its output stream. Earlier
 * releases write the file directly and then insert a row that points at it. Only a non-null row
 * URI leads to setting the default sound, and done decides which broadcast is sent.
 */
package com.mivorio.dev842139.app1004651;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset of the playlist's folder, or a remote file) to the public folder of its
 * kind (Ringtones, Notifications or Alarms), adds it to the MediaStore and makes it the default
 * sound of that kind. It then broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for both the extra keys and the broadcast actions, so callers build every name as
     * PREFIX plus a suffix.
     */
    private static final String PREFIX = "com.mivorio.dev842139.app1004651.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any type other than notification or alarm, including the default, lands in the Ringtones
        // directory.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the last segment of the item's uri as its name, e.g. "a/b/ring.mp3" gives
        // "ring.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the extension, e.g. "ring.mp3" gives "mp3" and so "audio/mpeg";
        // an unknown extension yields null.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // For the three known types exactly one of these kind flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Set only after the default sound is applied; every other path, including a null insert
        // or a caught exception, ends in ERROR.
        boolean done = false;
        try {
            InputStream in = item.isAsset()
                    // the path the screens open: "folder/uri", or the uri alone without a folder
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // scoped storage: the MediaStore places the file in the folder and takes its bytes
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A failed insert leaves uri null, which skips the copy and ends in ERROR.
                if (uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                }
            } else {
                // Before Q the file is written to the public directory first, so DATA and SIZE
                // describe the finished file.
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // The result is not checked; if the directory can't be made, the FileOutputStream
                // throws IOException and ERROR is sent.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                // getContentUriForPath picks the MediaStore content URI for the volume that holds
                // the path.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri != null) {
                // A SecurityException thrown here is caught below and reported as ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                done = true;
            }
        } catch (IOException | SecurityException e) {
            // done stays false, so ERROR is sent
        }
        // Sent through LocalBroadcastManager, so only receivers registered in this process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR")));
    }

    /** Copies and closes both streams. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
