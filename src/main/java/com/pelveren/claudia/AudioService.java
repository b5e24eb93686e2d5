/*
 * Plays one playlist at a time. Controls arrive as start intents handled in onStartCommand. A PLAY
 * for a different playlist id is parked in pendingPlaylistId while the manager's PendingIntent
 * loads it; the manager's static onPlaylistLoaded call then moves to the main thread and finishes
 * the request through the static instance. startTrack builds a fresh MediaPlayer for each track
 * and prepares it asynchronously. onPrepared, onCompletion and onError move the state, and every
 * state change goes through setState, which updates the playlist, the foreground notification and
 * the STATE_CHANGED broadcast.
 */
package com.pelveren.claudia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with the framework MediaPlayer. Screens bind to it for their
 * queries and send it intents for the controls; it reports through local broadcasts. A PLAY
 * intent for a playlist it doesn't hold has that playlist loaded by its manager first.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * The player's state. Its constant names travel in the STATE extra of STATE_CHANGED.
     */
    public enum PlaybackState {
        /**
         * Stopped means there is no player, Preparing means a player is loading a track, and
         * Playing or Paused mean a prepared track; the player is queried only in those last two
         * states.
         */
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * These action and extra names are the intent protocol shared with the screens and managers,
     * which must use the exact same strings.
     */
    private static final String ACTION_PLAY = "com.pelveren.claudia.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.pelveren.claudia.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.pelveren.claudia.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.pelveren.claudia.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.pelveren.claudia.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.pelveren.claudia.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.pelveren.claudia.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.pelveren.claudia.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.pelveren.claudia.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.pelveren.claudia.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_STATE = "com.pelveren.claudia.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.pelveren.claudia.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.pelveren.claudia.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.pelveren.claudia.extra.ERROR_MESSAGE";
    /**
     * Holds the manager's status, a PlaylistStatus name, in the manager's ERROR broadcast.
     */
    private static final String EXTRA_MANAGER_STATUS = "com.pelveren.claudia.PlaylistManager.extra.STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process see them; newBroadcast
     * gives every one CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.pelveren.claudia.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.pelveren.claudia.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pelveren.claudia.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.pelveren.claudia.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.pelveren.claudia.broadcast.ERROR";

    /**
     * Created on Android O and later each time the notification is built.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, set and read on the main thread only, so the managers' static
     * reports can reach it.
     */
    private static AudioService instance;

    /**
     * Player type of the last request (the PLAYER_TYPE extra), sent back with STATE_CHANGED.
     */
    public int playerType = 0;

    /**
     * Read only in onTaskRemoved; while it is false, removing the task stops playback.
     */
    private boolean playInBackground = false;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Replaced for every track by startTrack and null whenever stopped; the methods that use it
     * check the state first.
     */
    private MediaPlayer player;
    /**
     * The asset the player reads, kept open as long as the player and closed with it.
     */
    private AssetFileDescriptor assetDescriptor;
    /**
     * Set for each track from isWebLink, before the player is prepared.
     */
    private boolean streaming;
    private LocalBroadcastManager broadcastManager;

    /**
     * A PLAY request waiting for its playlist from the manager: the playlist id and track index,
     * and the receiver that drops the request when the manager reports a failure.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent or binding is handled, so manager reports that arrive after
        // creation find the service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            // Keeps the previous type when the binding intent does not carry one.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // Each bind returns a new ServiceBinder built from this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A null intent does nothing. START_NOT_STICKY means the system does not recreate the
            // service after its process is killed.
            return START_NOT_STICKY;
        }

        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();

        if (ACTION_PLAY.equals(action)) {
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

            // A playlist is loaded only when an id is given and it differs from the held one.
            // Holding "a", a PLAY with "b" loads b, while a PLAY with "a" or with no id plays from
            // a.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, trackIndex,
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT),
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
            } else {
                play(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // At either end of the list (without ALL_TRACKS) nothing changes.
            if (playlist != null && playlist.previous()) {
                // startTrack releases the old player and prepares the playlist's new current item,
                // even if the old track was paused.
                startTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL marks a skip the user asked for; onCompletion passes END_OF_TRACK instead.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        }
        // START only creates the service and sets the player type.

        return START_NOT_STICKY;
    }

    /**
     * Without play in background, removing the app's task ends playback and the service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // With playInBackground true, playback and the service go on after the task is removed.
        if (!playInBackground) {
            stop();
            stopSelf();
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Unregisters any pending manager receiver before the player goes, so a late failure
        // broadcast cannot reach a destroyed service.
        dropRequest();
        releasePlayer();
        stopForeground(true);
        // Cleared only while it still refers to this instance.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    //
    // Reports from the playlist managers (called on their worker threads)
    //

    /**
     * A manager has loaded a playlist. If it is the one a waiting PLAY request needs, the service
     * takes it and plays the requested track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // A null playlist is ignored.
        if (loaded == null) {
            return;
        }

        // The pending fields are read and changed only on the main thread, the same thread as
        // onStartCommand and the manager receiver, so the report is posted there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A load that no request is waiting for, or a load for another id, is dropped and
                // leaves the held playlist untouched.
                if (service != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    // The index is read before dropRequest resets it to -1.
                    int trackIndex = service.pendingTrackIndex;
                    service.dropRequest();
                    service.setPlaylist(loaded);
                    // An index of -1 here plays the loaded playlist's current index.
                    service.play(trackIndex);
                }
            }
        });
    }

    /**
     * A manager has expanded a playlist: handled as a load.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    //
    // Queries and settings used by the bound screens
    //

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist. A track that is playing goes on playing until the next request.
     */
    public void setPlaylist(Playlist playlist) {
        // Nothing is stopped or restarted; the new playlist receives playerState only at the next
        // setState.
        this.playlist = playlist;
    }

    public void setPlayInBackground(boolean playInBackground) {
        this.playInBackground = playInBackground;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * The track in the player, or null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title (its uri when it has none), or "" when stopped.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * True when a prepared track is in the player, playing or paused.
     */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the current track comes over http rather than from the app or a file.
     */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    /**
     * Length of the current track in milliseconds, or -1 without a prepared track.
     */
    public int getDuration() {
        // Asks the player only in Playing or Paused, because MediaPlayer reports a duration only
        // once it is prepared.
        return hasTrack() ? player.getDuration() : -1;
    }

    /**
     * Position in the current track in milliseconds, or -1 without a prepared track.
     */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * Moves within the prepared track and broadcasts the new position.
     */
    public void seekTo(int positionMsecs) {
        if (hasTrack()) {
            // POSITION_CHANGED carries the requested position at once, before the player has
            // finished seeking.
            player.seekTo(positionMsecs);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, positionMsecs);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    //
    // Playback
    //

    /**
     * Plays the track at trackIndex (the playlist's current track for -1). The paused track
     * resumes, and the track already playing or preparing goes on.
     */
    private void play(int trackIndex) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }

        if (trackIndex < 0) {
            // -1 means the playlist's current track: if the current index is 3, a PLAY with no
            // TRACK_INDEX plays track 3.
            trackIndex = playlist.getCurrentIndex();
        }

        // An index outside the playlist is reported as an error and leaves playback as it was.
        if (!playlist.isValidIndex(trackIndex)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }

        // A repeated request for the current track doesn't restart it. The comparison is by uri
        // and title, so an equal item at another index also counts as the current track.
        if (state != PlaybackState.Stopped && AudioItem.areSameTrack(playlist.getItem(trackIndex), currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }

        // The index is stored first, because startTrack reads the current item from the playlist.
        playlist.setCurrentIndex(trackIndex);
        startTrack();
    }

    /**
     * Prepares the playlist's current track from its asset (under the playlist's folder), file
     * or URL. onPrepared starts it.
     */
    private void startTrack() {
        AudioItem item = playlist.getCurrentItem();
        // A missing current item stops playback rather than leaving the old track playing.
        if (item == null) {
            stop();
            return;
        }

        // The old player and asset are released first. Late callbacks from the released player are
        // then ignored by the mp == player checks.
        releasePlayer();
        currentItem = item;
        // Only http(s) uris count as streaming; file paths and assets do not.
        streaming = item.isWebLink();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.isAsset()) {
                String path = item.uri;
                // Assets are looked up under the playlist's folder: folder "songs" and uri "a.mp3"
                // open "songs/a.mp3", while a null or empty folder uses the uri as it is.
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                // openFd opens only assets stored uncompressed in the package; a compressed one
                // throws IOException, and the track fails.
                assetDescriptor = getAssets().openFd(path);
                // The descriptor stays open in assetDescriptor while the player reads from it, and
                // releasePlayer closes it.
                player.setDataSource(assetDescriptor.getFileDescriptor(),
                        assetDescriptor.getStartOffset(), assetDescriptor.getLength());
            } else {
                // Local file paths and URLs go straight to the player.
                player.setDataSource(item.uri);
            }
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            // fail releases the half-built player and any asset already opened when setDataSource
            // throws.
            fail();
            return;
        }

        // TRACK_CHANGED and the now-playing text go out before Preparing, so the screens show the
        // new title while it loads.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText();
        setState(PlaybackState.Preparing);
        // Asynchronous preparation keeps loading off the main thread, and onPrepared starts
        // playback once it is done.
        player.prepareAsync();
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE during Preparing or Stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // If already stopped, nothing is sent.
        if (state != PlaybackState.Stopped) {
            releasePlayer();
            currentItem = null;
            setState(PlaybackState.Stopped);
            // currentItem is null by now, so the text sent is "".
            sendNowPlayingText();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has been replaced or released are ignored.
        if (mp == player) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * End of track: the playlist picks what follows by its repeat mode (the same track under
     * ONE_TRACK, the first after the last under ALL_TRACKS); with nothing to follow, playback
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null) {
            return;
        }

        // next moves the playlist's current index itself, and startTrack then plays the item at
        // that index.
        if (playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * A track that can't be played: the player is dropped and the state goes to Stopped, then
     * ERROR names the track (after Stopped, which clears the screens' title).
     */
    private void fail() {
        // The message is built before currentItem is cleared, while getNowPlayingText still names
        // the track.
        String message = getString(R.string.error_unable_to_play, getNowPlayingText());
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcastError(message);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulled so that a second call does nothing to a player already released.
            player = null;
        }
        if (assetDescriptor != null) {
            try {
                assetDescriptor.close();
            } catch (IOException | RuntimeException e) {
                // Nothing more to release; a descriptor that fails to close must not stop the player.
            }
            assetDescriptor = null;
        }
    }

    //
    // Loading a playlist through its manager
    //

    /**
     * Remembers the request, listens for the manager's failure broadcast and starts the manager's
     * load intent. The playlist arrives through onPlaylistLoaded or onPlaylistExpanded.
     */
    private void requestPlaylist(String playlistId, int trackIndex, PendingIntent loadIntent,
                                 String managerPrefix) {
        // Any earlier request is dropped first, so only the newest PLAY waits for a playlist and
        // only its receiver stays registered.
        dropRequest();

        if (loadIntent == null) {
            // Without a load intent the playlist cannot be fetched, so the request ends at once.
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }

        pendingPlaylistId = playlistId;
        pendingTrackIndex = trackIndex;

        // Without a prefix, no failure broadcast is listened for; the request waits until a
        // matching load arrives or another request replaces it.
        if (managerPrefix != null) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A failed save doesn't concern the request.
                    if (!PlaylistStatus.ERROR_SAVING.name().equals(intent.getStringExtra(EXTRA_MANAGER_STATUS))) {
                        // Any status from this manager's ERROR broadcast other than ERROR_SAVING
                        // ends the request.
                        dropRequest();
                        broadcastError(getString(R.string.error_no_playlist));
                    }
                }
            };
            // Built from the manager's prefix: the prefix "x.PlaylistManager." gives
            // "x.PlaylistManager.broadcast.ERROR".
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(managerReceiver, filter);
        }

        try {
            // Starts whatever the manager's PendingIntent targets; the playlist comes back later
            // through onPlaylistLoaded.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            dropRequest();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    /**
     * With nothing pending, this only resets the fields.
     */
    private void dropRequest() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    //
    // Broadcasts and the notification
    //

    /**
     * Sets the state, copies it into the playlist (the rows show it), keeps the service in the
     * foreground while playing and broadcasts STATE_CHANGED.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is stored in the playlist too, so its readers see it without asking the
            // service.
            playlist.playerState = newState;
        }

        if (newState == PlaybackState.Playing) {
            // Each change to Playing rebuilds the notification with the current title. Paused and
            // Preparing leave the foreground status as it is.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            // true also removes the notification.
            stopForeground(true);
        }

        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The latest player type is sent with every state change.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Notification buildNotification() {
        // Channels exist only from Android O on. The channel is created on every build; creating
        // it again with the same id does not reset it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }

        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .build();
    }
}
