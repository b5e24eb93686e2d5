/*
 * Loads, expands and saves one shared playlist in the background, handling one request at a time
 * on the IntentService worker thread. Each LOAD, EXPAND or SAVE intent moves the status through
 * setStatus, which also persists it so static helpers like getStatus can read it from any Context.
 * Outcomes go out as local broadcasts carrying the filename, playlist id or status name as extras.
 * A successful load or expand replaces the static currentPlaylist that EXPAND and SAVE work on, so
 * those two need a playlist loaded or set first. CANCEL is acted on in onStartCommand on the main
 * thread through volatile fields the worker checks.
 */
package com.pelveren.claudia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio586954_PlaylistManager extends IntentService
{

    public Audio586954_PlaylistManager()
    {
        // The string names the worker thread; status starts as UNKNOWN in memory, while the
        // persisted value stays as it was until the first setStatus.
        super("Audio586954_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent for this service; the max-age extra is 0, so loadPlaylist
     * skips the staleness check and accepts a cached file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.pelveren.claudia.Audio586954.PlaylistManager.action.LOAD", null, context, Audio586954_PlaylistManager.class);
        intent.putExtra("com.pelveren.claudia.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pelveren.claudia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Opens filename with a new PlaylistLoader and rejects it as cancelled, failed or stale before
     * reading; on success the playlist goes to AudioService and FRESH is stored. Every rejected or
     * failing case returns null and leaves the reason in status, except a cancel, which leaves
     * status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist;
        // Kept in the field so onStartCommand and onDestroy can mark this read cancelled from the
        // main thread.
        loader = new Playlist.PlaylistLoader();
        playlist = null;
        if (loader == null)
            return playlist;
        try
        {
            long startTime = System.currentTimeMillis();
            loader.open(this, filename);
            // A cancelled read returns null without setting a status; the caller checks
            // cancellation itself. A failed one sets ERROR_LOADING.
            if (loader.isCancelled())
                return null;
            if (loader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Age is measured from when this call started: with startTime 100,000,000 and
            // timestamp 10,000,000 the age is 90,000,000 ms, which is above a 24-hour maxAge of
            // 86,400,000, so the file is STALE.
            long age = startTime - loader.timestamp;
            // A cached file older than maxAge (or dated in the future) is treated as stale
            if (maxAge > 0L && (age < 0L || age > maxAge))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            // A missing file is reported as NOT_FOUND rather than ERROR_LOADING only because this
            // catch comes before the broader IOException one.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status last written by setStatus from the private preferences file, so callers
     * need no reference to the running service; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.pelveren.claudia.Audio586954.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
        return status;
    }

    /**
     * Matches the start of every action and broadcast string used here; extras use a different
     * prefix, com.pelveren.claudia.PlaylistManager.extra.
     */
    public static String getActionPrefix()
    {
        return "com.pelveren.claudia.Audio586954.PlaylistManager.";
    }

    /**
     * Replaces the static playlist that EXPAND and SAVE work on, with no status change or
     * broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename through a PlaylistLoader and reports the outcome as SAVED plus a
     * PLAYLIST_SAVED broadcast carrying the filename, or as ERROR_SAVING plus an ERROR broadcast.
     * A null playlist, or a null or empty filename, fails before any write is attempted.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
        setStatus(PlaylistStatus.SAVING);
        // Stored in the loader field, where onDestroy sees it; onDestroy skips cancelling it while
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.pelveren.claudia.Audio586954.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.pelveren.claudia.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        }
        }
    }

    /**
     * Updates the in-memory status and persists its name with commit, which writes synchronously,
     * so a getStatus call made right after this already sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.pelveren.claudia.Audio586954.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, so callers must set the failing status first; a
     * null filename or playlistId is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelveren.claudia.Audio586954.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelveren.claudia.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.pelveren.claudia.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.pelveren.claudia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read only the persisted status, so they report the last stored step and do not
     * check whether the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * broadcastManager is created here, before any intent is handled, because every outcome in
     * onHandleIntent and savePlaylist is sent through it.
     */
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a pending or running read as cancelled and cancels a pending or running expansion;
     * while status is SAVING the loader's state is left as it is, so a save in progress is not
     * flagged cancelled.
     */
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action. LOAD stores
     * LOADING and then ends in exactly one broadcast: ERROR for a missing filename or a cancel,
     * PLAYLIST_LOADED with the playlist id, or PLAYLIST_NOT_LOADED with the status loadPlaylist
     * left. EXPAND builds a new playlist from currentPlaylist and four string-array resources;
     * SAVE writes currentPlaylist to the given filename.
     */
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.pelveren.claudia.Audio586954.PlaylistManager.action.LOAD".equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.pelveren.claudia.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the default is 24 hours.
                // createLoadIntent always sets 0, which disables the limit.
                long maxAge = intent.getLongExtra("com.pelveren.claudia.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // Any of the three cancel markers outranks the result, so a playlist read before
                // the cancel arrived is dropped and currentPlaylist keeps its old value.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.pelveren.claudia.Audio586954.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Only a successful load replaces the shared playlist that EXPAND and SAVE
                        // use later.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.pelveren.claudia.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.pelveren.claudia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.pelveren.claudia.Audio586954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The status extra carries what loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    notLoadedIntent.putExtra("com.pelveren.claudia.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.pelveren.claudia.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else {
                if ("com.pelveren.claudia.Audio586954.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Read once into a local; the expansion and playlistId below both come from
                    // this reference even if currentPlaylist is replaced meanwhile.
                    Playlist current = currentPlaylist;
                    if (current != null) {
                        // Captured before expansion so that the error broadcasts name the source
                        // playlist.
                        String playlistId = current.id;
                        // Each resource id defaults to 0 when its extra is missing.
                        int filesResId = intent.getIntExtra("com.pelveren.claudia.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.pelveren.claudia.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.pelveren.claudia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.pelveren.claudia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String filename = intent.getStringExtra("com.pelveren.claudia.PlaylistManager.extra.FILENAME");
                        boolean saveAfterExpanding = false;
                        // A null filename also passes this test, so the save flag is still read
                        // and savePlaylist then rejects the null name with ERROR_SAVING; only an
                        // empty string prevents the save.
                        if (!"".equals(filename)) {
                            saveAfterExpanding = intent.getBooleanExtra("com.pelveren.claudia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        }

                        Playlist expanded = null;
                        // A cancel received before this point skips the expansion entirely.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, current.id);
                        } else if (current != null) {
                            android.content.res.Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(current.id, current.name);
                                if (expander != null) {
                                    String files[] = resources.getStringArray(filesResId);
                                    String titles[] = resources.getStringArray(titlesResId);
                                    String descriptions[] = resources.getStringArray(descriptionsResId);
                                    String trackTypes[] = resources.getStringArray(trackTypesResId);
                                    // The expanded playlist keeps the source's author, image url,
                                    // description and version; only its tracks come from the four
                                    // arrays.
                                    expander.author = current.author;
                                    expander.imageUrl = current.imageUrl;
                                    expander.description = current.description;
                                    expander.version = current.version;
                                    expanded = expander.setTracks(files, titles, descriptions, trackTypes).expand();
                                }
                            }
                        }
                        // An expander cancelled mid-run is reported as CANCELLED_EXPANDING even if
                        // expand returned a playlist, and currentPlaylist is left unchanged.
                        if (expander != null && expander.isCancelled())
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            if (expanded != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService gets the new playlist before the PLAYLIST_EXPANDED
                                // broadcast and before any save.
                                AudioService.onPlaylistExpanded(expanded);
                                if (expanded != null)
                                {
                                    Intent expandedIntent = new Intent();
                                    expandedIntent.setAction("com.pelveren.claudia.Audio586954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                                    currentPlaylist = expanded;
                                    expandedIntent.putExtra("com.pelveren.claudia.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                    broadcastManager.sendBroadcast(expandedIntent);
                                }
                                // The save runs on this same worker thread, so its SAVED or ERROR
                                // broadcast comes after PLAYLIST_EXPANDED.
                                if (saveAfterExpanding)
                                    savePlaylist(expanded, filename);
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                            }
                        }
                    } else {
                        // With no current playlist, the error carries neither a filename nor a
                        // playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else {
                    if ("com.pelveren.claudia.Audio586954.PlaylistManager.action.SAVE".equals(action)) {
                        // SAVING is set here and again inside savePlaylist; a null or empty
                        // filename, or no current playlist, ends in ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(currentPlaylist, intent.getStringExtra("com.pelveren.claudia.PlaylistManager.extra.FILENAME"));
                        return;
                    }
                    // Cancelling is handled in onStartCommand
                    if ("com.pelveren.claudia.Audio586954.PlaylistManager.action.CANCEL".equals(action)) {
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread for each start, before the intent is queued for onHandleIntent.
     * CANCEL sets the volatile flag the worker checks, marks the current loader and expander
     * cancelled and calls stopSelf; the intent is still passed to super and queued.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.pelveren.claudia.Audio586954.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shared by every instance and by the static accessors; set by a successful LOAD or EXPAND and
     * by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by CANCEL and read on the worker thread; volatile so the worker sees
     * the change.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile, like loader, because onStartCommand and onDestroy cancel it from the main thread
     * while the worker uses it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last setStatus value, read by broadcastError, the PLAYLIST_NOT_LOADED
     * extra and onDestroy.
     */
    private volatile PlaylistStatus status;
}
