/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * and reports each outcome through LocalBroadcastManager broadcasts. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static query methods can
 * read the state without a service instance. The static currentPlaylist is the shared hand-off
 * point: a successful load or expand replaces it, and expand and save read from it. A cancel
 * request is handled in onStartCommand on the main thread, so it can flag the loader or expander
 * while a long request is still running on the worker thread.
 */
package com.pelveren.claudia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio586951_PlaylistManager extends IntentService
{
   /**
    * Each action and broadcast name begins with the value returned by getActionPrefix.
    */
   private static final String ACTION_LOAD   = "com.pelveren.claudia.Audio586951.PlaylistManager.action.LOAD";
   private static final String ACTION_SAVE   = "com.pelveren.claudia.Audio586951.PlaylistManager.action.SAVE";
   private static final String ACTION_EXPAND = "com.pelveren.claudia.Audio586951.PlaylistManager.action.EXPAND";
   private static final String ACTION_CANCEL = "com.pelveren.claudia.Audio586951.PlaylistManager.action.CANCEL";

   private static final String EXTRA_FILENAME                    = "com.pelveren.claudia.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS           = "com.pelveren.claudia.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID                = "com.pelveren.claudia.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID               = "com.pelveren.claudia.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID         = "com.pelveren.claudia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID          = "com.pelveren.claudia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING        = "com.pelveren.claudia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_PLAYLIST_ID                 = "com.pelveren.claudia.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_STATUS                      = "com.pelveren.claudia.PlaylistManager.extra.STATUS";

   /**
    * Preferences file and key for the status name; setStatus writes it and readStatus parses it
    * back with valueOf.
    */
   private static final String PREF_FILENAME = "com.pelveren.claudia.Audio586951.PlaylistManager";
   private static final String PREF_STATUS   = "STATUS";

   private static final String BROADCAST_PLAYLIST_SAVED      = "com.pelveren.claudia.Audio586951.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelveren.claudia.Audio586951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_LOADED     = "com.pelveren.claudia.Audio586951.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.pelveren.claudia.Audio586951.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_ERROR               = "com.pelveren.claudia.Audio586951.PlaylistManager.broadcast.ERROR";

   /**
    * These fields are volatile because onStartCommand and onDestroy write them on the main thread
    * while onHandleIntent reads them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader playlistStore;
   private volatile Playlist.PlaylistExpander playlistExpander;
   private volatile boolean cancelled;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager broadcastManager;
   
   // shared across all instances and threads
   private static Playlist currentPlaylist;
   
	/*package*/ static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the age check in loadPlaylist. Without the extra,
		// onHandleIntent would fall back to one day, which is 86,400,000 ms.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio586951_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/*package*/ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/*package*/ static void setCurrentPlaylist(Playlist playList) {
		currentPlaylist = playList;
	}
   
	/*package*/ static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored yet. The stored text always comes from
		// name() in setStatus, so valueOf maps it back to the same constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				Audio586951_PlaylistManager.PREF_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio586951_PlaylistManager.PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(Audio586951_PlaylistManager.PREF_STATUS, 
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	} 
	
	/*package*/  static boolean isLoadingOrExpanding(ContextWrapper context) {
		// True while a load or expand is in progress, judged from the last status that was stored.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/*package*/  static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/*package*/  static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix() {
		return "com.pelveren.claudia.Audio586951.PlaylistManager.";
	}
   
   
   /* Private */

	/*
	 * Load the playlist stored in the file having the passed name 
	 * by savePlaylist().
	 * Expect the returned Playlist to be null if an error occurs and
	 * inspect the status attribute for an explanation. 
	 * maxAgeMilliSecs indicates the max age of the file in milliseconds
	 * or zero to ignore it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// A new loader is created for each call and kept in the field, so onStartCommand and
		// onDestroy can mark it CANCELLED while open() runs.
		playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore != null) {
			long now = 0;
			try {
				// The time is taken before open(), so the age is measured from the moment the read
				// started.
				now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				// A cancelled read returns null without changing the status; a failed one sets
				// ERROR_LOADING.
				if(playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if(playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Worked case: with a max age of 86,400,000 and a file stamped two hours earlier,
				// the age is 7,200,000, so the playlist loads as FRESH. If the max age is positive
				// and the timestamp lies in the future, the age is negative and the result is
				// STALE.
				long age = now - playlistStore.timestamp;
				if(maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
					Playlist playlist = playlistStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before the caller broadcasts the
					// load.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				} else {
					// A stale file returns null without being read, so the caller sends NOT_LOADED
					// with the status STALE.
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/*
	 * Save the passed playlist to the file having the specified name
	 */
	private void savePlaylist(Playlist playlist, String filename) {    	
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if(playlistStore != null) {
				try {
					playlistStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Report success to the client
					Intent broadcastSaved = new Intent();
					broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastSaved.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastSaved);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			
		}
		// Reached on invalid input or when the write throws; the error broadcast carries the
		// filename, which may be null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	// Store status in preferences
    	SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
    	if(prefs != null) {    		
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null) {
    			editor.putString(PREF_STATUS, status.name());
				editor.commit();
    		}
    	}
	}

	/**
	 * The broadcast carries the current status field, so callers set the status first. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastError = new Intent();
	   	broadcastError.setAction(BROADCAST_ERROR);
	    broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastError.putExtra(EXTRA_STATUS, status.name());
	    if(filename != null) {
	    	broadcastError.putExtra(EXTRA_FILENAME, filename);
	    }
	    if(playlistId != null) {
	    	broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(broadcastError);		
	}

	public Audio586951_PlaylistManager() {
		super("Audio586951_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so broadcastManager is set before any
		// broadcast is sent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy () {
		// A loader that is saving is not cancelled, so a write in progress can finish. An expander
		// that is pending or running is always cancelled.
		if(this.status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
		    	} else {
		    		Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			    	// Cancellation is checked after the load and wins even if a playlist came
			    	// back, giving CANCELLED_LOADING and an error broadcast instead of LOADED.
			    	if(cancelled || (playlistStore != null && playlistStore.isCancelled())
			    			|| (playlistExpander != null && playlistExpander.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
			    	} else {
			    		if(playlist != null) {
				    		// Report success to the client through a broadcast
							if(playlist != null) {
								Intent broadcastLoaded = new Intent();
						    	broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						    	broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						    	// The shared playlist is replaced only on success and before the
						    	// broadcast, so receivers can read it from getCurrentPlaylist.
						    	currentPlaylist = playlist;
						    	broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
						    	broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    	broadcastManager.sendBroadcast(broadcastLoaded);
							}
							return;
				    	}
						// A null result without cancellation sends NOT_LOADED, with the status set
						// by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastNotLoaded = new Intent();
						broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
						broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastNotLoaded);
			    	}		    			    	
		    	}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion starts from the shared current playlist. If there is none, the status
				// becomes ERROR_EXPANDING and the error broadcast carries no filename or id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = getCurrentPlaylist();
				if(source != null) {
					String playlistId = source.id;
					// All four ids must name string-array resources, because getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename still reads the flag,
					// and savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
						? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						: false;		    	
					Playlist playlist;
					// The cancelled flag is never reset, so once a cancel has arrived, each later
					// expand handled by this service instance stops here.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						playlist = null;
					} else if(source != null) {
						Resources res = getResources();
						if(res != null) {
							// Expand
							playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
							if(playlistExpander != null) {
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								playlistExpander.defaultRendererName = source.defaultRendererName;
								playlistExpander.defaultRendererFriendlyName = source.defaultRendererFriendlyName;
								playlistExpander.defaultRendererId = source.defaultRendererId;
								playlistExpander.schemeAndDomain = source.schemeAndDomain;
								// setTracks returns the expander, which lets expand() be chained
								// on the same line.
								playlist = playlistExpander.setTracks(filesArray, titlesArray,	descriptionsArray, trackTypesArray).expand();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
			    	// A cancelled expander overrides any result, giving CANCELLED_EXPANDING and
			    	// the source playlist's id.
			    	if(playlistExpander != null && playlistExpander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
			    	} else {
			    		if(playlist != null) {
			    			// On success, AudioService is told first, then the shared playlist is
			    			// replaced and EXPANDED is broadcast with the new id. An optional save
			    			// follows, which moves the status on to SAVING and then SAVED or
			    			// ERROR_SAVING, each with its own broadcast.
			    			setStatus(PlaylistStatus.EXPANDED);
			    			AudioService.onPlaylistExpanded(playlist);
							if(playlist != null) {
								Intent broadcastExpanded = new Intent();
								broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						    	currentPlaylist = playlist;
						    	broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    	broadcastManager.sendBroadcast(broadcastExpanded);
							}
							// Save playlist if requested
							if(saveAfterExpanding) {
						    	savePlaylist(playlist, filename);
							}
			    		} else {
			    			setStatus(PlaylistStatus.ERROR_EXPANDING);
				    		broadcastError(null, playlistId);
			    		}
			    	}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; saving with no current playlist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect during a
        // running request instead of waiting its turn. The cancel intent is still passed to super,
        // and onHandleIntent later ignores it.
        if(intent != null) {
        	String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		if(playlistStore != null) {
        			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if(playlistExpander != null) {
        			playlistExpander.cancel();
        		}
        	    // Stopping the service leads to onDestroy, which repeats the cancellation for any
        	    // worker that is still pending or running.
        	    stopSelf();
        	}
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
