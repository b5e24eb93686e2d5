/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. onStart binds both services and registers three local broadcast receivers.
 * When the player connects, it receives this playlist (or this activity adopts the service's
 * matching playlist) and any pending auto-play runs. When the cache connects, a background task
 * brings cache records in line with files on disk and the player's state. Service broadcasts then
 * update the seek bar, time labels, title and play/pause buttons, but only while the service holds
 * this playlist; a separate manager service loads, expands and saves the playlist, and onStop
 * saves it, cancels the task, unbinds and unregisters.
 */
package com.pelveren.claudia;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Serves as the click listener for every transport button wired in onCreate, and as the row click
 * and row context menu listener passed to PlaylistAdapter in refreshList.
 */
public class Audio586951 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener
{
    // Private members
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; it is only consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the primary toolbar color after onToolbarSwatchReady receives one other than -1, and
     * is then painted as the music controls background.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It survives recreation through the instance state,
     * and several paths compare it with the no_track string to decide whether the title may be
     * overwritten or blanked.
     */
    private String statusText;
    /**
     * Taken from the binder's reference when the player connection is made, and set back to null
     * only in onDestroy. Nearly every method checks it for null, because binding completes
     * asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Non-null only between registration in onStart and unregistration in onStop; the null check
     * in onStart keeps the receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set once the cache connection reports connected; onStart only issues a new bind while this
     * is false, and onStop resets it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Same lifecycle as audioServiceReceiver: created and registered in onStart, unregistered and
     * cleared in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. onStart and onStop use it without a null check, which relies on
     * onCreate always running before either of them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Started from the cache connection callback, then cancelled and cleared in onStop so a walk
     * over the playlist does not outlive the visible activity.
     */
    private Audio586951.CacheSyncTask cacheSyncTask;
    /**
     * Inflated once, when dialog 2 is first created. onPrepareDialog fills its text fields, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is restored through a posted scrollTo
     * and reset to 0 whenever new track info is shown.
     */
    int trackInfoScrollY;
    /**
     * The five trackInfo strings feed dialog 2. A null or empty value hides that section's
     * heading, divider and text in onPrepareDialog, and all five are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It must be set before showDialog(3), because
     * onPrepareDialog for id 3 reads it to start the fetch. It is cleared when the info arrives or
     * the fetch is cancelled, and it is saved as a parcelable so a recreated activity knows a
     * fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog, or onDestroy, can stop
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a stream URI with this value, and a match makes onPrepareDialog show
     * track info without fetching stream metadata. It is saved and restored with the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager (loaded from or expanded into a saved
     * file) rather than built directly from resources. It decides whether onStop saves and whether
     * onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once both the service and the playlist are ready;
     * refreshList and the player connection each clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean pausedForConfigChange;

    // View members...
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the scroll position in refreshList and to read the first fully visible
     * row in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item from the options menu. It is null until the menu is created, or when
     * the menu removed it. While it is null, showRefreshItem records the request in startProgress
     * instead.
     */
    private MenuItem refreshItem;

    // Private members...
    private boolean startProgress;
    /**
     * Whether the options menu keeps its refresh item. It is true when the playlist is expandable,
     * and it survives recreation through the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Stays -1 until onCreate resolves it. It selects the label used as fallback share text when a
     * track yields no usable text.
     */
    int labelId = -1;
    /**
     * True while the track info dialog should be on screen. OK and cancel clear it, it is saved so
     * a rotated activity can redraw the dialog, and onCreate then asks the manager for a playlist
     * with maximum age 0.
     */
    boolean showingTrackInfo;
    /**
     * This activity's playlist. The player connection or the playlist manager receiver may replace
     * it with another instance, so other code should always read the field rather than keep a
     * copy.
     */
    private Playlist playlist;
    /**
     * Only ever cleared here, when the cache service disconnects.
     */
    private CacheSession cacheSession;
    /**
     * updatePlaybackUi looks the seek bar up again on every call, and onStop clears it. The three
     * text views below are looked up lazily on first use; trackTitleView is also cleared by onStop
     * and playTrackAt to force a fresh lookup.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Together with pendingPosition, this remembers which sound type (1 ringtone, 2 notification,
     * 3 alarm) and which track are waiting on a permission dialog or the system settings screen.
     * -1 means nothing is pending, and every completion or cancel path resets both fields.
     */
    private int permissionRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so rapid shuffle or repeat taps replace the visible text
     * instead of queuing one toast per tap.
     */
    private Toast toast = null;
    /**
     * An ARGB color int, white with alpha 0xDF (223 of 255). applyToolbarColor replaces it from
     * the theme or the toolbar swatch, and it colors the active controls.
     */
    private int defaultIconColor = 0xDFFFFFFF;
    /**
     * Color for the shuffle and repeat indicators while their mode is off. applyToolbarColor
     * derives it from the theme's secondary color and falls back to defaultIconColor.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Set true in the player connection callback and false on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment a bind is requested until onStop. Together with serviceBound, it keeps
     * onStart from issuing a second bind while one is still waiting for its connection.
     */
    private boolean serviceStarting = false;
    /**
     * These five switches are only read here, each deciding whether one context menu or options
     * menu entry is offered or acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the next blink tick shows or hides the current time label; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread. It carries dialog
     * work from fetch callbacks back to the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, -1 when there is none. It
     * is consumed once, either in refreshList or in the player connection, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Listeners, receivers and tasks
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs on the main thread after bindService succeeds. It takes the service from the
        // binder, redraws the controls and resumes blinking if this playlist is paused. It then
        // reconciles playlists: a service with no tracks receives this playlist, a service holding
        // the same playlist has its instance adopted here, and a different playlist is left alone.
        // Last, it plays any auto-play track.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // Cast.
            final ServiceBinder binder = (ServiceBinder) service;

            // Bind service to activity.
            audioService = (AudioService) binder.serviceReference.get();
            // Marked bound before any further work, so a playTrackAt reached through auto-play
            // below calls updatePlaybackUi instead of binding again.
            serviceBound = true;

            // Update the user-interface.
            updatePlaybackUi();

            // Only a paused state on this playlist starts the blink. Playing and stopped states
            // are already handled by updatePlaybackUi above, whose not-this-playlist branch stops
            // blinking.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // The player is paused, so start blinking the current position text.
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();

                // A service playlist with zero tracks is treated exactly like having none, so this
                // activity's list replaces it.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    // AudioService has no playlist yet.
                    audioService.setPlaylist(playlist);
                    // Every path in this class that hands a playlist to the service writes player
                    // type 0, the same value the intents carry in their PLAYER_TYPE extra.
                    audioService.playerType = 0;
                    audioService.setPlayInBackground(false);
                } else {
                    // The service has a playlist, so see if it is the same as this activity's playlist...
                    if (playlist.isSamePlaylist(playingPlaylist)) {
                        // Adopting the service's instance means the activity and the service share
                        // one Playlist object, so index and order changes made by the service show
                        // up in the list without further syncing.
                        playlist = playingPlaylist;
                        audioService.playerType = 0;
                        audioService.setPlayInBackground(false);

                        // The cast relies on refreshList having installed a PlaylistAdapter. The
                        // adapter is pointed at the shared instance so the rows reflect the
                        // service's state.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                }

                // Auto-play...
                if (autoPlayTrack >= 0) {
                    // An explicit track wins over the generic pending flag. For example, a launch
                    // with AutoPlayTrack = 3 plays track 3 and resets the field to -1, so a later
                    // reconnect does not restart it.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from stored preferences rather than from the service, so they
            // match what the next playlist build will use.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes here; audioService keeps its last value until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. onStart binds it on every start and onStop always unbinds
     * it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // After the binder is cast, the cache service is given its data files. The sync task is
        // started only after that, because the task queries the service for every track.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // Cast.
            final ServiceBinder binder = (ServiceBinder) service;

            // Bind service to activity.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // onStart checks this flag before binding again.
            cacheBound = true;

            // Set the cache files.
            audioCacheService.preload("audio_cache.dat");
            // Set after preload, so the sync task below works against this activity's cache file.
            audioCacheService.setCurrentFile("Audio586951_cache.dat");

            // Bring the cache records in line with the files on disk and the player.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so the field must
            // be set before execute.
            cacheSyncTask.activity = Audio586951.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The session is dropped together with the flag; audioCacheService itself keeps its
            // last value.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible. For example, with
     * blinkVisible false the label becomes INVISIBLE and the flag turns true, and the next tick
     * makes it VISIBLE again. The null check lets ticks arriving after the view was lost do
     * nothing.
     */
    private Blinker blinkTimer =
            new Blinker(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Polls the service for the current position and reposts itself one second (1000 ms) later
     * only while the service reports playing, so pausing or stopping ends the loop without
     * explicit removal.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // With no service, the chain ends here without a repost.
            if (audioService == null) {
                return;
            }

            // onStop clears seekBar, so the first tick after that ends the chain as well.
            if (seekBar != null) {
                int progressMSecs = audioService.getCurrentPosition();

                // A position of -1 is shown as 0:00 instead of being formatted.
                if (progressMSecs != -1) {
                    seekBar.setProgress(progressMSecs);
                    setCurrentTimeText(TimeFormatter.format(progressMSecs));
                } else {
                    seekBar.setProgress(progressMSecs);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Posted through the seek bar, so the next tick runs on the UI thread.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    //
    // Local class: AudioServiceReceiver
    //

    // Broadcast receiver class for this Audio activity...
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every broadcast while the service holds a different playlist, so another list's
         * playback never moves this screen's controls. STATE_CHANGED drives button and blink
         * state, POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED and ERROR set the
         * title line.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The STATE extra must be the exact name of a PlaybackState constant; valueOf throws
            // on null or on any other name.
            if ("com.pelveren.claudia.broadcast.STATE_CHANGED".equals(action)) {
                String audioStateName = intent.getStringExtra("com.pelveren.claudia.extra.STATE");
                intent.getIntExtra("com.pelveren.claudia.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(audioStateName)) {
                    // A full redraw on Playing also reloads the duration and restarts the progress
                    // polling, which only runs while the service reports playing.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Shows the play button and starts blinking the frozen position; the Playing,
                    // Preparing and Stopped cases all stop the blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // The player is paused, so start blinking the current position text.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // While preparing, the title changes to the new track's text, the pause button
                    // shows, and the position resets to zero before the duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // On Stop, the progress is reset and the play button shown.
                    case Stopped:
                        resetProgressUi();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A title equal to no_track is left as is; any other title is blanked. For
                        // example, "Song A" becomes "" while "No track" stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                }

                // Rows are redrawn after every state change, whichever case matched.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pelveren.claudia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.pelveren.claudia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.pelveren.claudia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.pelveren.claudia.extra.NOW_PLAYING_TEXT");

                // An empty or missing title is shown as no_track. A real title arriving while the
                // service is stopped is blanked unless the current text is already no_track; for
                // example, stopped with statusText "Song A" shows "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.pelveren.claudia.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.pelveren.claudia.broadcast.ERROR".equals(action)) {
                // A message is shown in the title line; an error with no message changes nothing.
                String errorMessage = intent.getStringExtra("com.pelveren.claudia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //
    // Local class: PlaylistManagerReceiver
    //

    // Broadcast receiver class for getting/saving playlists...
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles results from the playlist manager. LOADED and EXPANDED install the manager's
         * playlist, NOT_LOADED falls back to expansion, and an expansion error only stops the
         * refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelveren.claudia.Audio586951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old local playlist. The service takes the new list only if it had
                // none or was playing this one.
                final boolean replaceService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Stored shuffle and repeat choices override whatever modes the loaded file held.
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The manager hands the playlist over through a static holder, not an intent
                // extra; a null result leaves the current playlist untouched.
                Playlist targetPlaylist = Audio586951_PlaylistManager.getCurrentPlaylist();
                if (targetPlaylist != null) {
                    playlist = targetPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // By the time of this call, the field and the argument are the same object.
                    // The service's current track index and playback state are carried over onto
                    // it.
                    transferPlaybackState(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded playlist, now carrying the user's modes, is handed back to the
                    // manager to be written.
                    savePlaylist();

                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Redrawn after the service may have switched lists, so the seek bar and title
                    // follow the new instance.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // The player is paused, so start blinking the current position text.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.pelveren.claudia.Audio586951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist available, the list is built again from the resource
                // arrays.
                expandPlaylist();

            } else if ("com.pelveren.claudia.Audio586951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as LOADED, except nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding.
                final boolean replaceService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist targetPlaylist = Audio586951_PlaylistManager.getCurrentPlaylist();
                if (targetPlaylist != null) {
                    playlist = targetPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    transferPlaybackState(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner is hidden whether or not a playlist came back.
                hideRefreshItem();

            } else if ("com.pelveren.claudia.Audio586951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.

            } else if ("com.pelveren.claudia.Audio586951.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the exact name of a PlaylistStatus constant, because
                // valueOf throws on any other name.
                String status = intent.getStringExtra("com.pelveren.claudia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        // Only expansion errors need UI work, since expansion is the only
                        // operation that shows the refresh spinner.
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            // Nothing to do...
                    }
                }
            }
        }
    }

    //
    // Local class: SetRingtoneReceiver
    //

    // Broadcast receiver class for sending Ringtones...
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both results from the ringtone service are received but change nothing on screen.
            if ("com.pelveren.claudia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.pelveren.claudia.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    //
    // Local class: CacheSyncTask
    //

    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, because doInBackground dereferences it straight away.
         */
        Audio586951 activity;

        /**
         * Walks every playlist item on a background thread. Each item the cache knows gets its
         * record checked against the file on disk: a cached item whose file is missing is marked
         * unavailable, and a DOWNLOADED item becomes available or is reset to NONE. With a bound
         * player, it also starts queued downloads, stops stale playing states and copies the live
         * state of the current track. The result reports whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean doRefresh = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage availability and the download policy are sampled once per run, not once
                // per item.
                final boolean externalStorageAllowed = NetworkUtils.isExternalStorageAvailable();
                final boolean backgroundDataAllowed = NetworkUtils.isDownloadAllowed();

                // Two loops follow: with a bound player, cache states are checked against playback
                // as well as disk; without one, only the file checks run.
                if (activity.audioService != null) {
                    // When the service plays another list, the empty item stands in as "now
                    // playing", and the isCurrentPlaylist checks below keep any row in this list
                    // from being treated as the playing one.
                    final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem nowPlaying = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The count is read once, so the loop covers the items present when the walk
                    // started.
                    final int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; ++i) {
                        // Checked on every item, so the cancel from onStop stops the walk within
                        // one item. AsyncTask then calls onCancelled instead of onPostExecute, so
                        // the partial result is not used.
                        if (isCancelled()) {
                            // The user cancelled the operation.
                            return new Boolean(doRefresh);
                        }

                        final AudioItem audioItem = activity.playlist.getItem(i);

                        // Missing entries are skipped without touching the cache.
                        if (audioItem == null) {
                            continue;
                        }

                        final String source = audioItem.uri;
                        final boolean isPlaying = audioItem.isSameTrack(nowPlaying);

                        // Only items the cache already has a record for are checked; all others
                        // are left to the playing-state check below.
                        if (activity.audioCacheService.contains(source)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(source);

                            // A record flagged cached is trusted only if its file still exists in
                            // the cache directory.
                            if (cacheItem.cached) {

                                boolean isLocal = false;

                                // Without external storage or a stored file name, isLocal stays
                                // false, so the record is marked unavailable even though no file
                                // lookup was made.
                                if (externalStorageAllowed && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                    final String ext_filename =
                                            activity.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                    final File file = new File(ext_filename);
                                    isLocal = file.exists();
                                }

                                // The cached file is missing, so fix the cache state.
                                if (!isLocal) {
                                    activity.audioCacheService.setAvailable(source, false);
                                    doRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                // See if the file associated with this item exists...

                                boolean isLocal = false;

                                if (externalStorageAllowed && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                    final String ext_filename =
                                            activity.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                    final File file = new File(ext_filename);
                                    isLocal = file.exists();
                                }

                                // A DOWNLOADED record whose file is found is promoted to
                                // available; one with no file drops back to NONE. Either way the
                                // list needs a redraw.
                                if (isLocal) {
                                    activity.audioCacheService.setAvailable(source, true);
                                } else {
                                    activity.audioCacheService.setState(source, CacheItem.Status.NONE);
                                }
                                doRefresh = true;
                            }

                            // The state checked below is the one held by the cacheItem fetched at
                            // the top of this iteration.
                            final CacheItem.Status cacheState = cacheItem.state;

                            // Queued items are only started when background downloads are allowed,
                            // and never for live streams or items that cannot be downloaded.
                            if (backgroundDataAllowed && cacheState == CacheItem.Status.QUEUED) {
                                // The item is queued, so start downloading it.
                                if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if (cacheState == CacheItem.Status.PLAYING ||
                                    cacheState == CacheItem.Status.STREAMING) {
                                // A record still marked PLAYING or STREAMING for a track the
                                // service is not playing is set to STOPPED.
                                if (!isCurrentPlaylist || !isPlaying) {
                                    // The item is marked as playing but isn't, so set it to stopped...
                                    activity.audioCacheService.setState(source, CacheItem.Status.STOPPED);
                                    doRefresh = true;
                                }
                            }
                        }

                        // The current track's record is overwritten from the service. Playing a
                        // stream gives STREAMING, playing anything else gives PLAYING, and paused
                        // gives PAUSED.
                        if (isCurrentPlaylist && isPlaying) {
                            // Make sure that the cache state agrees with the audio service.
                            CacheItem.Status cacheState = null;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.Status.STREAMING;
                                } else {
                                    cacheState = CacheItem.Status.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                cacheState = CacheItem.Status.PAUSED;
                            } else {
                                // Neither playing nor paused: the record is left unchanged and no
                                // redraw is requested for this item.
                                continue;
                            }

                            activity.audioCacheService.setState(source, cacheState);
                            doRefresh = true;
                        }
                    }
                } else {
                    // Without a bound player, only the two file checks run. Queued downloads and
                    // playing states wait for a run with the service bound.
                    for (int i = 0, trackCount = activity.playlist.size(); i < trackCount; ++i) {
                        if (isCancelled()) {
                            return new Boolean(doRefresh);
                        }

                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        final String source = audioItem.uri;

                        if (activity.audioCacheService.contains(source)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(source);

                            if (cacheItem.cached) {
                                final boolean isLocal;

                                if (externalStorageAllowed && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    final String ext_path =
                                            activity.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                    final File file = new File(ext_path);
                                    isLocal = file.exists();
                                } else {
                                    isLocal = false;
                                }

                                // The cached file is missing, so fix the cache state.
                                if (!isLocal) {
                                    activity.audioCacheService.setAvailable(source, false);
                                    doRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                // See if the file associated with this item exists...

                                final boolean isLocal;

                                if (externalStorageAllowed && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    final String ext_path =
                                            activity.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                    final File file = new File(ext_path);
                                    isLocal = file.exists();
                                } else {
                                    isLocal = false;
                                }

                                if (isLocal) {
                                    activity.audioCacheService.setAvailable(source, true);
                                } else {
                                    activity.audioCacheService.setState(source, CacheItem.Status.NONE);
                                }

                                doRefresh = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(doRefresh);
        }

        /**
         * Runs on the UI thread. The adapter is redrawn only if a record changed and the task was
         * not cancelled, so an unchanged cache costs no redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean doRefresh = (Boolean) result;

            if (!isCancelled() && doRefresh) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Cancelling leaves the list as it is; any records already changed are redrawn on the next
         * state broadcast or refresh.
         */
        @Override
        protected final void onCancelled() {

        }
    }

    //
    // Local class: AudioCacheServiceReceiver
    //

    // Broadcast receiver class for the audio cache service.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //
    // Implements: OnTrackClickListener
    //

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are dropped; any other index goes straight to playTrackAt, which
        // marks it current and asks the service to play it.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        // Analytics tracking...
        getAnalyticsEventCategory();
        getActivityTitleForAnalytics();
    }

    //
    // Implements: OnTrackContextMenuListener
    //

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Every entry's item id carries the row position and its group id names the action.
        // onContextItemSelected decodes both, so the group numbers here must stay in step with its
        // switch. Without a playlist or with an invalid index, no entries are added.
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info (group 6) is only offered for rows that resolve to an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires isCellularPhone, because setRingtoneFromTrack refuses
        // ringtones on devices without telephony.
        if (ringtoneEnabled && isCellularPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // The cache and player groups; each handler checks whether it applies to the track.
        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
        menu.add(13, position, 0, R.string.audio_context_menu_remove);
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(15, position, 0, R.string.audio_context_menu_open);
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        menu.add(19, position, 0, R.string.audio_context_menu_delete);
    }

    //
    // Overrides: AndromoActivity, AppCompatActivity
    //

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio586951_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Check the Parent activity
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes from the write settings screen opened by checkWriteSettingsPermission. If
     * writing is now allowed, the remembered sound request moves on to the storage permission
     * check; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // The write settings permission was granted, so continue with the storage permission.
                    if (permissionRequestCode != -1 && pendingPosition != -1) {
                        checkStoragePermission(permissionRequestCode, pendingPosition);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //
    // Implements: OnClickListener
    //

    @Override
    public void onClick(View v) {
        // Dispatches on the view id. Play, pause and stop go to the service. Previous and next
        // either go to the service or only move the local cursor. The two indicator buttons cycle
        // the stored modes.
        if (v == null) {
            return;
        }

        int buttonId = v.getId();

        // Play first hands this playlist to the service, then sends the play action with the
        // current index, so pressing play always switches the service to this list. Without a
        // connected service, nothing happens.
        if (buttonId == R.id.play) {
            // Start playing the current track...
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent serviceIntent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // A null playlist falls back to index 0.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.pelveren.claudia.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.pelveren.claudia.extra.PLAYER_TYPE", 0);

                startService(serviceIntent);

                // Analytics tracking...
                getAnalyticsEventCategory();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.pause) {
            // Pause the current track...
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (buttonId == R.id.prev) {
            // When the service plays this list, it moves the track itself. Otherwise only the
            // local cursor moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                // Move to the previous track without playing it...
                if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                // Move to the next track without playing it...
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
            // playlist's field.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast for
            // each new mode.
            Playlist.RepeatMode repeatMode = loadRepeatMode();

            switch (repeatMode) {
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
        }
    }

    //
    // Overrides: OnContextItemSelected
    //

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track position written by onCreateTrackContextMenu; an id of -1 marks
        // an item not built there, and it goes to the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Ringtone...
                if (ringtoneEnabled) {
                    // Setting a sound needs write settings access first, then the storage
                    // permission, then the ringtone service. Codes 1, 2 and 3 double as permission
                    // request codes, and checkStoragePermission and onRequestPermissionsResult map
                    // them to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
                    if (canWriteSettings()) {
                        checkStoragePermission(1, trackIndex);
                    } else {
                        checkWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                // Notification sound...
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, trackIndex);
                    } else {
                        checkWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                // Alarm sound...
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, trackIndex);
                    } else {
                        checkWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Share...
                if (shareEnabled) {
                    // The share intent stays null, and nothing starts, when the playlist or the
                    // item is missing; a toast explains which.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {

                            String listeningToText = getListeningToText(audioItem);

                            if (listeningToText.length() == 0) {
                                listeningToText = getString(R.string.listening_to, AppLabels.getLabel(this, labelId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        } else {
                            Toast.makeText(Audio586951.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Track info...
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        // Stored before showDialog(3), because onPrepareDialog for that id reads
                        // it to choose and start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and play: a PLAY intent for the player is wrapped in a PendingIntent and
            // handed to the cache service, which fires it once the download is done. The user gets
            // no immediate playback.
            case 11: {
                // Play in background...
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    break;
                }

                // Live streams and items that cannot be downloaded are skipped without feedback.
                if (!audioItem.isDownloadable() || audioItem.trackType.isLiveStream()) {
                    break;
                }

                // A fresh request code per use keeps PendingIntents for different tracks apart.
                // PendingIntent treats intents as equal when the request code and the intent
                // filter match, ignoring extras, so a reused code would carry an earlier track's
                // extras.
                final int eventId = RequestIdGenerator.next();

                final Playlist playlistToPlay = playlist;
                final String trackTitle = audioItem.title;
                final Intent playIntent = new Intent("com.pelveren.claudia.audio.action.PLAY", null, this, AudioService.class);

                playIntent.putExtra("com.pelveren.claudia.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.pelveren.claudia.extra.PLAYER_TYPE", 0);

                if (playlistToPlay != null) {
                    playIntent.putExtra("com.pelveren.claudia.extra.PLAYLIST_ID", playlistToPlay.id);
                }

                // The prefix lets the player address this activity's playlist manager when it
                // needs the list.
                playIntent.putExtra("com.pelveren.claudia.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio586951_PlaylistManager.getActionPrefix());

                if (trackTitle != null && !trackTitle.isEmpty()) {
                    playIntent.putExtra("com.pelveren.claudia.extra.TITLE", trackTitle);
                }

                // Intent that lets the service reload the playlist...
                final Intent managerLoadIntent =
                        Audio586951_PlaylistManager.createLoadIntent(this, "Audio586951_playlist.json");
                // A separate request code keeps this PendingIntent apart from the play intent
                // above.
                final int requestId = RequestIdGenerator.next();

                final PendingIntent requestLoadIntent =
                        PendingIntent.getService(this, requestId, managerLoadIntent, 0);
                playIntent.putExtra("com.pelveren.claudia.extra.PLAYLIST_LOAD_INTENT", requestLoadIntent);

                // With flags 0, a matching existing PendingIntent is returned unchanged rather
                // than updated, which the unique request code avoids.
                final PendingIntent eventIntent = PendingIntent.getService(this, eventId, playIntent, 0);

                // Without a PendingIntent, the user is told and no download is requested.
                if (eventIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }

                // A connected cache service is called directly. Otherwise the same request is sent
                // as a DOWNLOAD command, which also starts the service.
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri, false, true, eventIntent);
                } else {
                    // ..make a new request.
                    Intent cacheIntent =
                            new Intent("com.pelveren.claudia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    cacheIntent.putExtra("com.pelveren.claudia.extra.FROM_URI", audioItem.uri);
                    cacheIntent.putExtra("com.pelveren.claudia.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.pelveren.claudia.extra.AUTOPLAY_INTENT", eventIntent);

                    startService(cacheIntent);
                }

                // Analytics tracking...
                getAnalyticsEventCategory();
                getActivityTitleForAnalytics();
                return true;
            }
            // Download only: same filters as download and play, but AUTOPLAY is false and no
            // PendingIntent is attached.
            case 12: {
                // Download...
                if (playlist == null) break;

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    break;
                }

                if (!audioItem.isDownloadable() || audioItem.trackType.isLiveStream()) {
                    break;
                }

                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri);
                } else {
                    // ..make a new request.
                    Intent cacheIntent =
                            new Intent("com.pelveren.claudia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    cacheIntent.putExtra("com.pelveren.claudia.extra.FROM_URI", audioItem.uri);
                    cacheIntent.putExtra("com.pelveren.claudia.extra.AUTOPLAY", false);

                    startService(cacheIntent);
                }
                return true;
            }
            // Removing from the cache needs the bound service; unlike download and delete, there
            // is no command intent fallback.
            case 13: {
                // Remove from cache...
                if (playlist == null || audioCacheService == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    break;
                }

                audioCacheService.remove(audioItem.uri);
                return true;
            }
            // Groups 14 and 15 behave the same here: both make the row current and play it.
            case 14:
            case 15: {
                // Start playing.
                playTrackAt(trackIndex);

                // Analytics tracking...
                getAnalyticsEventCategory();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause applies only when the service holds this list and the row is its current
            // track; any other row falls through to the final return true.
            case 16: {
                // Pause...
                if (audioService == null || playlist == null) {
                    break;
                }

                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (!isCurrentPlaylist || !playlist.isCurrentIndex(trackIndex)) {
                    break;
                }

                audioService.playerType = 0;
                audioService.setPlayInBackground(false);

                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);

                return true;
            }
            // Stop has the same guard as pause.
            case 17: {
                // Stop...
                if (audioService == null || playlist == null) {
                    break;
                }

                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (!isCurrentPlaylist || !playlist.isCurrentIndex(trackIndex)) {
                    break;
                }

                audioService.playerType = 0;
                audioService.setPlayInBackground(false);

                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);

                return true;
            }
            // On the service's current track, the player seeks to 0 and the saved position is
            // cleared. On any other track, only the saved cache position is cleared. Without a
            // cache service or an adapter, this falls through to the final return true.
            case 18: {
                // Reset the playback position...
                if (audioService != null && playlist != null) {
                    boolean positionReset;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        positionReset = true;

                        audioService.playerType = 0;
                        audioService.setPlayInBackground(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setSavedPosition(playlist.getItemUri(trackIndex), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setSavedPosition(playlist.getItemUri(trackIndex), 0);
                        positionReset = true;
                    } else {
                        positionReset = false;
                    }

                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Delete goes through the bound cache service when connected, otherwise through a
            // DELETE command intent.
            case 19: {
                // Clear...
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    break;
                }

                if (audioCacheService != null) {
                    audioCacheService.delete(audioItem.uri);
                    return true;
                } else {
                    final Intent deleteIntent =
                            new Intent("com.pelveren.claudia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    deleteIntent.putExtra("com.pelveren.claudia.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);

                    return true;
                }
            }
            // Unknown groups go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group, and every guard that breaks out, lands here, so the selection is
        // always reported as consumed.
        return true;
    }

    //
    // Overrides: OnCreate
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call super
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers receivers, which the lifecycle order guarantees.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio586951_activity_title);

        // Inflate the music controls.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // NO_ID makes the inflated view keep the id from its own layout instead of taking the
        // stub's inflated id.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Initialize the play button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            // Each button sends its click to onClick, which dispatches on the view id.
            playButton.setOnClickListener(this);
        }

        // Initialize the pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Initialize the prev button...
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Initialize the next button...
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Initialize the shuffle play button...
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        // Initialize the repeat button...
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view must exist in the layout; it is used without a null check here and in
        // several methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; it stays set across later calls within this instance.
        if (labelId == -1) {
            labelId = AppLabels.getLabelId(this);
        }

        // If we have a previous instance state, then use the saved values to restore the
        // track info view if it is showing...

        boolean showingOrGettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore value of showingTrackInfo from the saved instance state bundle.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored pending item means a track info fetch was interrupted by recreation.
            if (pendingTrackItem != null) {
                showingOrGettingTrackInfo = true;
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
                // The last title is shown straight away, before the service connects and
                // broadcasts a fresh one.
                setTrackTitle(statusText);
            }

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if an auto-play track was passed in the intent.
        Intent callingIntent = getIntent();
        if (callingIntent != null) {
            // -1 when the extra is missing, which disables auto-play.
            autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. Expandability is only recomputed on a fresh start, and the
        // spinner only shows for an expansion.
        if (Audio586951_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Check whether the playlist can be expanded.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio586951_track_types, R.array.Audio586951_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio586951_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            // Expandability is decided from the track type and file arrays. An expandable list is
            // loaded from the manager's saved file; otherwise the list is built directly from
            // resources.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio586951_track_types, R.array.Audio586951_track_files);

            if (playlistExpandable) {
                // The playlist can be expanded, so load the saved one...
                needRefreshAction = true;

                // Maximum age is 0 while track info is shown or being fetched, and otherwise
                // 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
                final long maxAgeMilliSec = showingTrackInfo || showingOrGettingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAgeMilliSec);
            } else {
                // Build the playlist from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same playlist name is used in expandPlaylist.
                builder.name = "Audio586951/playlist_1025851_783800_586951";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio586951_track_files,
                        R.array.Audio586951_track_titles,
                        R.array.Audio586951_track_descriptions,
                        R.array.Audio586951_track_types);
                // The stored modes are applied before build, so the first list already follows the
                // user's shuffle and repeat choices.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(Audio586951.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is only read if the window manager returns a display.
        Display display = ((WindowManager) Audio586951.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set colors to default.
        applyToolbarColor(-1);
    }

    //
    // Overrides: OnCreateDialog
    //

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched.
        // Managed dialogs are created once and then reused until removeDialog.
        switch (id) {

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it on each showDialog(2), and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).
                        setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK or cancel keeps a later recreation from
                                // reopening the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                // Create a new progress dialog.
                ProgressDialog progress = new ProgressDialog(Audio586951.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Audio586951.this.removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    //
    // Overrides: OnCreateOptionsMenu
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share action always shows in the toolbar with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            final MenuItem shareAction = menu.findItem(R.id.share);

            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed (startProgress) is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //
    // Overrides: OnDelayedAdLoad
    //

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again when the superclass reports a delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadAd(Audio586951.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //
    // Overrides: OnDestroy
    //

    @Override
    protected void onDestroy() {

        // A running fetch is cancelled so its callbacks find no pending item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        // Cleared so code running after destruction sees no service.
        audioService = null;

        super.onDestroy();
    }

    //
    // Overrides: OnOptionsItemSelected
    //

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items that are handled set result to true; everything else falls to the superclass.
        boolean result;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.stop: {
                result = true;
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case R.id.share: {
                String listeningToText = "";

                // When the service has a track, its now-playing text is shared (unless it is
                // no_track), followed by the item's URI for web links. Otherwise the local
                // playlist's current item is shared, and the app label is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, title);
                    }

                    AudioItem details = audioService.getCurrentItem();
                    if (details != null)
                        if (details.isWebLink()) {
                            if (listeningToText.length() > 0) {
                                listeningToText = listeningToText + " ";
                            }

                            listeningToText = listeningToText + details.uri;
                        }

                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningToText = getListeningToText(playlist.getCurrentItem());
                    }
                }

                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to, AppLabels.getLabel(this, labelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(shareIntent);

                result = true;
                break;
            }
            // Saving first records the scroll position and current track, so refreshList can
            // restore them after the expanded list arrives.
            case R.id.refresh: {
                result = true;

                // Make sure the playback state is recorded...
                savePlaybackState();

                expandPlaylist();

                // Analytics tracking...
                getAnalyticsEventCategory();
                getActivityTitleForAnalytics();
                break;
            }
            // The shuffle items return false after applying the mode, so the superclass still sees
            // them.
            case R.id.shuffle_mode_off: {
                result = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                result = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat items only count as handled when a playlist exists; otherwise the
            // superclass gets them.
            case R.id.repeat_mode_off: {
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            // No navigation takes place; the user only sees a toast.
            case R.id.goto_current_track: {
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                result = false;
            }
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and current track are saved on every pause, so refreshList can restore
        // them after a restart.
        savePlaybackState();

        pausedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills dialog 2 from the trackInfo fields. The title falls back to track_has_no_title,
        // and each other section's heading, divider and text are shown only when its value is
        // non-empty.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView text;

            text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            final View artistHead = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHead != null) {
                    artistHead.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHead != null) {
                    artistHead.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            final View albumHead = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHead != null) {
                    albumHead.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHead != null) {
                    albumHead.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            final View yearHead = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHead != null) {
                    yearHead.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHead != null) {
                    yearHead.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            final View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHead != null) {
                    shoutcastHead.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHead != null) {
                    shoutcastHead.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            final View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHead != null) {
                    descriptionHead.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // Restore the scroll position for the track info view.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll applies after the dialog has laid out its text; an
                        // earlier scrollTo would be clamped to the unlaid content.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHead != null) {
                    descriptionHead.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // For dialog 3, the pending item decides the fetch. Live streams fetch stream metadata
            // unless the URI matches lastBadHtml, assets read the packaged file, and anything else
            // is fetched over HTTP.
            final AudioItem finalItem = pendingTrackItem;

            if (finalItem != null) {
                if (finalItem.trackType.isLiveStream()) {
                    // The track is a live stream; fetch its metadata unless its source was bad before.
                    if (isNewHtml(finalItem.uri)) {
                        // Each listener calls showTrackInfo, which removes this dialog and opens
                        // dialog 2, on success and on error alike.
                        pendingTrackItem = finalItem;

                        // Async task to get the remote audio info without blocking.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(
                                new RemoteInfoTask.RemoteTrackInfoListener() {
                                    @Override
                                    public final void onTaskCompleted(final AudioTrackInfo trackInfo) {
                                        showTrackInfo(finalItem, trackInfo != null ? trackInfo.metadata : null);
                                    }

                                    @Override
                                    public final void onTaskError(final String errorMessage) {
                                        showTrackInfo(finalItem, null);
                                    }
                                });
                        // Stored so the progress dialog's cancel and onDestroy can stop it.
                        trackInfoTask = remoteTask;
                        remoteTask.execute(finalItem.uri);
                    } else {
                        // The source was bad before, so show the track info without metadata.
                        showTrackInfo(finalItem, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = finalItem;

                    final AudioTrackInfo.AudioTrackInfoListener listener =
                            new AudioTrackInfo.AudioTrackInfoListener() {
                                @Override
                                public final void onTaskCompleted(final AudioTrackInfo trackInfo) {
                                    showTrackInfo(finalItem, trackInfo != null ? trackInfo.metadata : null);
                                }

                                @Override
                                public final void onTaskError(final String message) {
                                    showTrackInfo(finalItem, null);
                                }
                            };

                    // Asset paths are prefixed with the playlist folder when it has one; for
                    // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                    if (finalItem.isAsset()) {
                        // Async task to get the asset track info without blocking.
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String trackUri = finalItem.uri;

                            String baseDir = playlist.folder;
                            if (baseDir != null && !"".equals(baseDir)) {
                                trackUri = baseDir + "/" + trackUri;
                            }

                            // openFd throws IOException for a missing asset; the catch then shows
                            // the info without metadata.
                            assetTask.execute(getAssets().openFd(trackUri));

                        } catch (IOException ex) {
                            ex.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(finalItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Async task to get the remote audio info without blocking.
                        HttpInfoTask httpTask = new HttpInfoTask(listener);
                        trackInfoTask = httpTask;
                        httpTask.execute(finalItem.uri);
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed on a later main thread
                // turn, after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes every time the
     * menu is about to show, so the check marks follow changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem modeItem;
        MenuItem modeSubitem;
        SubMenu modeMenu;

        modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int modeSubitemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                modeSubitem = modeMenu.findItem(modeSubitemId);

                if (modeSubitem != null) {
                    modeSubitem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Starts at repeat off, so a mode matching none of the cases still checks an item.
                int modeSubitemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        modeSubitemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeSubitemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeSubitemId = R.id.repeat_mode_all;
                        break;
                }

                modeSubitem = modeMenu.findItem(modeSubitemId);
                if (modeSubitem != null) {
                    modeSubitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 are the sound types requested by checkStoragePermission. An empty
        // grantResults array, which is what an interrupted request returns, counts as denied.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        permissionRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return. An EXPANDED status re-expands, a SAVED
        // status reloads with one day's maximum age, and any other status leaves the list as it
        // is.
        if (playlistExpandable) {
            AdManager.refresh();

            // Expand the playlist if it was expanded, or load it if it was saved.
            PlaylistStatus status = Audio586951_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    //
    // Overrides: Activity implementation
    //

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Always call superclass so it can restore the view hierarchy.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going away for a configuration change.
        pausedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the values that are re-read in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        // A pending item is written only when present, so a null restores as no fetch in progress.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is showing; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    //
    // Overrides: OnStart
    //

    @Override
    protected void onStart() {
        super.onStart();

        // Bind to the audio service and hook up broadcast receivers...
        playerType = PodcastPreferences.getPlayerType(this);

        // One bind at a time: a bind already waiting for its connection, or a live one, is not
        // repeated. The connection callback then performs the playlist handover.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.pelveren.claudia.audio.action.START", null, Audio586951.this, AudioService.class);
            serviceIntent.putExtra("com.pelveren.claudia.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(Audio586951.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start through LocalBroadcastManager, so only
        // broadcasts sent inside this app's process arrive.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelveren.claudia.broadcast.STATE_CHANGED");
            filter.addAction("com.pelveren.claudia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelveren.claudia.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelveren.claudia.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelveren.claudia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Set the ringtone...
        if (ringtoneReceiver == null) {
            IntentFilter filterSetRingtone = new IntentFilter("com.pelveren.claudia.SetRingtoneService.RINGTONE_SET");
            filterSetRingtone.addAction("com.pelveren.claudia.SetRingtoneService.ERROR");
            filterSetRingtone.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filterSetRingtone);
            }
        }

        // Load, save, expand playlists...
        if (playlistReceiver == null) {
            IntentFilter filterPlaylist = new IntentFilter("com.pelveren.claudia.Audio586951.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterPlaylist.addAction("com.pelveren.claudia.Audio586951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterPlaylist.addAction("com.pelveren.claudia.Audio586951.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterPlaylist.addAction("com.pelveren.claudia.Audio586951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterPlaylist.addAction("com.pelveren.claudia.Audio586951.PlaylistManager.broadcast.ERROR");
            filterPlaylist.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filterPlaylist);
            }
        }

        // Drawn right away with whatever service reference is held; the player connection redraws
        // again once it connects.
        updatePlaybackUi();
    }

    //
    // Overrides: OnStop
    //

    @Override
    protected void onStop() {
        super.onStop();

        // Unhook from broadcast receivers, execute any outstanding saves...

        if (playlistExpandable &&
                !Audio586951_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved unless the manager is already saving or expanding, since an
            // expansion saves on its own.
            savePlaylist();
        }

        // Cancelling stops the walk within one item, and onPostExecute is then skipped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or one whose service disconnected, is
        // released too.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // onStart binds the cache service on every start, so it is released even before it
        // connected.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing seekBar also ends the progress polling at its next tick, and trackTitleView is
        // looked up again on the next start.
        trackTitleView = null;
        seekBar = null;

        // Stops the spinner and clears startProgress, so it does not restart when the menu is
        // rebuilt.
        hideRefreshItem();
    }

    //
    // Overrides: AndromoActivity implementation
    //

    @Override
    protected void onToolbarSwatchReady(final int primary, final int primaryDark) {
        // -1 means no primary color was found, and the music controls keep their background.
        if (primary != -1) {
            toolbarColor = primary;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(primaryDark);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //
    // Private members
    //

    private static String getAnalyticsEventCategory() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Picks the icon colors, then paints the controls. A -1 argument takes the toolbar theme's
     * primary color, any other value is used as is. Play, pause, previous, next and the time
     * labels get defaultIconColor, and the shuffle and repeat indicators get tintColor, the
     * theme's secondary color with defaultIconColor as fallback.
     */
    private void applyToolbarColor(final int colorPrimaryDark) {
        // Load the icon and/or theme colors.
        if (colorPrimaryDark == -1) {
            final int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                defaultIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrap(this, toolbar_theme));
            }
        } else {
            defaultIconColor = colorPrimaryDark;
        }

        tintColor = defaultIconColor;

        final int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrap(this, toolbar_theme), defaultIconColor);
        }

        final ImageView playButtonImage = (ImageView) findViewById(R.id.play);
        if (playButtonImage != null) {
            playButtonImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(defaultIconColor);
        }

        final TextView playbackTimeView = (TextView) findViewById(R.id.time_current);
        if (playbackTimeView != null) {
            playbackTimeView.setTextColor(defaultIconColor);
        }

        final ImageView prevTrackButton = (ImageView) findViewById(R.id.prev);
        if (prevTrackButton != null) {
            prevTrackButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextTrackButton = (ImageView) findViewById(R.id.next);
        if (nextTrackButton != null) {
            nextTrackButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTimeView = (TextView) findViewById(R.id.time_total);
        if (trackTimeView != null) {
            trackTimeView.setTextColor(defaultIconColor);
        }
    }

    /**
     * Records the request, then makes sure storage may be written. Without the permission, a
     * rationale dialog is shown first when Android asks for one, otherwise the permission is
     * requested directly. With the permission, the sound is set at once and the pending request is
     * cleared.
     */
    private void checkStoragePermission(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        pendingPosition = position;

        // Make sure we've got the storage permission...
        final int ringtonePermissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (ringtonePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it.
                final String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads permissionRequestCode when the button is pressed,
                                        // so a request made meanwhile would be the one sent.
                                        ActivityCompat.requestPermissions(Audio586951.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtoneFromTrack(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no telephony.
     */
    private boolean isCellularPhone() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Runtime write settings access only exists from API 23 (M); earlier versions always report
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Records the request and asks the user to grant write settings access. Confirming opens the
     * system screen for this package with request code 50, which onActivityResult handles.
     */
    private void checkWriteSettingsPermission(final int requestCode, final int position) {
        // Make sure we've got the write settings permission...
        permissionRequestCode = requestCode;
        pendingPosition = position;
        final String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app.
                                intent.setData(Uri.parse("package:com.pelveren.claudia"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons, and it tells them apart by the which argument.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Opens the refresh action view when the item exists. Otherwise the request is remembered in
     * startProgress and replayed by onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * startProgress is cleared even without an item, so a rebuilt menu does not show the spinner
     * again.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgress = false;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index resolves to
     * an item, the item is not a live stream, and, for ringtones, the device has telephony. Each
     * failure shows a toast and stops. Only then is the work handed to the ringtone service with
     * the item, folder and type.
     */
    private void setRingtoneFromTrack(final int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Don't let them try to set the ringtone from a live stream...
        if (audioItem.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

        ringtoneIntent.putExtra("com.pelveren.claudia.SetRingtoneService.AUDIO_ITEM", audioItem);
        ringtoneIntent.putExtra("com.pelveren.claudia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.pelveren.claudia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(ringtoneIntent);
    }

    /**
     * Only the three ringtone types are valid here; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int ringtoneTypeName = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(ringtoneTypeName);
    }

    /**
     * Saves the first fully visible row, with 0 when none is, and the playlist's player state and
     * current index into this activity's private preferences. refreshList reads listIndex back,
     * and commit writes synchronously.
     */
    private void savePlaybackState() {
        // Make sure the playback state is recorded...

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Commit the changes.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static holder before the save command
     * starts.
     */
    private void savePlaylist() {
        final Intent serviceIntent =
                new Intent("com.pelveren.claudia.Audio586951.PlaylistManager.action.SAVE", null, this, Audio586951_PlaylistManager.class);

        serviceIntent.putExtra("com.pelveren.claudia.PlaylistManager.extra.FILENAME", "Audio586951_playlist.json");
        Audio586951_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Looks the seek bar up again, then redraws the transport controls. When the service holds
     * this playlist, the seek bar gets the duration, position, title, times and a seek listener,
     * and polling restarts if playing. Otherwise every control is reset to an idle state, and the
     * title shows no_track.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view is not yet looked up or the status
                    // is empty or no_track; playTrackAt clears trackTitleView to force this.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getCurrentPosition();
                    String playbackTime;

                    // -1 from the service shows 0:00 and progress 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        playbackTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        playbackTime = "0:00";
                    }

                    setCurrentTimeText(playbackTime);

                    int length = audioService.getDuration();

                    if (length != -1) {
                        playbackTime = TimeFormatter.format(length);
                    } else {
                        playbackTime = "0:00";
                    }

                    setTotalTimeText(playbackTime);

                    // Polling only starts when playing; progressRunnable then reposts itself each
                    // second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only moves made by the user seek, and only while the service still holds this
                // playlist. The time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(final SeekBar seekBar,
                                                        int progressMSecs,
                                                        final boolean fromUser) {

                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                // Fire a seek request to the service...
                                audioService.seekTo(progressMSecs);
                            }

                            // Update display/time, etc...
                            setCurrentTimeText(TimeFormatter.format(progressMSecs));
                        }
                    }

                    public final void onStartTrackingTouch(final SeekBar sb) {
                    }

                    public final void onStopTrackingTouch(final SeekBar sb) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeMilliSec) {
        final Intent serviceIntent =
                new Intent("com.pelveren.claudia.Audio586951.PlaylistManager.action.LOAD", null, this, Audio586951_PlaylistManager.class);

        serviceIntent.putExtra("com.pelveren.claudia.PlaylistManager.extra.FILENAME", "Audio586951_playlist.json");
        serviceIntent.putExtra("com.pelveren.claudia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSec);

        startService(serviceIntent);
    }

    /**
     * Sets an empty playlist, carrying this list's name and stored modes, as the manager's current
     * playlist, then asks the manager to fill it from the resource arrays and save the result. The
     * spinner shows until a PLAYLIST_EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        // Invoke the playlist expander...
        final Intent serviceIntent =
                new Intent("com.pelveren.claudia.Audio586951.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio586951_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio586951/playlist_1025851_783800_586951";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClass = getClass().getName();

        Audio586951_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.pelveren.claudia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio586951_track_files);
        serviceIntent.putExtra("com.pelveren.claudia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio586951_track_titles);
        serviceIntent.putExtra("com.pelveren.claudia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio586951_track_descriptions);
        serviceIntent.putExtra("com.pelveren.claudia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio586951_track_types);

        serviceIntent.putExtra("com.pelveren.claudia.PlaylistManager.extra.FILENAME", "Audio586951_playlist.json");
        serviceIntent.putExtra("com.pelveren.claudia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // Show the refresh progress...
        showRefreshItem();
    }

    /**
     * Carries the service's playback position onto a new playlist instance and hands it to the
     * service. If the service holds an unrelated list, nothing is transferred and the service
     * keeps its list.
     */
    private void transferPlaybackState(final Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkConsistency();

            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // Find the service's current track in the new playlist.
                int trackIndex = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only if the item at that index is the one it is
                // playing. Otherwise the playing item is searched for in the new list, first as an
                // item and then by URI; for example, a track that moved from index 4 to 2 is found
                // at 2.
                if (trackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        trackIndex = newPlaylist.indexOf(currentItem);
                        if (trackIndex == -1) {
                            trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }

                // An index not found stays -1 and leaves the new list's current index unchanged.
                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }

            // The new list records the service's playback state.
            newPlaylist.playerState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 0;
    }

    /**
     * Installs the adapter on first use, or points the existing one at the current playlist, then
     * scrolls to the saved row. A pending auto-play runs only when the service is stopped, or
     * paused on another list. Either way the request is consumed.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio586951));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position of the list view.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // With no saved value, the list starts at row 0.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    // Auto-play the requested track...
                    playTrackAt(autoPlayTrack);
                }

                autoPlayPending = false;
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    // Auto-play the first track...
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Shuffle on colors the indicator with defaultIconColor. Sequential or any other mode resets
     * the icon and uses tintColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon, ALL_TRACKS the repeat icon in defaultIconColor, and OFF
     * or any other mode the repeat icon in tintColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {

            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Makes the row current even without a service. Playing it needs both an adapter item and a
     * service: the playlist goes to the service, and a play intent with the index starts it.
     */
    private void playTrackAt(final int trackIndex) {

        // Make the track the selected track...
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setPlayInBackground(false);

            final Intent serviceIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            serviceIntent.putExtra("com.pelveren.claudia.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Set it so the title is redrawn...
            trackTitleView = null;

            // Without a bound service, the same play intent is used to bind, and the connection
            // callback redraws. Otherwise the controls are redrawn right away.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shows pause only when the caller reports playing and the service holds this playlist;
     * otherwise play shows. Exactly one of the two buttons is visible whenever both are found.
     */
    private void updatePlayPauseButtons(final boolean isStarted) {
        boolean playing = isStarted && isPlayingThisPlaylist();

        // Set the play or pause button visibility. Visibility is mutually exclusive.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(final String totalTime) {
        // Looked up once and then reused for the rest of the activity.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Only stops when the time view is known, and leaves it visible so a stopped blink never hides
     * the label.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void resetProgressUi() {
        // Looks up the seek bar only if updatePlaybackUi has not set it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * statusText is updated even when no view is found, so saved state and later comparisons see
     * the text actually requested.
     */
    private void setTrackTitle(final String nowPlayingText) {
        statusText = nowPlayingText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(nowPlayingText);
        }
    }

    /**
     * Changes the local list first, reshuffling it when turning shuffle on. The service's list is
     * reshuffled only if its order differs from the local one. The indicator and the PLAYLIST_MODE
     * preference are then updated, and a non-empty message is shown.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {

            // set local version
            playlist.shuffleMode = shuffleMode;

            // if it's randomized, reshuffle
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist remotePlayList = audioService != null ? audioService.getPlaylist() : null;
        if (remotePlayList != null) {
            // set the service's version
            remotePlayList.shuffleMode = shuffleMode;

            // When both objects have the same order, as when the service adopted the local
            // instance, this skips reshuffling again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !remotePlayList.hasSameOrder(playlist))) {
                remotePlayList.shuffle();
            }
        }

        // Update the indicator...
        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service, then on the local list, then updates the indicator and the
     * REPEAT_MODE preference, and shows the message only when it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the indicator...
        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (!(message == null || message.length() <= 0)) {
            showToast(message);
        }
    }

    private void showToast(final String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        // The toast is created with empty text once, and its text is replaced on each call.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private SharedPreferences getPrefs() {
        // A fixed preferences file name, not the per-activity file from getPreferences, so the
        // modes are read back here and in every other instance of this screen.
        return getSharedPreferences("com.pelveren.claudia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE, which defaults to SEQUENTIAL. valueOf throws on an unknown stored name
     * and never returns null, so the fallback chain below only runs when no preferences are
     * returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String shuffle_mode;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffle_mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffle_mode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE in the same way, with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        String repeat_mode;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeat_mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeat_mode);
        }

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
     * True only when both objects exist and the service's playlist is the same playlist as this
     * one; a null on either side is false.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the share text from the title plus album, artist and year in brackets, appending the
     * URI for web links. For example, title "Song" with only artist "Band" gives "Song (Band)".
     * Without a title, the URI alone is used, and with neither, the name is empty.
     */
    private String getListeningToText(final AudioItem audioItem) {
        // Build the share text from the track's title, album, artist and year.

        String itemName = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle = itemTitle + " (";

                    if (hasAlbum) {
                        itemTitle = itemTitle + album;

                        if (hasArtist) {
                            itemTitle = itemTitle + ", " + artist;
                        }

                        if (hasYear) {
                            itemTitle = itemTitle + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            itemTitle = itemTitle + artist;

                            if (hasYear) {
                                itemTitle = itemTitle + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                itemTitle = itemTitle + year;
                            }
                        }
                    }

                    itemTitle = itemTitle + ")";
                }

                if (audioItem.isWebLink()) {
                    // Append the source link...
                    if (itemTitle.length() > 0) {
                        itemTitle = itemTitle + " ";
                    }

                    itemTitle = itemTitle + audioItem.uri;
                }

                itemName = itemTitle;
            } else {
                String source = audioItem.uri;

                if (source != null && source.length() > 0) {
                    itemName = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemName);
    }

    /**
     * Clears the pending fetch immediately. It then posts the dialog swap to the main thread: the
     * progress dialog is removed, the trackInfo fields are filled and dialog 2 is shown. Null or
     * empty metadata gives the title alone and no stream lines.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String trackInfo;

                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        String shoutCastTitle = metadata.getSongTitle();
                        // With a song title, the track title, a blank line and the song title are
                        // combined; otherwise the title alone is used.
                        if (shoutCastTitle.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Reports online when status is non-zero, followed by listener counts and
                        // bitrate, one per line.
                        trackInfo = (getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfo = "";
                    }

                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the wait for track info: no item is pending any more.
     */
    void resetTrackInfoState() {
        pendingTrackItem = null;
    }

    /**
     * New track info opens at its top.
     */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Cancels and drops the track info task, if one is kept.
     */
    void cancelTrackInfoLoad() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; a null URI always gives false.
     */
    private boolean isNewHtml (String uri) {
        if (uri != null && !uri.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }
}
