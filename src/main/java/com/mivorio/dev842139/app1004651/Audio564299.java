/*
 * Shows one fixed playlist of audio tracks and drives a bound playback service and a bound
 * download cache service from it. The list is either built straight from resource arrays or, when
 * expandable, loaded or expanded by a playlist manager service that hands it back through a shared
 * static slot and a local broadcast. onStart binds both services and registers three local
 * receivers, and onStop saves the list, cancels the cache sync, unbinds and unregisters, so any
 * code touching the service fields must cope with them being null. Service broadcasts update the
 * title, seek bar, time text and play/pause buttons only while the service plays this same list.
 * Track context menu entries set a ringtone after a storage and system-settings permission chain,
 * share a track, show a track info dialog fetched on a background task, or drive the cache.
 */
package com.mivorio.dev842139.app1004651;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio564299 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * One checker shared by every instance of this screen; isParentReachable asks it about the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * "Audio".toLowerCase() gives "audio", so the result is always "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    private int toolbarColor;
    /**
     * A dark muted colour of -1 means no swatch was found, so the controls bar keeps its
     * background; the text colours are still applied, and applyToolbarColors treats -1 as "take it
     * from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int titleTextColor) {
        if (darkMutedColor != -1) {
            toolbarColor = darkMutedColor;
            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }
    /**
     * The last text given to setTrackTitleText, even when the title view was missing. Several
     * branches compare it with the no_track string to decide whether to blank or overwrite the
     * title, and it is saved in the instance state.
     */
    private String statusText;

    /**
     * Set from the binder when playerConnection connects, and cleared in onDestroy; it can be null
     * at any other time, so every use is null-checked or guarded by isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between a connected callback and a disconnect or onStop; serviceBinding covers the gap
	 * while a bind is still pending.
	 */
	private boolean serviceBound;

    /**
     * Set when cacheConnection connects. Where it is null, the cache actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Receives the playback service's local broadcasts and maps each state, position, title or
	 * error onto the controls bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a list played from another screen must not touch these controls, so
            // everything is dropped unless the service plays this screen's list.
            if (!isPlayingThisPlaylist()) {
                return;
            }

			if ("com.mivorio.dev842139.app1004651.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app1004651.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws when the state extra is missing or is not a State name, so
				// every STATE_CHANGED sender must include it.
				AudioService.State state = AudioService.State.valueOf(stateText);
				switch (state) {
					// While preparing, the pause button is already shown and the position is reset
					// to the start, so the old track's time doesn't linger.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetStatusBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// A stopped player blanks the title, except when it already reads no_track,
					// which is left as it is.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetStatusBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						resetStatusBlink();
						break;
					// Paused is the only state that starts the blinking current time; every other
					// state stops it.
					case Paused:
						updatePlayPauseButtons(false);
						startStatusBlink();
						break;
					default:
						break;
				}
                // Redraws every row after any state change, so the rows are bound again against
                // the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.mivorio.dev842139.app1004651.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent. It feeds both the seek bar and the
                // formatted time text, so the two stay in step.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app1004651.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
			} else if ("com.mivorio.dev842139.app1004651.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.NOW_PLAYING_TEXT");
				// An empty or missing title shows no_track. A real title arriving while the player
				// is stopped is blanked, matching the Stopped branch above.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null) {
                        AudioService.State state = audioService.getState();
                        if (state == AudioService.State.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
					}
				}
				setTrackTitleText(nowPlaying);
			} else if ("com.mivorio.dev842139.app1004651.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.ERROR_MESSAGE");
				// A null error message leaves the current title in place.
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
        }
    }

	/**
	 * -1 until onCreate reads the app theme colour; it is passed to AppInfo.getAppName when
	 * building the fallback share text.
	 */
	int themeColor = -1;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The single running sync; startCacheSync cancels it before replacing it, and onStop cancels
	 * and drops it.
	 */
	private Audio564299.CacheSyncTask cacheSyncTask;
	
	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and their commas, and appends
	 * the uri for URL items; without a title it falls back to the uri alone. For example, title
	 * "Song", no artist, album "LP" and year "1999" give "Song (LP, 1999)". The text is then
	 * wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String trackDescription = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				trackDescription = title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					trackDescription += " (";
					if (hasArtist) {
						trackDescription += artist;
						if (hasAlbum) {
							trackDescription += ", " + album;
						}
						if (hasYear) {
							trackDescription += ", " + year;
						}
					} else if (hasAlbum) {
						trackDescription += album;
						if (hasYear) {
							trackDescription += ", " + year;
						}
					} else if (hasYear) {
						trackDescription += year;
					}
					trackDescription += ")";
				}
				if (audioItem.isUrl()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += audioItem.uri;
				}
			} else {
                String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					trackDescription = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * The ringtone type code (1 ringtone, 2 notification, 3 alarm) and the track waiting for
	 * permission prompts to finish; -1 means nothing is pending. The same codes are the context
	 * menu group ids and the runtime permission request codes.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Records the pending request, then checks storage write access. If it is denied, it either
	 * shows a rationale dialog whose OK requests it, or requests it directly, and the answer
	 * arrives in onRequestPermissionsResult under the type code. If it is already granted, the
	 * type is applied at once and the pending pair is cleared.
	 */
	private void checkPermissionAndSetAs(final int what, final int trackIndex) {
		pendingPermissionRequest = what;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the pending type code, so
										// onRequestPermissionsResult can map the answer back to a
										// ringtone type.
										ActivityCompat.requestPermissions(Audio564299.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancelling or dismissing the rationale drops the pending
										// request, so a later settings result can't resume it.
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, what);
			}
		} else {
			// Codes other than 1 to 3 apply nothing, but the pending pair is still cleared below.
			switch (what) {
				case 1:
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Request codes 1 to 3 are the ringtone type codes from checkPermissionAndSetAs, and anything
	 * else goes to the superclass. The pending pair is cleared in every case, including a denial
	 * or an empty result array.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

    /**
     * Asks the playlist manager to load the saved JSON file for this screen. The age value is
     * passed through unchanged: onCreate passes 0 or a day, and onRestart passes a day. The result
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long minMillisecondsSinceEdit) {
        Intent intent = new Intent("com.mivorio.dev842139.app1004651.Audio564299.PlaylistManager.action.LOAD",
                null, this, Audio564299_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1004651.PlaylistManager.extra.FILENAME", "Audio564299_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1004651.PlaylistManager.extra.MAX_AGE_MILLISECS", minMillisecondsSinceEdit);
        startService(intent);
    }

	/**
	 * Fills the dialog fields from a stream's server data. The identity check against
	 * ItemData.empty() treats that shared instance as "no data". With data, the title gains the
	 * current song after a blank line, for example "Radio" and "Tune" give "Radio", a blank line,
	 * then "Tune". The server block lists status, current and unique listeners, peak, max and
	 * bitrate, one per line. Artist, album and year are always blanked here.
	 */
	private void setTrackInfo(AudioItem audioItem, ItemData mainData) {
		String shoutcastText;
		if (mainData != null && mainData != ItemData.empty()) {
			String lineSep = System.getProperty("line.separator");

			if (mainData.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + lineSep + lineSep + mainData.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			shoutcastText = getString(mainData.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
					getString(R.string.metadata_current_listeners, mainData.currentListeners, mainData.uniqueListeners) + lineSep +
					getString(R.string.metadata_peak_listeners, mainData.peakListeners) + lineSep +
					getString(R.string.metadata_max_listeners, mainData.maxListeners) + lineSep +
					getString(R.string.metadata_bitrate, mainData.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the task and pending item first, so a saved instance state no longer restarts the
	 * fetch. The dialog work is posted to the main-thread handler because the callers may report
	 * from a fetch. The progress dialog is removed, the fields are filled, the scroll is reset to
	 * the top, and the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem audioItem, final ItemData mainData) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(D_PROGRESS);
					setTrackInfo(audioItem, mainData);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(D_TRACK_INFO);
					isNotFailedStream(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Clears the finished fetch and blanks the six track info fields; the caller sets them next.
	 */
	void fillInEmptyTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	/**
	 * Puts the six fields into the info dialog's views when they exist, as onPrepareDialog does;
	 * an empty section hides its heading, divider and text.
	 */
	void updateTrackInfoText() {
		TrackInfoViews.show(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
	}

	/**
	 * Drops the old info dialog so the next showDialog builds it afresh, scrolled to the top.
	 */
	void removeTrackInfoDialog() {
		trackInfoScrollY = 0;
		removeDialog(D_TRACK_INFO);
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and for the ringtone type a phone radio. Each failure shows its own toast. On
	 * success, SetRingtoneService gets the item, the playlist folder and the type; its outcome is
	 * broadcast back to SetRingtoneReceiver.
	 */
	private void setAsRingtoneType(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// getRingtoneTypeName throws for unknown types, but only the three
						// RingtoneManager constants reach this method.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						boolean noTelephony = !hasTelephony();
						if (noTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev842139.app1004651.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev842139.app1004651.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev842139.app1004651.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Gate the context menu entries and the toolbar share action; each menu flag is checked again
     * when its entry is picked.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	@Override
	public final void onTrackClicked(int trackIndex) {
		// A negative index, for example a row without a position, is ignored instead of reaching
		// playTrack.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id carries the action and the item id carries the track index;
	 * onContextItemSelected reads both back. The info entry is added only when the item exists,
	 * and the ringtone entry only on devices with telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument; the back
     * key goes to the cancel listener instead.
     */
    private void showPermissionDialog(String description, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(description)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
	
	/**
	 * Dropped when the cache service disconnects.
	 */
	private PendingLoad cacheItemHolder;

	/**
	 * Used only to fill the toast messages; any other type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app1004651.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app1004651.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	/**
	 * Dispatches on the group id set when the menu was built, with the item id as the track index;
	 * an id of -1 goes to the superclass. Every group listed here returns true, even when a guard
	 * skipped the action, and unknown groups fall through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Without the system WRITE_SETTINGS grant, the user is first sent to the
					// settings screen; onActivityResult resumes with checkPermissionAndSetAs once
					// it is granted.
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							checkPermissionAndSetAs(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2:
					if (showNotificationOption) {
						if (canWriteSettings()) {
							checkPermissionAndSetAs(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3:
					if (showAlarmOption) {
						if (canWriteSettings()) {
							checkPermissionAndSetAs(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				case 4:
					if (showShareOption) {
						Intent intent = null;
						if (playlist != null) {
							String shareText;
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								// A null item shows an error toast and no share sheet opens, since
								// the intent stays null.
								shareText = describeTrack(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
								}
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
                            // The fetch isn't started here. showDialog runs onPrepareDialog for
                            // D_PROGRESS, which reads this pending item and starts the right task.
                            pendingTrackInfoItem = audioItem;
                            showDialog(D_PROGRESS);
						}
					}
					break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestIdGenerator. Android matches PendingIntents without looking
                            // at extras, so a reused code with flags 0 would hand back an older
                            // intent with the old track index.
                            int requestCode = RequestIdGenerator.next();
                            Playlist downloadPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev842139.app1004651.audio.action.PLAY",
                                    null, Audio564299.this, AudioService.class);
                            intent.putExtra("com.mivorio.dev842139.app1004651.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev842139.app1004651.extra.PLAYER_TYPE", 0);
                            if (downloadPlaylist != null) {
                                intent.putExtra("com.mivorio.dev842139.app1004651.extra.PLAYLIST_ID", downloadPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev842139.app1004651.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio564299_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev842139.app1004651.extra.TITLE", title);
                            }
                            // A nested PendingIntent that reloads this screen's playlist file
                            // travels inside the play intent, so the service can rebuild the list
                            // itself if needed.
                            Intent loadIntent = Audio564299_PlaylistManager.createLoadIntent(
                                    this, "Audio564299_playlist.json");
                            intent.putExtra("com.mivorio.dev842139.app1004651.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this, RequestIdGenerator.next(),
                                            loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(
                                    this, requestCode,
                                    intent, 0);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    // The play PendingIntent is given to the cache download as its
                                    // autoplay action. The unbound path passes the same intent
                                    // through the AUTOPLAY extras.
                                    audioCacheService.download(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev842139.app1004651.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev842139.app1004651.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev842139.app1004651.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev842139.app1004651.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent cacheIntent;
                            // Download only, with no autoplay. Live streams and items that are not
                            // downloadable are skipped.
                            if (audioCacheService == null) {
                                cacheIntent = new Intent("com.mivorio.dev842139.app1004651.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev842139.app1004651.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev842139.app1004651.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
				case 15:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
                case 16:
					// Pausing applies only when the service plays this list and the chosen track
					// is this list's current one. The resume position is reset before the pause
					// action is sent.
					if (audioService != null && playlist != null) {
                        Playlist mainPlaylist = audioService.getPlaylist();
                        boolean canPause = playlist.isSameList(mainPlaylist) && playlist.isCurrentIndex(trackIndex);
						if (canPause) {
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							Intent intent = new Intent(audioService.getPauseAction(),
									null, Audio564299.this, audioService.getClass());
							startService(intent);
						}
					}
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist mainPlaylist = audioService.getPlaylist();
                        boolean canStop = playlist.isSameList(mainPlaylist) && playlist.isCurrentIndex(trackIndex);
                        if (canStop) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, Audio564299.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        Playlist mainPlaylist = audioService.getPlaylist();
                        // The current track is sought to 0 in the player, and its cached progress
                        // is reset when the cache service is bound. Another track only has its
                        // cached progress reset, which needs the cache service. The rows are
                        // redrawn only if one of these ran.
                        if (playlist.isSameList(mainPlaylist) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            Intent cacheIntent;
                            // With no bound cache service, the DELETE action is sent by intent;
                            // otherwise the service deletes the cached file directly.
                            if (audioCacheService == null) {
                                cacheIntent = new Intent("com.mivorio.dev842139.app1004651.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev842139.app1004651.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

    /**
     * Holds the shuffle and repeat modes. This file is separate from the per-activity preferences
     * that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app1004651.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value wins. loadSavedRepeatMode returns a value whenever the preferences object
     * exists, with OFF when nothing is saved, so the playlist and service fallbacks apply only if
     * getSharedPreferences returned null. A stored string that isn't a RepeatMode name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
            Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
            if (repeatMode == null) {
                if (playlist != null) {
                    repeatMode = playlist.repeatMode;
                } else if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
            return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved mode, defaulting to SEQUENTIAL, then the playlist,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            return null;
        }
    }

	/**
	 * Ids for the managed dialogs of showDialog/onCreateDialog. The activity keeps each created
	 * dialog, calls onPrepareDialog before every show, and shows it again after a configuration
	 * change, which also re-runs the D_PROGRESS fetch start.
	 */
	private final static int D_TRACK_INFO = 2;
	private final static int D_PROGRESS = 3;

	/**
	 * True while the info dialog is up, cleared by its OK button or a cancel. It is saved in the
	 * instance state and gates filling the dialog's views.
	 */
	boolean showingTrackInfo;

	/**
	 * The info dialog inflates a fresh view each time it is created and keeps it in trackInfoView
	 * for onPrepareDialog and onSaveInstanceState. The progress dialog's cancel aborts the running
	 * fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case D_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new Dialog.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case D_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new Dialog.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Acts only while a fetch runs. Removing the dialog makes the next request
						// build a new one, with a new cancel listener.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(D_PROGRESS);
						}
					}
				});
				break;
			default: dialog = super.onCreateDialog(id); break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case D_TRACK_INFO:
				// Each section below follows one rule: a non-empty value shows its heading,
				// divider and text, and an empty one hides all three. Missing views are skipped
				// one by one.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// A blank title still shows a line, the track_has_no_title string.
						if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
							textView.setText(getString(R.string.track_has_no_title));
						} else {
							textView.setText(trackInfoTitle);
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)
									trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted because the dialog's content isn't laid out
								// yet during onPrepareDialog, so an immediate scrollTo could be
								// lost.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
            case D_PROGRESS:
                // Starts the info fetch for the pending item. Live streams fetch their page unless
                // it is the same uri that failed last time. Assets are read through a file
                // descriptor, and everything else goes through RemoteTrackInfoTask.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose info page failed last time skips the fetch and shows the
                        // dialog with the empty-data marker at once.
                        if (isNotFailedStream(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            ItemDataLoader task = new ItemDataLoader(new Audio564299TrackInfoProgressListener(this, audioItem));
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ItemData.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;
                        DialogListener callBack = new Audio564299DialogResultListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callBack);
                            trackInfoTask = task;
                            try {
                                String uri = audioItem.uri;
                                // The asset path joins the playlist folder and the uri, for
                                // example folder "audio" and uri "a.mp3" give "audio/a.mp3"; an
                                // empty or null folder uses the uri alone.
                                String dir = playlist.folder;
                                String path;
                                if (dir != null && !"".equals(dir)) {
                                    path = dir + "/" + uri;
                                } else {
                                    path = uri;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio564299ShowTrackInfoTask(this, audioItem));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callBack);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without a pending item, for example after a recreation that saved none, the
                    // failure runnable is posted.
                    if (handler != null) {
                        handler.post(new Audio564299TrackInfoFailedTask(this));
                    }
                }
                break;
		}
	}

	/**
	 * The last stream uri whose info fetch failed; isNotFailedStream blocks a retry of exactly
	 * that uri. Being volatile, a write from any thread is seen by the main-thread checks. It is
	 * saved in the instance state.
	 */
	volatile String failedStreamUri;

	private boolean isNotFailedStream(String uri) {
		// A null uri counts as failed, so it never starts a fetch.
		return uri != null && !uri.equals(failedStreamUri);
	}

	/**
	 * On OK, opens the system screen that grants WRITE_SETTINGS for this package. The return lands
	 * in onActivityResult under REQUEST_PERMISSION_SETTING, which re-checks the grant and
	 * continues the chain with the stored pending pair.
	 */
	private void requestWriteSettingsPermission(final int what, final int trackIndex) {
		pendingPermissionRequest = what;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev842139.app1004651"));
								startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Reuses one Toast, so quick toggles replace its text rather than queueing several; empty or
	 * null messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	/**
	 * Applies the mode to this screen's list and to the service's list. The service list is
	 * shuffled only when it is a different object, so a list both hold isn't shuffled twice. The
	 * mode is committed synchronously to preferences, where getShuffleMode reads it first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.isSameObject(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(playlistMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
    /**
     * The service gets the mode before the local list, then the icon and the committed preference
     * follow; only a non-empty message shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio564299_activity_title); }

	/**
	 * The fields shown by the info dialog, written by setTrackInfo or fillInEmptyTrackInfo and
	 * saved in the instance state across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is saved in the instance state, so a recreated
	 * screen restarts the fetch when the managed progress dialog is prepared again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch, cancelled by the progress dialog's cancel and by onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * The info dialog's scroll offset; it is read from the live view only when saving state and
	 * applied when the dialog is prepared.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	private int lastRotation = -1;

	/**
	 * Builds an empty playlist with this screen's name, modes and owner, and puts it in the
	 * manager's shared slot before starting EXPAND, so the service finds it there. The resource
	 * arrays supply the tracks, and the manager saves the result afterwards. The refresh spinner
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1004651.Audio564299.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio564299_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio564299/playlist_4";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio564299_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev842139.app1004651.PlaylistManager.extra.FILES_RES_ID", R.array.Audio564299_track_files);
        intent.putExtra("com.mivorio.dev842139.app1004651.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio564299_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1004651.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio564299_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1004651.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio564299_track_types);
        intent.putExtra("com.mivorio.dev842139.app1004651.PlaylistManager.extra.FILENAME", "Audio564299_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1004651.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then restores the scroll
	 * position and restarts the cache sync. Autoplay follows: a track from the launching intent
	 * wins and plays only if the service is stopped, or paused on a different list, and it is
	 * cleared even when it didn't play. Otherwise a pending flag plays track 0 under the same
	 * rule.
	 */
	private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new TrackListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio564299);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) adapter;
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheSync();

		if (playlist != null && audioService != null) {
            boolean canPlay;
			if (autoPlayTrack >= 0) {
                canPlay = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !canPlay)) {
                    playTrack(autoPlayTrack);
                }
				autoPlayTrack = -1;
			} else {
				if (autoPlayPending) {
                    canPlay = playlist.isSameList(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !canPlay)) {
                        playTrack(0);
                    }
				} else {
					return;
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * When set, the first track plays once both the playlist and the service are ready; onCreate
	 * clears it.
	 */
	private boolean autoPlayPending;

	/**
	 * If {@code true}, the playlist can be expanded by the user.
	 * This must be preserved across screen rotations
	 * because the UI needs to know it.
	 */
	private boolean playlistExpandable;

	/**
	 * Remembers that the spinner was wanted while the menu item didn't exist yet;
	 * onCreateOptionsMenu applies it. It is saved in the instance state.
	 */
	private boolean refreshVisible;
	private MenuItem refreshMenuItem;

	/**
	 * Without a menu item yet, only the wish is stored, and onCreateOptionsMenu calls this again
	 * once the item exists.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshVisible = false;
		} else {
			refreshVisible = true;
		}
	}
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshVisible = false;
	}

	/**
	 * Whether the menu keeps the refresh item at all; it is set only when the playlist is
	 * expandable.
	 */
	private boolean refreshNeeded;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Binding and receivers wait for onStart. Here the views are wired, saved state is restored,
	 * and the playlist is either built at once or requested from the manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio564299_activity_title);

		ViewStub stubControls = (ViewStub) findViewById(R.id.music_controls);
		if (stubControls != null) {
			stubControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id, instead of giving it the stub's id.
			stubControls.setInflatedId(View.NO_ID);
			View control_view = stubControls.inflate();
			if (control_view == null) {
				stubControls.setVisibility(View.GONE);
			}
		}

		// Each control lookup is null-checked, so a layout without that control still starts.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		boolean restoredTrackInfo = false;

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getThemeColor(this);
		}

		// Restores the dialog fields, title text and refresh flags. A pending fetch item also
		// counts as restored track info, which makes the playlist load below use age 0.
		if (savedInstanceState != null) {
			restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredTrackInfo;
			failedStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoredTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Only a fresh start plays the launching intent's track; a recreated screen doesn't again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

        autoPlayPending = false;

		// unless the playlist manager is busy loading or expanding (its broadcast follows)
		if (!Audio564299_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio564299_track_types, R.array.Audio564299_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				if (showingTrackInfo || restoredTrackInfo) {
					loadPlaylist(0L);
				} else {
					// The age passed when track info was showing is 0 instead.
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
			} else {
                // A list that isn't expandable is built from the resource arrays right here and
                // shown at once, with no manager broadcast involved.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio564299/playlist_4";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio564299_track_files,
                        R.array.Audio564299_track_titles, R.array.Audio564299_track_descriptions,
                        R.array.Audio564299_track_types);
                tracksBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
				refreshList();
			}
		} else {
			// flag that the playlist is expandable
			if (savedInstanceState == null) {
				// Only on a fresh start; a recreated screen already has these flags from its saved
				// state.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio564299_track_types, R.array.Audio564299_track_files);
			}
			// If the manager is still expanding, the spinner is restored; its broadcast will hide
			// it.
			if (Audio564299_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT, false);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Theme colours are applied now and replaced by onToolbarSwatchReady if a swatch arrives.
		applyToolbarColors(-1);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * The refresh item stays only when refreshNeeded is set, and it starts spinning here if that
	 * was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
			    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
        } else {
			menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshVisible) {
				showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The repeat entries count as handled only when a playlist exists. The shuffle entries leave
	 * handled false, so super.onOptionsItemSelected also receives them after the mode is set.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			// Prefers the service's now-playing text while it has prepared media, adding the uri
			// for URL items; otherwise it describes this list's current item. An empty result
			// falls back to the app name in the listening_to string.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The request code under which the system settings screen returns to onActivityResult.
	 */
	private static final int REQUEST_PERMISSION_SETTING = 50;

    /**
     * Back from the system settings screen: with the grant, the storage-permission step runs for
     * the stored pair if both parts are set; without it, the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
		if (requestCode == REQUEST_PERMISSION_SETTING) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					checkPermissionAndSetAs(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * The view is looked up once and cached; a missing view makes the call a no-op.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private TextView currentTimeView;

	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	/**
	 * The seek bar is looked up again if onStop cleared it; the time text is reset even if the bar
	 * is missing.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Puts the current list in the manager's shared slot before starting SAVE, so the service
	 * saves this object; the PLAYLIST_SAVED broadcast needs no action.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1004651.Audio564299.PlaylistManager.action.SAVE",
                null, this, Audio564299_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1004651.PlaylistManager.extra.FILENAME", "Audio564299_playlist.json");
		Audio564299_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Cancels an unfinished info fetch and drops the pending item before the activity goes away.
	 */
	@Override
	public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The scroll position is saved on every pause, so restoreListPosition finds it when the list
	 * is next refreshed.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

    /**
     * Reads from this activity's own preferences file, defaulting to the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

	private boolean retainingInstance;

	/**
	 * Set when the activity is kept across a configuration change; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * in an empty list, so 0 is stored instead. The player state and current index are saved with
     * it when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
				listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

	/**
	 * False whenever either side is missing; otherwise the lists are compared with isSameList
	 * rather than by identity.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService == null || playlist == null) {
			return false;
		} else {
			return playlist.isSameList(audioService.getPlaylist());
		}
	}

	/**
	 * Checks the shuffle and repeat radio entries that match the current modes each time the menu
	 * opens; an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                int shuffleId;
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                } else {
                    shuffleId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int repeatId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only for expandable lists: an EXPANDED status re-runs the expansion and SAVED reloads the
	 * file with a day's age; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reload();
			PlaylistStatus playlistState = Audio564299_PlaylistManager.readStatus(this);
			if (playlistState == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistState == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT, false);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * On connect, the controls are refreshed and a paused player on this list restarts the blink.
	 * If the service already holds the same non-empty list, this screen adopts the service's
	 * object, so both share one current index and state. If the service has no list or an empty
	 * one, it is given this screen's list. A service holding a different non-empty list keeps it.
	 * Pending autoplay then runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateControls();

			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				startStatusBlink();
			}

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;
						audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

    private boolean cacheServiceBound;
    /**
     * On connect, the cache service queues the file named audio_cache.dat and selects this
     * screen's own file before startCacheSync reads item states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.queueMergeAndDelete("audio_cache.dat");
            audioCacheService.selectFile("Audio564299_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheItemHolder = null;
        }
    };

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Both icons are drawn from the resolved modes, saved preferences first.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Stopped again by resetStatusBlink on any non-paused state and in onStop.
	 */
	private void startStatusBlink() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	// Hands the given playlist to the service, keeping the service's current track where possible.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginCompare();
				// A service list identical to this screen's list needs no index work. A service
				// list that isn't the same list at all isn't replaced, and the method returns.
				// Otherwise the service's current index is trusted only if that slot holds the
				// service's current item; if not, the item is looked up in the new list by item,
				// then by uri. For example, a track at index 3 in the service list that sits at
				// index 5 in the new list moves the new list's current index to 5.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSameList(newPlaylist)) {
						return;
					}
					int servicePos = servicePlaylist.getCurrentIndex();
					if (servicePos == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(servicePos), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							servicePos = newPlaylist.indexOf(currentItem);
							if (servicePos == -1) {
								servicePos = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							servicePos = -1;
						}
					}
					if (newPlaylist.isValidIndex(servicePos)) {
						newPlaylist.setCurrentIndex(servicePos);
					}
				}
				// The new list takes the player's state, so the rows and controls match what the
				// service is doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Receives the playlist manager's results, which arrive through the shared static playlist
	 * slot.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app1004651.Audio564299.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service used this list is decided before the playlist field is
                // replaced, because the check compares against the old list.
                boolean playerUsesThisPL = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio564299_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The user's saved modes override those stored in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();

					updateModeIcons();

                    // The loaded list is saved again before the service is given it, if the
                    // service was using this list or had none.
                    savePlaylist();
                    if (playerUsesThisPL) {
                        audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
                    }
					updateControls();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						startStatusBlink();
                    }
                }
            } else if ("com.mivorio.dev842139.app1004651.Audio564299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be loaded, so the list is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app1004651.Audio564299.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, without saving: the expand intent already asked the
                // manager to save. The spinner is hidden even when no list came back.
                boolean playerUsesThisPL = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio564299_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();

					updateModeIcons();

                    if (playerUsesThisPL) {
                        audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev842139.app1004651.Audio564299.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
            } else if ("com.mivorio.dev842139.app1004651.Audio564299.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev842139.app1004651.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum valueOf throws on an unknown status name. Only ERROR_EXPANDING has an
                    // effect, hiding the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The track index from the launching intent; -1 means none. It is cleared once playTrack has
     * been asked to play it.
     */
    private int autoPlayTrack = -1;
	private Playlist playlist;

	/**
	 * The dialog scroll offset is read from the live view only while the info dialog shows;
	 * otherwise the restored value defaults to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", failedStreamUri);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);

		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshVisible);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * The player is bound only when neither bound nor mid-bind, so a pending connection isn't
	 * bound twice. The cache service is bound on every start to match the unconditional unbind in
	 * onStop. Each local receiver is registered only when its field is null, and onStop nulls them
	 * after unregistering.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev842139.app1004651.audio.action.START",
                    null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev842139.app1004651.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter intFilt = new IntentFilter("com.mivorio.dev842139.app1004651.broadcast.STATE_CHANGED");
			intFilt.addAction("com.mivorio.dev842139.app1004651.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intFilt.addAction("com.mivorio.dev842139.app1004651.broadcast.POSITION_CHANGED");
			intFilt.addAction("com.mivorio.dev842139.app1004651.broadcast.TRACK_CHANGED");
			intFilt.addAction("com.mivorio.dev842139.app1004651.broadcast.ERROR");
			intFilt.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intFilt);
			}
		}
        if (ringtoneReceiver == null) {
            IntentFilter intFilt = new IntentFilter("com.mivorio.dev842139.app1004651.SetRingtoneService.RINGTONE_SET");
            intFilt.addAction("com.mivorio.dev842139.app1004651.SetRingtoneService.ERROR");
            intFilt.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intFilt);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intFilt = new IntentFilter("com.mivorio.dev842139.app1004651.Audio564299.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intFilt.addAction("com.mivorio.dev842139.app1004651.Audio564299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intFilt.addAction("com.mivorio.dev842139.app1004651.Audio564299.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intFilt.addAction("com.mivorio.dev842139.app1004651.Audio564299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intFilt.addAction("com.mivorio.dev842139.app1004651.Audio564299.PlaylistManager.broadcast.ERROR");
            intFilt.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intFilt);
            }
        }
		updateControls();
	}

	// toggles the current time text while playback is paused
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // INVISIBLE rather than GONE keeps the text's space, so the bar doesn't shift while
            // blinking.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time text to the player's position, and reposts itself every second
     * only while the player is playing, so a pause or stop ends the loop. A position of -1 shows
     * 0:00.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Created with the activity on the main thread, so the fetch results posted to it run on the
     * main thread.
     */
    private final Handler handler = new Handler();

	/**
	 * An expandable playlist is saved unless the manager is saving or expanding it. Cached views
	 * are dropped so later lookups find them again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio564299_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync is cancelled before the cache service is unbound, so its loop stops at the next
		// isCancelled check.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		unbindService(cacheConnection);
		cacheServiceBound = false;

        // serviceBinding also covers a bind that hasn't connected yet or has lost its service.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
			serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
		// The paused blink starts again when the service connects on the next start.
		resetStatusBlink();
	}

	private boolean serviceBinding;

	/**
	 * Play sends the list's current index. Prev and next go through the service when it plays this
	 * list; otherwise they only move this list's cursor and redraw the rows. Repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
                        // The service is handed this list before the play action, so the index in
                        // the intent refers to it.
                        audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent intent = new Intent(audioService.getPlayAction(),
								null, Audio564299.this, audioService.getClass());
						intent.putExtra("com.mivorio.dev842139.app1004651.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev842139.app1004651.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(),
								null, Audio564299.this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(),
								null, Audio564299.this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(),
								null, Audio564299.this, audioService.getClass());
						startService(intent);
					} else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
					break;
				case R.id.next:
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getSkipAction(),
								null, Audio564299.this, audioService.getClass());
						startService(intent);
					} else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
					}
					break;
				case R.id.indicator_shuffle:
                    Playlist.ShuffleMode thisMode = getShuffleMode();
                    if (thisMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode currentRepeatMode = getRepeatMode();
					switch (currentRepeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
	}
	
	/**
	 * Before API 23 WRITE_SETTINGS is granted at install, so only newer systems ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
		// means no phone radio.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Sets this list's current index even when nothing else happens. Playback needs both an item
	 * from the adapter and a connected service. The title view is cleared to be looked up again,
	 * and an unbound service is bound again, which also marks serviceBinding.
	 */
	private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioServiceIntent.putExtra("com.mivorio.dev842139.app1004651.extra.TRACK_INDEX", trackIndex);
            startService(audioServiceIntent);

            trackTitleView = null;

            if (!serviceBound) {
                this.serviceBinding = true;
                bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
		}
	}

	private PlayerType playerType = PlayerType.STREAM;

	private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

	private boolean blinkVisible = false;

    /**
     * The text is recorded in statusText even when the view can't be found, so it is still saved
     * and compared later.
     */
    private void setTrackTitleText(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

	/**
	 * Runs only once currentTimeView has been looked up; before that, the blink isn't stopped
	 * here.
	 */
	private void resetStatusBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(TextView.VISIBLE);
		}
	}

    /**
     * Pause shows only while playing this screen's list; exactly one of the two buttons is visible
     * when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Requires the bound cache service to resolve the path; a null or empty name counts as absent.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Starts the cache sync once both the cache service and the playlist are there.
	 */
	private void startCacheSync() {
		if (audioCacheService != null && playlist != null) {
			// The previous run is cancelled, so only the newest sync marks rows changed.
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Reconciles the cache records with the files on disk and with the player, off the main
	 * thread, and returns whether any record changed. A downloaded flag whose file is missing, or
	 * an unreadable cache, clears the flag. A DOWNLOADED state without the flag sets the flag if
	 * the file exists, and otherwise falls back to NONE. The service-connected branch also starts
	 * queued downloads and sets the now-playing item's status.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; the task reads the activity's playlist and
		 * services through it.
		 */
		Audio564299 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean itemChanged = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheReadable = NetworkPolicy.isCacheReadable();
				boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in for the current
					// one; every use of isNowPlaying is paired with isPlayingThisPlaylist.
					AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop also stops early once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String sourceUri = audioItem.uri;
							boolean isNowPlaying = audioItem.isSameTrack(currentItem);
							if (activity.audioCacheService.hasItem(sourceUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
								if (cacheItem.downloaded) {
									if (!(cacheReadable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setFlag(sourceUri, false);
										itemChanged = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									if (cacheReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(sourceUri, true);
									} else {
										activity.audioCacheService.setStatus(sourceUri, CacheItem.State.NONE);
									}
									itemChanged = true;
								}
								CacheItem.State state = cacheItem.state;
								// Queued items download only when the network policy allows it,
								// and only if downloadable and not live.
								if (downloadAllowed && state == CacheItem.State.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
										&& (!isPlayingThisPlaylist || !isNowPlaying)) {
									activity.audioCacheService.setStatus(sourceUri, CacheItem.State.STOPPED);
									itemChanged = true;
								}
							}
							// The now-playing item's status follows the player: STREAMING or
							// PLAYING while playing, PAUSED while paused, and no change otherwise.
							if (isPlayingThisPlaylist && isNowPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(sourceUri, CacheItem.State.STREAMING);
									} else {
										activity.audioCacheService.setStatus(sourceUri, CacheItem.State.PLAYING);
									}
									itemChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(sourceUri, CacheItem.State.PAUSED);
									itemChanged = true;
								}
							}
						}
					}
				} else {
					// With no player, only the file-presence rules run, so playback states are
					// left untouched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String sourceUri = audioItem.uri;
							if (activity.audioCacheService.hasItem(sourceUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
								if (cacheItem.downloaded) {
									if (!(cacheReadable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setFlag(sourceUri, false);
										itemChanged = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									if (cacheReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(sourceUri, true);
									} else {
										activity.audioCacheService.setStatus(sourceUri, CacheItem.State.NONE);
									}
									itemChanged = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return itemChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean from doInBackground is unboxed here. Rows are redrawn only for an
			// uncancelled run that changed something and while the list view exists.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}

	/**
	 * Sequential shows the plain icon in the muted accent colour, and shuffle keeps the current
	 * drawable in the primary colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleValue) {
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			int color;
			switch (shuffleValue) {
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
    /**
     * OFF uses the plain icon in accent, ONE_TRACK the repeat-one icon in primary, and ALL_TRACKS
     * the plain icon in primary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatValue) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color;
            switch (repeatValue) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Looks the seek bar up on every call. With no service or another list playing, it shows a
	 * disabled bar, zeroed times, no_track and the play button, and redraws the rows. Otherwise it
	 * sets the bar's max to the duration and the title if unset or no_track, fills both times (-1
	 * shows 0:00), starts the once-a-second updater while playing, and installs the drag listener.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			SeekBar.OnSeekBarChangeListener listener;
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

                setTrackTitleText(getString(R.string.no_track));

				resetStatusBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else {
				seekBar.setEnabled(true);
				
				boolean hasMedia = audioService.isPrepared();

				if (hasMedia) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {

                        setTrackTitleText(audioService.getNowPlayingText());

					}

					String timeText;
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					
					int duration = audioService.getDuration();
					if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
					} else {
						timeText = "0:00";
					}
					setTotalTimeText(timeText);
					
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
				} else {
					seekBar.setProgress(0);
				}
				
		        listener = new SeekBar.OnSeekBarChangeListener() { 
		    		@Override 
		    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
		    			// update text label with progress
		    			if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
		    			}
		    		} 

		    		@Override 
		    		public void onStartTrackingTouch(SeekBar seekBar) {
		    		} 

		    		@Override 
		    		public void onStopTrackingTouch(SeekBar seekBar) {
		    		}
		    	};
		    	
	    		seekBar.setOnSeekBarChangeListener(listener);
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Start values until applyToolbarColors runs from onCreate or the swatch callback.
	 */
	private int primaryColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * -1 means the text colour comes from the toolbar theme. If that theme is missing,
	 * primaryColor keeps its prior value. Shuffle and repeat use the theme's secondary text
	 * colour, falling back to the primary colour.
	 */
	private void applyToolbarColors(int textColor) {

        // -1 means: take the color from the toolbar theme
        if (textColor == -1) {
            int theme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeTextColors(this, theme));
				primaryColor = textColor;
            }
        } else {
			primaryColor = textColor;
		}

        // default fall back
        accentColor = primaryColor;

        int theme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeTextColors(this, theme), primaryColor);
        }

		// Play, pause, prev, next and the title and time texts take primaryColor; the mode
		// indicators take accentColor until updateModeIcons repaints them by mode.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}
}
