/*
 * Runs soundboard playback as a service built on AudioService. onStartCommand maps action strings
 * carried by start intents to play, pause, skip, stop, rewind, URL and conditional pause or resume
 * handlers. Audio focus is requested and abandoned through focusListener, using a lazily built
 * AudioFocusRequest on API 26 and higher and the music stream below that, and focusState records
 * the result. A receiver registered in onCreate and removed in onDestroy turns the
 * audio-becoming-noisy broadcast into a pause command. The media-change and playback-event
 * callbacks are left empty.
 */
package com.mivorio.dev842139.app1004651;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Cached so that requesting and abandoning focus on API 26 and higher pass the same request
     * object.
     */
    protected AudioFocusRequest focusRequest = null; // Applies to API 26 or higher

    @Override
    protected final void onMediaChanged(String url, long id) {
        // This does not apply for the SoundboardService
    }

    @Override
    protected final void onSourceChanged(String id) {
        // This does not apply for the SoundboardService
    }

    @Override
    protected final void onStopped() {
        // This does not apply for the SoundboardService
    }

    @Override
    protected final void onCompleted() {
        // This does not apply for the SoundboardService
    }

    @Override
    protected final void onPlayStarted() {
        // This does not apply for the SoundboardService
    }

    @Override
    protected final void onPauseStarted() {
        // This does not apply for the SoundboardService
    }

    @Override
    public final String getPlayAction() {
        // These action strings are written out again in onStartCommand, so changing one here needs
        // the matching change there.
        return "com.mivorio.dev842139.app1004651.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev842139.app1004651.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev842139.app1004651.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev842139.app1004651.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev842139.app1004651.soundboard.action.REWIND";
    }

    @Override
    final int getPlayingType() {
        return 1;
    }

    @Override
    final int getPausedType() {
        return 2;
    }

    @Override
    final void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The && order matters: getFocusRequest runs only after focusListener is known to be
            // non-null. If the request is refused, focusState is unchanged, so a later call tries
            // again.
            if (focusState != FocusState.Focused && focusListener != null && focusListener.requestAudioFocus(getFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else {
            // AudioFocusRequest does not exist below API 26, so focus is asked for by stream type
            // instead.
            if (focusState != FocusState.Focused && focusListener != null && focusListener.requestAudioFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    final AudioFocusRequest getFocusRequest() {
        // Built once from the focusListener present at that moment. build() throws when delayed
        // gain is accepted without a listener, which the null checks in requestFocus and
        // abandonFocus prevent.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    @Override
    final void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only a focused service abandons focus, and focusState drops to NoFocus only when the
            // listener reports success.
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonAudioFocus(getFocusRequest())) {
                focusState = FocusState.NoFocus;
            }
        } else {
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonAudioFocus()) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        try {
            Context ctx = getApplicationContext();
            // Registered on the application context, so onDestroy unregisters from that same
            // context. A failure is swallowed and leaves the service running without pausing on
            // noise.
            ctx.registerReceiver(noisyReceiver, filter);
        } catch (Exception e) {
            // Registration failures are ignored
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            Context ctx = getApplicationContext();
            // Unregistering a receiver that was never registered throws, for example after
            // registration failed in onCreate; the catch absorbs it.
            ctx.unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
            // Unregistration failures are ignored
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // State becomes Playing before the notification changes. For example, the title "Bell" is
        // shown as "Bell (" plus the playing string plus ")", and the player starts last.
        setPlaybackState(State.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // A null intent is ignored, and an action matching no branch has no effect.
        if (startIntent != null) {
            String action = startIntent.getAction();

            if ("com.mivorio.dev842139.app1004651.soundboard.action.PLAY".equals(action)) {
                play(startIntent);
            } else if ("com.mivorio.dev842139.app1004651.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev842139.app1004651.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev842139.app1004651.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev842139.app1004651.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev842139.app1004651.soundboard.action.URL".equals(action)) {
                handleUrl(startIntent);
            } else if ("com.mivorio.dev842139.app1004651.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev842139.app1004651.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(startIntent);
            }
        }

        // Don't recreate the service after it has been killed:
        return START_NOT_STICKY;
    }

    @Override
    final void play(Intent startIntent) {
        // If already playing, restart the sound from the beginning:
        if (getState() == State.Playing && player != null && player.hasCapability(Capability.SEEK_TO)) {
            player.seekTo(0);
        }
        super.play(startIntent);
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The registered filter admits only this action, so this branch handles each broadcast
            // that arrives through that registration.
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent is never sent. It is passed straight to this service's
                // onStartCommand, where the PAUSE action routes it to pause(true).
                Intent pausingIntent = new Intent("com.mivorio.dev842139.app1004651.soundboard.action.PAUSE", null, context, AudioService.class);
                // Ignore the pause if playback has been stopped:
                pausingIntent.putExtra("com.mivorio.dev842139.app1004651.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // Zero flags and start id are passed because no system start request is involved.
                onStartCommand(pausingIntent, 0, 0);
                return;
            }
        }
    };
}
