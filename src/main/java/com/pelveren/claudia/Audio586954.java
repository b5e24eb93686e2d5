/*
 * Drives a screen that lists a playlist of audio tracks above a small player bar. It binds to
 * AudioService for playback and to AudioCacheService for per-track download state, and listens for
 * their local broadcasts to keep the bar and list rows current. The playlist either comes straight
 * from resource arrays or goes through Audio586954_PlaylistManager, which loads, expands and saves
 * it and hands the result back through a static slot plus a broadcast. The field playlist is the
 * shared state: the manager broadcasts and the service connection can both replace it. onStart
 * binds the services and registers receivers, and onStop undoes both in that order, so every
 * callback that uses a service must allow for it being null.
 */
package com.pelveren.claudia;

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
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the player buttons and as the row click and context-menu listener
 * for PlaylistAdapter, so all user input on this screen arrives in methods of this class.
 */
public class Audio586954 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
	/**
	 * Obtained in onCreate. The three receivers are registered on it in onStart and unregistered
	 * in onStop, so broadcasts reach this screen only while it is started.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBinding becomes true as soon as
	 * bindService is requested, so onStart does not bind a second time while a connection is
	 * pending. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These view references are filled lazily by the setters below. onStop clears seekBar and
	 * trackTitleView, so the next lookup finds the current views again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Stays -1 unless onCreate obtains a default display and records its rotation.
	 */
	private int displayRotation = -1;

	/**
	 * The ringtone type (1 ringtone, 2 notification, 3 alarm) and the playlist position are kept
	 * here while permission dialogs or the system settings screen are open. -1 means nothing is
	 * pending, and each result path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Resolved once in onCreate through AppLabels. It feeds the fallback "listening to" share text
	 * when a track yields no description.
	 */
	int defaultLabelId = -1;
	/**
	 * These are starting tints only. applyThemeColors replaces both from the toolbar theme or the
	 * toolbar swatch, and the shuffle and repeat icons use them to show on and off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	/**
	 * Replaced when a PlaylistManager broadcast delivers a list and when the service already holds
	 * the same playlist. Code that keeps a reference to it can therefore end up with an old
	 * instance.
	 */
	private Playlist playlist;
	/**
	 * Position taken from the "AutoPlayTrack" intent extra. It is used once a service and a
	 * playlist both exist and is then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private AudioService audioService;
	private AudioCacheService cacheService;

	private static boolean firstRun = true;
	/**
	 * When true, track 0 starts as soon as a service and a playlist exist. onCreate sets it false.
	 */
	private boolean autoPlayPending;
	/**
	 * Records that the refresh animation was requested before the refresh menu item existed.
	 * onCreateOptionsMenu starts the animation when it sees the flag, and the flag survives
	 * recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	private CacheSyncTask cacheTask;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so a new shuffle or repeat message replaces the one already
	 * showing instead of queueing behind it.
	 */
	private Toast toast = null;
	private boolean cacheServiceBound;
	/**
	 * Mirrors the text last passed to setTrackTitle. Several branches compare it with
	 * R.string.no_track to decide whether the title may be cleared or overwritten.
	 */
	private String statusText;

	/**
	 * playlistExpandable is true when the resource arrays describe a list the manager must expand.
	 * needRefreshAction decides whether the refresh menu item is kept. Both are saved and restored
	 * across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;
	private boolean needRefreshAction;

	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker ();

	private CacheSession cacheSession;
	boolean showingTrackInfo;
	/**
	 * Holds the URI of the live stream whose status page last failed to give metadata. It is
	 * volatile, so a write made on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * The track whose info is being fetched. A non-null value saved in the instance state makes
	 * onCreate treat the track info dialog as active.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task. It is kept so that cancelling the progress dialog, or destroying the
	 * screen, can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The track info dialog renders these strings. onSaveInstanceState saves them and onCreate
	 * restores them, so the dialog shows the same content after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog. onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;


	/**
	 * Turns playback broadcasts from the service into player bar updates. Every branch runs only
	 * while the service plays this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();

			// ignore state and position changes while another playlist is active
			if (! isPlayingThisPlaylist ())
			{
				return;
			}

			if ("com.pelveren.claudia.broadcast.STATE_CHANGED".equals (action))
			{
				final String stateString = intent.getStringExtra ("com.pelveren.claudia.extra.STATE");
				intent.getIntExtra ("com.pelveren.claudia.extra.PLAYER_TYPE", 0);

				// valueOf throws when the extra is missing or is not a state name, so the service
				// must always send one of the PlaybackState names.
				switch (AudioService.PlaybackState.valueOf (stateString))
				{
					case Stopped:
						// A stop can arrive before refreshPlayerUi has cached the seek bar, so it
						// is looked up here.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById (R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress (0);
						}
						setCurrentTimeText ("0:00");
						updatePlayPauseButtons (false);
						stopBlinking ();
						// The title is cleared only when it shows something other than the "no
						// track" text, so that placeholder stays visible.
						if (statusText != null && ! statusText.equals (getString (R.string.no_track)))
						{
							setTrackTitle ("");
						}
						break;

					case Preparing:
						// The title shows as soon as loading starts, and the pause button appears
						// because updatePlayPauseButtons(true) is called before any sound plays.
						if (audioService != null)
						{
							setTrackTitle (audioService.getNowPlayingText ());
						}
						updatePlayPauseButtons (true);
						stopBlinking ();
						if (seekBar != null)
						{
							seekBar.setProgress (0);
						}
						setCurrentTimeText ("0:00");
						break;

					case Playing:
						refreshPlayerUi ();
						updatePlayPauseButtons (true);
						stopBlinking ();
						break;

					case Paused:
						updatePlayPauseButtons (false);
						// The elapsed time text starts blinking to mark the pause. The Stopped,
						// Preparing and Playing branches call stopBlinking to end it.
						if (blinker != null)
						{
							blinker.start ();
						}
						break;
					default:
						// skip
				}

				// Each state change redraws the list, so row icons that show playing or paused
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter ();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged ();
				}
			}
			else if ("com.pelveren.claudia.broadcast.POSITION_CHANGED".equals (action))
			{
				if (seekBar != null)
				{
					// The seek bar and the elapsed time text use the same position value, so they
					// stay in step. The value is passed to TimeFormatter.format for the text.
					final int seekPosition = intent.getIntExtra ("com.pelveren.claudia.extra.SEEK_POSITION", 0);

					seekBar.setProgress (seekPosition);
					setCurrentTimeText (TimeFormatter.format (seekPosition));
				}
			}
			else if ("com.pelveren.claudia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
			{
				String nowPlayingText = intent.getStringExtra ("com.pelveren.claudia.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the "no track" string. A non-empty text that arrives while
				// the service is stopped is blanked, unless the title already shows "no track".
				if (nowPlayingText == null || nowPlayingText.length () == 0)
				{
					nowPlayingText = getString (R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState () == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && ! statusText.equals (getString (R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}

				setTrackTitle (nowPlayingText);
			}
			else if ("com.pelveren.claudia.broadcast.TRACK_CHANGED".equals (action))
			{
			}
			else if ("com.pelveren.claudia.broadcast.ERROR".equals (action))
			{
				// The error message replaces the track title. A broadcast without a message leaves
				// the title unchanged.
				String status = intent.getStringExtra ("com.pelveren.claudia.extra.ERROR_MESSAGE");
				if (status != null)
				{
					setTrackTitle (status);
				}
			}
		}
	}


	/**
	 * Compares the cache service's entries for each track of this playlist with the files on disk
	 * and with what the service is playing. It returns true when any entry changed, so the list is
	 * redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute. doInBackground reads every field through this reference.
		 */
		Audio586954 activity;

		@Override
		protected final Object doInBackground (Object[] params)
		{
			// Without a playlist or a bound cache service there is nothing to compare, and the
			// result false means no redraw.
			if (activity.playlist == null || activity.cacheService == null)
			{
				return new Boolean (false);
			}

			// Both settings are read once, so a change made during the loop takes effect only on
			// the next run.
			final boolean autoBackgroundDownload = CacheSettings.isAutoBackgroundDownload ();
			final boolean wifiOnly = CacheSettings.isWifiOnly ();

			int count;
			boolean retVal = false;

			if (activity.audioService != null)
			{
				final boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist (activity.audioService.getPlaylist ());
				// When the service plays another playlist, nowPlaying is the empty item, so
				// isSameTrack is false for every track and none of them counts as active.
				final AudioItem nowPlaying = isPlayingThisPlaylist ? activity.audioService.getCurrentItem () : AudioItem.empty ();
				count = activity.playlist.size ();
				// The loop checks isCancelled on every track, so stopCache ends it between tracks
				// rather than mid-track.
				for (int i = 0; i < count && ! isCancelled (); i++)
				{
					AudioItem tr = activity.playlist.getItem (i);
					if (tr != null)
					{
						final String url = tr.uri;
						final boolean trackActive = tr.isSameTrack (nowPlaying);

						if (activity.cacheService.contains (url))
						{
							CacheItem cacheItem = activity.cacheService.getItem (url);
							if (cacheItem.cached)
							{
								// A cached entry stays available only while background download is
								// on and its file exists. Otherwise it is marked unavailable: with
								// the setting off, every cached entry is marked unavailable.
								if (! (autoBackgroundDownload && activity.isCacheFileOnDisk (cacheItem.fileName)))
								{
									activity.cacheService.setAvailable (url, false);
									retVal = true;
								}
							}
							else
							{
								// A DOWNLOADED entry that is not marked cached becomes available
								// again if its file exists and background download is on.
								// Otherwise it returns to NONE.
								if (cacheItem.state == CacheItem.Status.DOWNLOADED)
								{
									if (autoBackgroundDownload && activity.isCacheFileOnDisk (cacheItem.fileName))
									{
										activity.cacheService.setAvailable (url, true);
									}
									else
									{
										activity.cacheService.setState (url, CacheItem.Status.NONE);
									}

									retVal = true;
								}
							}

							CacheItem.Status cacheState = cacheItem.state;
							// With Wi-Fi only set, a QUEUED entry is handed to download again,
							// except for items that cannot be downloaded and live streams.
							if (wifiOnly && cacheState == CacheItem.Status.QUEUED)
							{
								if (tr.isDownloadable () && ! tr.trackType.isLiveStream ())
								{
									activity.cacheService.download (tr.uri);
								}
							}
							else
							{
								// An entry left in PLAYING or STREAMING that the service is no
								// longer on is set to STOPPED. For example, if playback moved from
								// track 2 to track 5, track 2's entry becomes STOPPED here.
								if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING)
								{
									if (! isPlayingThisPlaylist || ! trackActive)
									{
										activity.cacheService.setState (url, CacheItem.Status.STOPPED);
										retVal = true;
									}
								}
							}
						}

						// The active track's entry takes the service's state: STREAMING or PLAYING
						// while it plays, PAUSED while it is paused. A stopped service leaves the
						// entry as it is.
						if (isPlayingThisPlaylist && trackActive)
						{
							if (activity.audioService.isPlaying ())
							{
								if (activity.audioService.isStreaming ())
								{
									activity.cacheService.setState (url, CacheItem.Status.STREAMING);
								}
								else
								{
									activity.cacheService.setState (url, CacheItem.Status.PLAYING);
								}
								retVal = true;
							}
							else if (activity.audioService.isPaused ())
							{
								activity.cacheService.setState (url, CacheItem.Status.PAUSED);
								retVal = true;
							}
						}
					}
				}
			}
			else
			// audioService is not active
			{
				// With no service bound, only the disk checks run, because no track can count as
				// active.
				count = activity.playlist.size ();
				for (int i = 0; i < count && ! isCancelled (); i++)
				{
					AudioItem tr = activity.playlist.getItem (i);
					if (tr != null)
					{
						final String url = tr.uri;
						if (activity.cacheService.contains (url))
						{
							CacheItem cacheItem = activity.cacheService.getItem (url);
							if (cacheItem.cached)
							{
								// Not autoBackgroundDownload OR the cache file is missing
								if (! (autoBackgroundDownload && activity.isCacheFileOnDisk (cacheItem.fileName)))
								{
									activity.cacheService.setAvailable (url, false);
									retVal = true;
								}
							}
							else
							{
								if (cacheItem.state == CacheItem.Status.DOWNLOADED)
								{
									if ((autoBackgroundDownload) && activity.isCacheFileOnDisk (cacheItem.fileName))
									{
										activity.cacheService.setAvailable (url, true);
									}
									else
									{
										activity.cacheService.setState (url, CacheItem.Status.NONE);
									}

									retVal = true;
								}
							}
						}
					}
				}
			}

			return new Boolean (retVal);
		}

		@Override
		protected final void onPostExecute (Object result)
		{
			// onPostExecute runs on the UI thread, so the adapter can be notified here. A
			// cancelled task changes no views.
			Boolean needListUpdate = (Boolean) result;
			if (! isCancelled () && needListUpdate.booleanValue ())
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter  = activity.recyclerView.getAdapter ();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged ();
					}
				}
			}
		}

		@Override
		protected final void onCancelled ()
		{
		}
	}


	/**
	 * The shared cache index is loaded before this screen's session file is opened. Disconnecting
	 * also drops the cache session.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection ()
	{
		// The task is created only after both cache files are set, because doInBackground reads
		// entries from the cache service straight away.
		@Override
		public final void onServiceConnected (ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get ();
			cacheServiceBound = true;

			cacheService.preload ("audio_cache.dat");
			cacheService.setCurrentFile ("Audio586954_cache.dat");

			// A new sync task is created for each connection. onStop cancels it through stopCache.
			cacheTask = new CacheSyncTask ();
			cacheTask.activity = Audio586954.this;
			cacheTask.execute ();
		}

		@Override
		public final void onServiceDisconnected (ComponentName className)
		{
			// The field cacheService keeps its last reference after a disconnect, so code that
			// reaches the service must also consult cacheServiceBound.
			cacheServiceBound = false;
			cacheSession = null;
		}
	};


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
		}
	}


	/**
	 * When the service connects, the bar is refreshed, this playlist is matched with the one the
	 * service holds, and any pending auto-play is started.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection ()
	{
		@Override
		public final void onServiceConnected (ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get ();
			serviceBound = true;

			// The bar is refreshed before the playlists are matched, so it first reflects whatever
			// the service is already doing.
			refreshPlayerUi ();

			if (audioService != null && isPlayingThisPlaylist ())
			{
				if (audioService.getPlaybackState () == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start ();
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist asPlaylist = audioService.getPlaylist ();
				// A service with no playlist, or an empty one, receives ours. After that, the
				// buttons and the list act on the same instance.
				if (asPlaylist == null || asPlaylist.size () == 0)
				{
					// Service doesn't have playlist, upload ours
					audioService.setPlaylist (playlist);
					audioService.playerType = 0;
					audioService.setPlayInBackground (false);
				}
				else
				{
					// Service has playlist. Figure out if it matches ours.
					if (playlist.isSamePlaylist (asPlaylist))
					{
						// Replace our playlist with service one
						playlist = asPlaylist;
						audioService.playerType = 0;
						audioService.setPlayInBackground (false);

						// refresh playlist view
						PlaylistAdapter adapter  = (PlaylistAdapter) recyclerView.getAdapter ();
						if (adapter != null)
						{
							adapter.setPlaylist (asPlaylist);
						}
					}
				}

				// An explicit position wins over the generic flag, and both are cleared once used,
				// so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					// Explicitly asked to play a track
					playTrack (autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack (0);
					autoPlayPending = false;
				}
			}

			// The icons are drawn from the stored preferences rather than from the service, so
			// they match what the options menu shows.
			updateShuffleIcon (getSavedShuffleMode ());
			updateRepeatIcon (getSavedRepeatMode ());
		}

		@Override
		public final void onServiceDisconnected (ComponentName className)
		{
			serviceBound = false;
		}
	};


	/**
	 * Each tick flips the elapsed time text between visible and invisible, using blinkVisible to
	 * remember the last state. It does nothing until that view has been looked up.
	 */
	private Blinker blinker = new Blinker (new Runnable ()
	{
		@Override
		public final void run ()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility (blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});


	private final Handler handler = new Handler ();
	/**
	 * Polls the service position into the seek bar and time text. It posts itself again after 1000
	 * ms only while the service is playing, so the loop ends on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable ()
	{
		@Override
		public final void run ()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar == null)
			{
				return;
			}

			final int seekPosition = audioService.getCurrentPosition ();
			// A position of -1 means none is known. The text then shows "0:00" instead of a
			// formatted -1.
			if (seekPosition != -1)
			{
				seekBar.setProgress (seekPosition);
				setCurrentTimeText (TimeFormatter.format (seekPosition));
			}
			else
			{
				seekBar.setProgress (seekPosition);
				setCurrentTimeText ("0:00");
			}

			if (audioService.isPlaying ())
			{
				seekBar.postDelayed (this, 1000);
			}
		}
	};


	/**
	 * Builds the event name from the type: "Audio" lowercased gives "audio", and appending
	 * "_event" gives "audio_event".
	 */
	private static String getAnalyticsEventName ()
	{
		return "Audio".toLowerCase () + "_event";
	}


	/**
	 * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
	 * IllegalArgumentException, so callers pass only the three constants.
	 */
	private String getRingtoneTypeName (int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString (R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString (R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString (R.string.alarm_sound);

			default:
				throw new IllegalArgumentException ("Invalid type: " + type);
		}
	}


	/**
	 * SHUFFLE tints the current image active. SEQUENTIAL and any other value reset the image to
	 * the plain shuffle drawable and tint it inactive.
	 */
	private void updateShuffleIcon (Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById (R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int color = activeColor;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable (getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					break;

				default:
					shuffleIndicator.setImageDrawable (getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					shuffleIndicator.setColorFilter (color, PorterDuff.Mode.SRC_IN);

					// early return
					return;
			}
			shuffleIndicator.setColorFilter (color, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Only ONE_TRACK swaps in the repeat-one drawable. OFF and unknown values are tinted inactive,
	 * and both ONE_TRACK and ALL_TRACKS are tinted active.
	 */
	private void updateRepeatIcon (Playlist.RepeatMode repeatMode)
	{
		ImageView repeatImage = (ImageView) findViewById (R.id.indicator_repeat);
		if (repeatImage != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatImage.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter (inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatImage.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatImage.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
					// The SRC_IN call on the next line replaces this filter, so ALL_TRACKS ends
					// with the activeColor tint.
					repeatImage.setColorFilter (ThemeUtils.resolveColor (this, R.attr.colorPrimary));
					repeatImage.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatImage.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter (inactiveColor, PorterDuff.Mode.SRC_IN);
					// early return
					return;
			}
		}
	}


	/**
	 * Applies a repeat mode to the service, the local playlist, the icon and the "REPEAT_MODE"
	 * preference, then shows the optional toast. A null or empty toastText shows nothing.
	 */
	private void setRepeatMode (Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode (repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon (repeatMode);

		SharedPreferences prefs = getPrefs ();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit ();
			if (editor != null)
			{
				editor.putString ("REPEAT_MODE", repeatMode.name ());
				// commit writes synchronously, so getSavedRepeatMode sees the new value as soon as
				// this returns.
				editor.commit ();
			}
		}

		if (toastText != null && toastText.length () > 0)
		{
			showToast (toastText);
		}
	}


	/**
	 * Sets the shuffle mode on both the local playlist and the service's playlist, updates the
	 * icon, and stores it under "PLAYLIST_MODE". Turning shuffle on reshuffles the local list
	 * every time.
	 */
	private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle ();
			}
		}

		// Without a bound service there is no second playlist to update, and only the local list
		// and the preference change.
		Playlist asPlaylist = (audioService != null) ? audioService.getPlaylist () : null;
		if (asPlaylist != null)
		{
			asPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || ! asPlaylist.hasSameOrder (playlist))
				{
					// only create new shuffle list if playlists are different
					asPlaylist.shuffle ();
				}
			}
		}

		updateShuffleIcon (shuffleMode);

		SharedPreferences prefs = getPrefs ();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit ();
			if (editor != null)
			{
				editor.putString ("PLAYLIST_MODE", shuffleMode.name ());
				editor.commit ();
			}
		}

		if (toastText != null && toastText.length () > 0)
		{
			showToast (toastText);
		}
	}


	/**
	 * Ringtone types 1 to 3 double as the storage-permission request codes, so
	 * onRequestPermissionsResult can tell which sound to set. When permission is already granted,
	 * the service starts at once and the pending values are cleared.
	 */
	private void setRingtoneWithPermission (int ringtoneType, int itemIndex)
	{
		pendingRequestCode = ringtoneType;
		pendingItemIndex = itemIndex;

		int permissionCheck = ContextCompat.checkSelfPermission (this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// When the system advises a rationale, a confirmation dialog comes first. Only its OK
			// button requests the permission, while Cancel, Back and any other button clear the
			// pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale (this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog (
						getString (R.string.file_save_permission_request),
						new DialogInterface.OnClickListener ()
						{
							@Override
							public final void onClick (DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions (Audio586954.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener ()
						{
							@Override
							public final void onCancel (DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
				return;
			}

			// When no rationale is advised, the permission is requested directly, and the pending
			// values stay set until the result callback clears them.
			ActivityCompat.requestPermissions (this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			return;
		}

		// Permission already granted, continue
		switch (ringtoneType)
		{
			case 1:
				startSetRingtoneService (itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtoneService (itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtoneService (itemIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}


	/**
	 * Checks, in this order, that external storage is mounted, that a playlist exists, that the
	 * position holds an item, that the item is not a live stream, and that a plain ringtone is
	 * only set on a device with telephony. Each failed check shows a toast and stops.
	 */
	private void startSetRingtoneService (int itemIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState ();
		if (Environment.MEDIA_MOUNTED.equals (state))
		{
			AudioItem ringtoneItem = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex (itemIndex))
				{
					ringtoneItem = playlist.getItem (itemIndex);
				}

				if (ringtoneItem != null)
				{
					if (ringtoneItem.trackType.isLiveStream ())
					{
						Toast.makeText (this
								, getString (R.string.unable_to_set_live_stream, getRingtoneTypeName (ringtoneType))
								, Toast.LENGTH_LONG)
								.show ();
						return;
					}
					if (! hasTelephony () && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText (this
								, R.string.unable_to_set_ringtone_on_wifi
								, Toast.LENGTH_LONG)
								.show ();
						return;
					}

					// The item, the playlist folder and the RingtoneManager type travel as extras.
					// The outcome comes back on SetRingtoneReceiver's two actions.
					Intent intent = new Intent (this, SetRingtoneService.class);
					intent.putExtra ("com.pelveren.claudia.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
					intent.putExtra ("com.pelveren.claudia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra ("com.pelveren.claudia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService (intent);
				}
				else
				{
					Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
				}
			}
			else
			{
				Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
			}
		}
		else
		{
			Toast.makeText (this
					, getString (R.string.unable_to_set_no_external_storage, getRingtoneTypeName (ringtoneType))
					, Toast.LENGTH_LONG)
					.show ();
		}
	}


	/**
	 * The playlist is handed over through the manager's static slot, because the intent carries
	 * only the file name. The slot must be set before the service starts.
	 */
	private void savePlaylist ()
	{
		Intent intent = new Intent ("com.pelveren.claudia.Audio586954.PlaylistManager.action.SAVE", null, this, Audio586954_PlaylistManager.class);
		intent.putExtra ("com.pelveren.claudia.PlaylistManager.extra.FILENAME", "Audio586954_playlist.json");
		Audio586954_PlaylistManager.setCurrentPlaylist (playlist);
		startService (intent);
	}


	/**
	 * The receiver handles PLAYLIST_LOADED by adopting the list and PLAYLIST_NOT_LOADED by calling
	 * expandPlaylist. A max age of 0 is used while track info is showing.
	 */
	private void loadPlaylist (long maxAgeMilliSecs)
	{
		Intent intent = new Intent ("com.pelveren.claudia.Audio586954.PlaylistManager.action.LOAD", null, this, Audio586954_PlaylistManager.class);
		intent.putExtra ("com.pelveren.claudia.PlaylistManager.extra.FILENAME", "Audio586954_playlist.json");
		intent.putExtra ("com.pelveren.claudia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService (intent);
	}


	/**
	 * Places an empty playlist carrying this screen's name, saved modes and owner class in the
	 * manager's slot. The manager fills it from the four resource arrays, saves it, and answers
	 * with PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and both answers stop the refresh
	 * animation.
	 */
	private void expandPlaylist ()
	{
		Intent intent = new Intent ("com.pelveren.claudia.Audio586954.PlaylistManager.action.EXPAND", null, getApplicationContext (), Audio586954_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder (this);
		builder.name = "Audio586954/playlist_1025851_783800_586954";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode ();
		builder.repeatMode = getSavedRepeatMode ();
		builder.ownerClass = getClass ().getName ();

		Playlist tempPlaylist = builder.build ();
		Audio586954_PlaylistManager.setCurrentPlaylist (tempPlaylist);

		intent.putExtra ("com.pelveren.claudia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio586954_track_files);
		intent.putExtra ("com.pelveren.claudia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio586954_track_titles);
		intent.putExtra ("com.pelveren.claudia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio586954_track_descriptions);
		intent.putExtra ("com.pelveren.claudia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio586954_track_types);
		intent.putExtra ("com.pelveren.claudia.PlaylistManager.extra.FILENAME", "Audio586954_playlist.json");
		intent.putExtra ("com.pelveren.claudia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService (intent);
		startRefreshAnimation ();
	}


	/**
	 * Creates the adapter on first use and later only swaps its playlist. Each call also scrolls
	 * to the saved "listIndex" and may start auto-play.
	 */
	private void refreshPlaylistView ()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter () == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter (this, this, this, playlist, R.layout.audio_list_row_audio586954);
				recyclerView.setAdapter (adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
				if (adapter != null)
				{
					adapter.setPlaylist (playlist);
				}
			}

			// The list position lives in this activity's own preferences, apart from the shared
			// file that getPrefs returns for the modes.
			SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int curIndex = prefs.getInt ("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition (curIndex);
				}
			}

			if (playlist != null && audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					// Explicitly asked to play a track
					boolean isSamePlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());
					// Auto-play starts only when the service is stopped, or paused on another
					// playlist. If it is paused on this same playlist, nothing starts, but
					// autoPlayTrack is still reset, so the request is dropped rather than kept.
					if (audioService.isStopped () || (audioService.isPaused () && ! isSamePlaylist))
					{
						playTrack (autoPlayTrack);
					}

					autoPlayTrack = -1;
				}
				else if (autoPlayPending)
				{
					boolean isSamePlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());
					if (audioService.isStopped () || (audioService.isPaused () && ! isSamePlaylist))
					{
						playTrack (0);
					}
				}
				autoPlayPending = false;
			}
		}
	}


	/**
	 * Reads "REPEAT_MODE" with OFF as the default. valueOf throws on a stored name that is not a
	 * RepeatMode, and the fallbacks below are reached only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode ()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs ();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf (prefs.getString ("REPEAT_MODE", Playlist.RepeatMode.OFF.name ()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode ();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}


	/**
	 * Reads "PLAYLIST_MODE" with SEQUENTIAL as the default. Like the repeat mode, an unknown
	 * stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode ()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs ();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf (prefs.getString ("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name ()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode ();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}


	/**
	 * The shuffle and repeat modes are kept in this named preferences file, which is separate from
	 * the per-activity file used for the list position.
	 */
	private SharedPreferences getPrefs ()
	{
		return getSharedPreferences ("com.pelveren.claudia.AudioActivity", Context.MODE_PRIVATE);
	}


	/**
	 * Stores the first fully visible row as "listIndex", along with the playlist's player state
	 * and current index. Nothing is written before the layout manager exists.
	 */
	private void savePlaybackState ()
	{
		if (layoutManager != null)
		{
			int currentListIndex = layoutManager.findFirstCompletelyVisibleItemPosition ();

			// With no fully visible row, the value -1 is stored as 0, so refreshPlaylistView
			// always scrolls to a valid start.
			if (currentListIndex == RecyclerView.NO_POSITION)    // NO_POSITION is -1
			{
				currentListIndex = 0;
			}

			SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit ();
				if (editor != null)
				{
					editor.putInt ("listIndex", currentListIndex);
					if (playlist != null)
					{
						editor.putString ("playerState", playlist.playerState.name ());
						editor.putInt ("currentTrack", playlist.getCurrentIndex ());
					}
					editor.commit ();
				}
			}
		}
	}


	/**
	 * Gate used by the receivers, the buttons and the seek bar: it is true only with a bound
	 * service, a local playlist, and the two counting as the same playlist.
	 */
	private boolean isPlayingThisPlaylist ()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist (audioService.getPlaylist ());
	}


	/**
	 * Before Android M, writing system settings needs no runtime grant, so the answer is always
	 * true there.
	 */
	private boolean canWriteSettings ()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite (this);
		}

		return canWrite;
	}


	/**
	 * A missing telephony manager counts as telephony present. Only PHONE_TYPE_NONE hides the
	 * ringtone menu entry and refuses a ringtone.
	 */
	@SuppressWarnings ("deprecation")
	private boolean hasTelephony ()
	{
		TelephonyManager telmgr = (TelephonyManager) getSystemService (TELEPHONY_SERVICE);
		return telmgr == null || telmgr.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE;
	}


	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();

			if ("com.pelveren.claudia.SetRingtoneService.RINGTONE_SET".equals (action))
			{
			}
			else if ("com.pelveren.claudia.SetRingtoneService.ERROR".equals (action))
			{
			}
		}
	}


	/**
	 * Adopts playlists that the manager loaded or expanded, or falls back to expanding when
	 * loading failed, and stops the refresh animation where the answer ends an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();
			if ("com.pelveren.claudia.Audio586954.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
			{
				boolean playlistRestored = true;
				// && binds tighter than ||. The flag stays true only when the service exists and
				// either has no playlist or has one that isSamePlaylist with the current local playlist. It
				// is evaluated before the local playlist is replaced. A null service makes it
				// false, so the later setPlaylist call never runs on a null service.
				if (audioService == null
						|| audioService.getPlaylist () != null && ! audioService.getPlaylist ().isSamePlaylist (playlist))
				{
					playlistRestored = false;
				}

				// The saved modes are read before the incoming list is adopted, so the user's
				// stored choices override whatever modes the file carried.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode ();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode ();

				// The loaded list arrives through the manager's static slot, not in the intent. A
				// null slot leaves the current playlist untouched.
				Playlist tempPlaylist = Audio586954_PlaylistManager.getCurrentPlaylist ();
				if (tempPlaylist != null)
				{
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The order matters: matching the list with the service first gives it the
					// service's current index before the list view and icons draw it, and the save
					// that follows writes that state.
					syncPlaylistWithService (playlist);
					refreshPlaylistView ();
					updateShuffleIcon (getSavedShuffleMode ());
					updateRepeatIcon (getSavedRepeatMode ());
					savePlaylist ();

					// Here the service is known to be non-null, so it receives the freshly adopted
					// list once more after the sync.
					if (playlistRestored)
					{
						audioService.setPlaylist (playlist);
						audioService.playerType = 0;
					}
					refreshPlayerUi ();
					if (audioService != null)
					{
						if (isPlayingThisPlaylist ())
						{
							if (audioService.getPlaybackState () == AudioService.PlaybackState.Paused)
							{
								if (blinker != null)
								{
									blinker.start ();
								}
							}
						}
					}
				}
			}
			else if ("com.pelveren.claudia.Audio586954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
			{
				// A load that produced nothing leads to a rebuild from the resource arrays through
				// expandPlaylist.
				expandPlaylist ();
			}
			else if ("com.pelveren.claudia.Audio586954.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
			{
				// The same adoption as PLAYLIST_LOADED, except that nothing is saved here, because
				// expandPlaylist asked the manager to save after expanding.
				boolean playlistRestored = true;
				if (audioService == null
						|| audioService.getPlaylist () != null && ! audioService.getPlaylist ().isSamePlaylist (playlist))
				{
					playlistRestored = false;
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode ();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode ();

				Playlist tempPlaylist = Audio586954_PlaylistManager.getCurrentPlaylist ();
				if (tempPlaylist != null)
				{
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService (playlist);
					refreshPlaylistView ();
					updateShuffleIcon (getSavedShuffleMode ());
					updateRepeatIcon (getSavedRepeatMode ());

					if (playlistRestored)
					{
						audioService.setPlaylist (playlist);
						audioService.playerType = 0;
					}
				}

				// The animation stops even when the slot was empty, so a failed expansion does not
				// leave it running.
				stopRefreshAnimation ();
			}
			else if ("com.pelveren.claudia.Audio586954.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action))
			{
			}
			else if ("com.pelveren.claudia.Audio586954.PlaylistManager.broadcast.ERROR".equals (action))
			{
				String status = intent.getStringExtra ("com.pelveren.claudia.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws when the status is not a PlaylistStatus name. Only
					// ERROR_EXPANDING acts, by stopping the refresh animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf (status);
					switch (playlistStatus)
					{
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation ();
							break;
						default:
							break;
					}
				}
			}
		}
	}


	/**
	 * A swatchColor of -1 means no toolbar swatch, and the active color then comes from the
	 * primary color of the toolbar theme. When that theme is present, the inactive color is a
	 * secondary color derived from it. The bar's buttons and texts are tinted active, while
	 * shuffle and repeat start inactive.
	 */
	private void applyThemeColors (int swatchColor)
	{
		if (swatchColor == -1)
		{
			int textThemeResId = ThemeUtils.resolveResourceId (this, R.attr.toolbar_theme);
			if (textThemeResId != 0)
			{
				activeColor = ThemeUtils.getPrimaryColor (ThemeUtils.wrap (this, textThemeResId));
			}
		}
		else
		{
			activeColor = swatchColor;
		}

		inactiveColor = activeColor;
		int textThemeResId = ThemeUtils.resolveResourceId (this, R.attr.toolbar_theme);
		if (textThemeResId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor (ThemeUtils.wrap (this, textThemeResId), activeColor);
		}

		ImageView image = (ImageView) findViewById (R.id.play);
		if (image != null)
		{
			image.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById (R.id.pause);
		if (image != null)
		{
			image.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById (R.id.track_title);
		if (text != null)
		{
			text.setTextColor (activeColor);
		}

		text = (TextView) findViewById (R.id.time_current);
		if(text != null)
		{
			text.setTextColor (activeColor);
		}

		image = (ImageView) findViewById (R.id.prev);
		if (image != null)
		{
			image.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById (R.id.next);
		if (image != null)
		{
			image.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById (R.id.indicator_shuffle);
		if (image != null)
		{
			image.setColorFilter (inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById (R.id.indicator_repeat);
		if (image != null)
		{
			image.setColorFilter (inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView)findViewById (R.id.time_total);
		if (text != null)
		{
			text.setTextColor (activeColor);
		}
	}

	private void updatePlayPauseButtons (boolean isActive)
	{
		// A playing state from another playlist still shows the play button, because isActive also
		// needs isPlayingThisPlaylist.
		isActive = isActive && isPlayingThisPlaylist ();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById (R.id.play);
		}
		if (playButton != null)
		{
			// When both buttons exist, exactly one is visible: pause while active, play otherwise.
			if (isActive)
			{
				playButton.setVisibility (View.GONE);
			}
			else
			{
				playButton.setVisibility (View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById (R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isActive)
			{
				pauseButton.setVisibility (View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility (View.GONE);
			}
		}

	}


	/**
	 * The view is looked up on first use and cached. If the layout lacks it, the call does
	 * nothing.
	 */
	private void setTotalTimeText (String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById (R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText (totalTime);
		}
	}


	private void setCurrentTimeText (String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById (R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText (currentTime);
		}
	}


	private void setTrackTitle (String title)
	{
		// statusText is recorded before the view lookup, so the comparisons against "no track"
		// still work when the title view is absent.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById (R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText (title);
		}
	}


	/**
	 * Stops the blinker and forces the time text back to visible. It does nothing until the time
	 * view has been looked up.
	 */
	private void stopBlinking ()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop ();
			currentTimeView.setVisibility (View.VISIBLE);
		}
	}

	private boolean blinkVisible = false;

	/**
	 * Redraws the whole bar from the service. While this playlist plays, it sets the seek range to
	 * the duration, the position, both times and the title, installs the seek listener and
	 * schedules progress polling. Otherwise it disables the seek bar, zeroes everything and shows
	 * "no track".
	 */
	private void refreshPlayerUi ()
	{
		seekBar = (SeekBar) findViewById (R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist ())
			{
				seekBar.setEnabled (true);
				if (audioService.hasTrack ())
				{
					seekBar.setMax (audioService.getDuration ());
					// An existing title is kept unless it is missing or is the "no track" text, so
					// an error message or a blanked title set by the receiver is not overwritten
					// here.
					if (trackTitleView == null || statusText == null || statusText.equals (getString (R.string.no_track)))
					{
						setTrackTitle (audioService.getNowPlayingText ());
					}

					final int playbackPosition = audioService.getCurrentPosition ();
					if (playbackPosition != -1)
					{
						seekBar.setProgress (playbackPosition);
						setCurrentTimeText (TimeFormatter.format (playbackPosition));
					}
					else
					{
						seekBar.setProgress (0);
						setCurrentTimeText ("0:00");
					}

					final int duration = audioService.getDuration ();
					// A duration of -1 means none is known, and the total then reads "0:00". For
					// example, 95000 is passed as is to TimeFormatter.format.
					setTotalTimeText (duration != -1 ? TimeFormatter.format (duration) : "0:00");

					if (audioService.isPlaying ())
					{
						// The first poll runs one second later, and progressUpdater keeps posting
						// itself from then on while the service plays.
						seekBar.postDelayed (progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress (0);
				}

				seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener ()
				{
					@Override
					public final void onStartTrackingTouch (SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch (SeekBar seekBar)
					{
					}

					@Override
					public final void onProgressChanged (SeekBar seekBar, final int progress, boolean fromUser)
					{
						// Only user drags seek, and only on the playlist being played. Drags on
						// another playlist still update the time text.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist ())
							{
								audioService.seekTo (progress);
							}
							setCurrentTimeText (TimeFormatter.format (progress));
						}
					}
				});

				updatePlayPauseButtons (audioService.isPlaying ());
			}
			else
			{
				seekBar.setEnabled (false);
				seekBar.setProgress (0);

				updatePlayPauseButtons (false);
				setCurrentTimeText ("0:00");
				setTotalTimeText ("0:00");
				setTrackTitle (getString (R.string.no_track));
				stopBlinking ();

				// The list is redrawn in this branch too, so row highlights clear when the service
				// moves to another playlist or stops.
				RecyclerView.Adapter adapter = recyclerView.getAdapter ();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged ();
				}
			}
		}
	}


	/**
	 * When the refresh menu item does not exist yet, only the flag is set, and onCreateOptionsMenu
	 * starts the animation once the item is created.
	 */
	private void startRefreshAnimation ()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView (refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}


	/**
	 * Clears the pending flag even when there is no menu item, so a later menu creation does not
	 * start the animation.
	 */
	private void stopRefreshAnimation ()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView (refreshMenuItem);
		}

		startProgressWhenReady = false;
	}


	/**
	 * Gives this playlist the service's current track and playback state, then hands it to the
	 * service. A service playlist that does not match and is not the same playlist is left
	 * untouched, and nothing is pushed.
	 */
	private void syncPlaylistWithService (Playlist ourPlaylist)
	{
		if (audioService == null || ourPlaylist == null)
		{
			return;
		}

		Playlist asPlaylist = audioService.getPlaylist ();
		if (asPlaylist != null)
		{
			// checkConsistency is called before matches on every run.
			Playlist.checkConsistency ();
			// Callers pass the field playlist, so matches and isSamePlaylist compare the service's
			// list with one and the same local list.
			if (! asPlaylist.matches (playlist))
			{
				if (! asPlaylist.isSamePlaylist (ourPlaylist))
				{
					// Service and ours are not the same. Don't do anything
					return;
				}

				// Find the track the service is on within our playlist
				int sameTrackIndex = asPlaylist.getCurrentIndex ();
				// The service's own index is kept only when it is valid and its item really is the
				// current track. Otherwise the track is searched for in our list, first as an item
				// and then by URI. For example, a service on index 7 whose item differs, with the
				// same URI found at 4 in ours, makes our index 4.
				if (sameTrackIndex == -1 || ! AudioItem.areSameTrack (asPlaylist.getItem (sameTrackIndex), audioService.getCurrentItem ()))
				{
					AudioItem serviceTrack = audioService.getCurrentItem ();
					if (serviceTrack != null)
					{
						sameTrackIndex = ourPlaylist.indexOf (serviceTrack);
						if (sameTrackIndex == -1)
						{
							sameTrackIndex = ourPlaylist.indexOfUri (serviceTrack.uri);
						}
					}
					else
					{
						sameTrackIndex = -1;
					}
				}

				// An index still at -1 after the search leaves our current index unchanged.
				if (ourPlaylist.isValidIndex (sameTrackIndex))
				{
					ourPlaylist.setCurrentIndex (sameTrackIndex);
				}
			}
			ourPlaylist.playerState = audioService.getPlaybackState ();
		}

		// Reached when the service had no playlist, or had the same one, so in both cases the
		// service then plays our instance.
		audioService.setPlaylist (ourPlaylist);
		audioService.playerType = 0;
	}


	@Override
	public final void onTrackClick (int position)
	{
		// A negative position, such as a row without an adapter position, is ignored.
		if (position < 0)
		{
			return;
		}

		playTrack (position);
		getAnalyticsEventName ();
		getActivityTitleForAnalytics ();
	}


	/**
	 * Moves the playlist cursor, gives the service this playlist and sends it a play command with
	 * TRACK_INDEX. When the service is not bound yet, it binds so that onServiceConnected
	 * refreshes the bar. Nothing is sent unless the adapter returns an item for the position and a
	 * service is bound.
	 */
	private void playTrack (int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex (position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
		// The item comes from the adapter, so a position outside the adapter's range gives no
		// track and no play command.
		final AudioItem track = adapter != null ? adapter.getItem (position) : null;

		if (track != null && audioService != null)
		{
			audioService.setPlaylist (playlist);
			audioService.playerType = 0;
			audioService.setPlayInBackground (false);
			Intent playIntent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
			playIntent.putExtra ("com.pelveren.claudia.extra.TRACK_INDEX", position);
			startService (playIntent);

			// The title view is dropped so that the next setTrackTitle looks it up again.
			trackTitleView = null;

			if (! serviceBound)
			{
				serviceBinding = true;
				bindService (playIntent, serviceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi ();
			}
		}
	}


	/**
	 * The group id of each item encodes the action and its item id encodes the row, and
	 * onContextItemSelected decodes both. For example, a long press on row 4 adds Share as group
	 * 4, id 4.
	 */
	@Override
	public final void onCreateTrackContextMenu (ContextMenu menu, int position)
	{
		if (playlist == null || ! playlist.isValidIndex (position))
		{
			return;
		}

		final AudioItem track = playlist.getItem (position);

		if (track != null)
		{
			menu.setHeaderTitle (track.title);

			// track info
			menu.add (6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle (R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony, matching the check in startSetRingtoneService.
		if (ringtoneMenuEnabled && hasTelephony ())
		{
			menu.add (1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled)
		{
			menu.add (2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled)
		{
			menu.add (3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled)
		{
			menu.add (4, position, 0, R.string.audio_context_menu_share);
		}

		// The cache and player groups; each handler checks whether it applies to the track.
		menu.add (11, position, 0, R.string.audio_context_menu_download_and_play);
		menu.add (12, position, 0, R.string.audio_context_menu_download);
		menu.add (13, position, 0, R.string.audio_context_menu_remove);
		menu.add (14, position, 0, R.string.audio_context_menu_play);
		menu.add (15, position, 0, R.string.audio_context_menu_open);
		menu.add (16, position, 0, R.string.audio_context_menu_pause);
		menu.add (17, position, 0, R.string.audio_context_menu_stop);
		menu.add (18, position, 0, R.string.audio_context_menu_reset_position);
		menu.add (19, position, 0, R.string.audio_context_menu_delete);
	}

    /**
     * Builds the share text from the title followed by the non-empty album, artist and year in
     * parentheses, separated by commas. For example, the title "Song" with only the artist "Band"
     * gives "Song (Band)". A web link adds its URI, and a track without a title falls back to its
     * URI. The result is always passed through the "listening to" format.
     */
    private String describeTrack (AudioItem track)
    {
        String description = "";

        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length () > 0)
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean haveAlbum = album != null && album.length () > 0;
                boolean haveArtist = artist != null && artist.length () > 0;
                boolean haveYear = year != null && year.length () > 0;
                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";
                    if (haveAlbum)
                    {
                        title += album;
                        if (haveArtist)
                        {
                            title += ", " + artist;
                        }
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        title += artist;
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // For web links the URI follows the title after a single space. The length test
                // keeps an empty title from leaving a leading space.
                description = track.isWebLink ()
                        ? (title.length () > 0 ? title + " " : title) + track.uri
                        : title;
            }
            else
            {
                String streamUrl = track.uri;
                if (streamUrl != null && streamUrl.length () > 0)
                {
                    description = track.uri;
                }
            }
        }

        description = getString (R.string.listening_to, description);

        return description;
    }


	/**
	 * Decodes the action from the group id and the row from the item id set in
	 * onCreateTrackContextMenu. An id of -1 belongs to no row and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		int position = item.getItemId ();

		if (position == -1)
		{
			return super.onContextItemSelected (item);
		}

		switch (item.getGroupId ())
		{
			// track info
			case 6:
			{
				// Only the track is recorded here. onPrepareDialog for DIALOG_GETTING_TRACK_INFO
				// picks it up and starts the fetch.
				if (playlist != null)
				{
					AudioItem track = playlist.getItem (position);
					if (track != null)
					{
						track.trackType.isLiveStream ();
						trackInfoItem = track;
						showDialog (DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			return true;

			// ringtone
			case 1:
				if (ringtoneMenuEnabled)
				{
					// Writing a system sound needs the write-settings grant first. Without it, the
					// user is sent through requestWriteSettingsPermission, and onActivityResult
					// resumes with setRingtoneWithPermission.
					if (canWriteSettings ())
					{
						setRingtoneWithPermission (1, position);
					}
					else
					{
						requestWriteSettingsPermission (1, position);
					}

					return true;
				}
				break;

			// notification sound
			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings ())
					{
						setRingtoneWithPermission (2, position);
					}
					else
					{
						requestWriteSettingsPermission (2, position);
					}

					return true;
				}
				break;

			// alarm sound
			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings ())
					{
						setRingtoneWithPermission (3, position);
					}
					else
					{
						requestWriteSettingsPermission (3, position);
					}

					return true;
				}
				break;

			// share
            case 4:
				if (shareMenuEnabled)
				{
				    String itemDescription;
					Intent shareIntent = null;

					if (playlist != null)
                    {
                        final AudioItem track = playlist.getItem (position);
                        if (track != null)
                        {
                            // When the track yields an empty description, the app's label is used
                            // instead, wrapped in the same "listening to" format.
                            itemDescription = describeTrack (track);

                            if (itemDescription.length () == 0)
                            {
                                String defaultTitle = AppLabels.getLabel (this, defaultLabelId);
                                itemDescription = getString (R.string.listening_to, defaultTitle);
                            }

                            shareIntent = new Intent (Intent.ACTION_SEND);
                            shareIntent.setType ("text/plain");
                            shareIntent.putExtra (Intent.EXTRA_TEXT, itemDescription);
                        }
                        else
                        {
                            Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
                        }
                    }
                    else
                    {
                        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
                    }

					if (shareIntent != null)
					{
						startActivity (shareIntent);
						return true;
					}
				}

				break;

			// download to cache and play
			case 11:
			{
				// Builds a play intent for this row and wraps it in a PendingIntent with a fresh
				// request id, so it does not match and replace an earlier one. A second
				// PendingIntent that reloads this playlist's file travels with it. The cache
				// service fires the play intent once the download completes.
				if (playlist == null)
				{
					return true;
				}
				AudioItem tr = playlist.getItem (position);
				if (tr != null && tr.isDownloadable () && ! tr.trackType.isLiveStream ())
				{
					int requestID = RequestIdGenerator.next ();

					Playlist currentPlaylist = playlist;
					String trackTitle = tr.title;

					Intent autoPlayIntent = new Intent ("com.pelveren.claudia.audio.action.PLAY", null, this, AudioService.class);
					autoPlayIntent.putExtra ("com.pelveren.claudia.extra.TRACK_INDEX", position);
					autoPlayIntent.putExtra ("com.pelveren.claudia.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
					{
						autoPlayIntent.putExtra ("com.pelveren.claudia.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					autoPlayIntent.putExtra ("com.pelveren.claudia.extra.PLAYLIST_MANAGER_PREFIX", Audio586954_PlaylistManager.getActionPrefix ());

					if (trackTitle != null && ! trackTitle.isEmpty ())
					{
						autoPlayIntent.putExtra ("com.pelveren.claudia.extra.TITLE", trackTitle);
					}

					Intent loadIntent = Audio586954_PlaylistManager.createLoadIntent (this, "Audio586954_playlist.json");
					autoPlayIntent.putExtra (
							"com.pelveren.claudia.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService (this, RequestIdGenerator.next (), loadIntent, 0));
					PendingIntent autoPlayPendingIntent = PendingIntent.getService (this, requestID, autoPlayIntent, 0);
					if (autoPlayPendingIntent != null)
					{
						// With the cache service bound, the download goes through it directly.
						// Otherwise a DOWNLOAD intent carries the same URI and auto-play
						// PendingIntent.
						if (cacheService != null)
						{
							cacheService.download (tr.uri, false, true, autoPlayPendingIntent);
						}
						else
						{
							Intent cacheDownloadIntent = new Intent ("com.pelveren.claudia.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
							cacheDownloadIntent.putExtra ("com.pelveren.claudia.extra.FROM_URI", tr.uri);
							cacheDownloadIntent.putExtra ("com.pelveren.claudia.extra.AUTOPLAY", true);
							cacheDownloadIntent.putExtra ("com.pelveren.claudia.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
							startService (cacheDownloadIntent);
						}
					}
					else
					{
						Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show ();
						return true;
					}
					getAnalyticsEventName ();
					getActivityTitleForAnalytics ();
					return true;
				}
			}
			break;

			// download to cache
			case 12:
			{
				if (playlist == null)
				{
					return true;
				}

				AudioItem tr = playlist.getItem (position);
				// Items that cannot be downloaded and live streams are skipped, yet the click
				// still counts as handled.
				if (tr == null || ! tr.isDownloadable () || tr.trackType.isLiveStream ())
				{
					return true;
				}

				if (cacheService != null)
				{
					cacheService.download (tr.uri);
				}
				else
				{
					// Without the service connection, just start downloading without playing
					Intent cacheDownloadIntent = new Intent ("com.pelveren.claudia.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
					cacheDownloadIntent.putExtra ("com.pelveren.claudia.extra.FROM_URI", tr.uri);
					cacheDownloadIntent.putExtra ("com.pelveren.claudia.extra.AUTOPLAY", false);
					startService (cacheDownloadIntent);
				}
				return true;
			}

			// reset cache item
			case 13:
			{
				// Removing an entry needs the bound service, because there is no intent fallback
				// as there is for delete.
				if (playlist == null || cacheService == null)
				{
					return true;
				}

				AudioItem tr = playlist.getItem (position);
				if (tr == null)
				{
					return true;
				}

				cacheService.remove (tr.uri);

				return true;
			}

			// delete cache item
			case 19:
			{
				if (playlist == null)
				{
					return true;
				}

				AudioItem tr = playlist.getItem (position);
				if (tr == null)
				{
					return true;
				}

				if (cacheService != null)
				{
					cacheService.delete (tr.uri);
				}
				else
				{
					Intent cacheDeleteIntent = new Intent ("com.pelveren.claudia.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);
					cacheDeleteIntent.putExtra ("com.pelveren.claudia.extra.FROM_URI", tr.uri);
					startService (cacheDeleteIntent);
				}

				return true;
			}

			// play / open
			case 14:
			case 15:
			{
				playTrack (position);
				getAnalyticsEventName ();
				getActivityTitleForAnalytics ();
				return true;
			}

			// pause
			case 16:
			{
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only on the row that is the current item of the playlist
					// the service is playing. For any other row, the click is consumed without
					// effect.
					final boolean isActiveItem = playlist.isSamePlaylist (audioService.getPlaylist ()) && playlist.isCurrentIndex (position);
					if (isActiveItem)
					{
						audioService.playerType = 0;
						audioService.setPlayInBackground (false);
						Intent pauseIntent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
						startService (pauseIntent);
					}
				}
				return true;
			}

			// stop
			case 17:
			{
				if (audioService != null && playlist != null)
				{
					final boolean isActiveItem = playlist.isSamePlaylist (audioService.getPlaylist ()) && playlist.isCurrentIndex (position);
					if (isActiveItem)
					{
						audioService.playerType = 0;
						audioService.setPlayInBackground (false);
						Intent stopIntent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
						startService (stopIntent);
					}
				}
				return true;
			}

			// mark as new
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					// The row counts as active only when the service plays this playlist and the
					// row is its current index. An active row is also sought to 0 in the service,
					// while any other row only has its saved cache position reset, and that needs
					// the cache service.
					boolean bServiceActive = (playlist.isSamePlaylist (audioService.getPlaylist ())) ? playlist.isCurrentIndex (position) : false;

					if (bServiceActive == true)
					{
						// Override track that is playing now
						audioService.playerType = 0;
						audioService.setPlayInBackground (false);
						audioService.seekTo (0);

						if (cacheService != null)
						{
							cacheService.setSavedPosition (playlist.getItemUri (position), 0);
						}

						bServiceActive = true;
					}
					else if (cacheService != null)
					{
						cacheService.setSavedPosition (playlist.getItemUri (position), 0);
						bServiceActive = true;
					}

					// The list is redrawn only when a position was actually reset, which updates
					// the row's progress.
					if (bServiceActive)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter ();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged ();
						}
					}
				}
				return true;
			}

			default:
				return super.onContextItemSelected (item);
		}

		// Cases that break out of the switch, such as a disabled option or an item that cannot be
		// downloaded and played, still report the click as handled.
		return true;
	}


	@Override
	protected String getActivityTitleForAnalytics ()
	{
		return getString (R.string.Audio586954_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics ()
	{
		return "Audio";
	}


	@Override
	protected boolean isToolbarEnabled ()
	{
		return true;
	}


	@Override
	protected void setContentView ()
	{
		setContentView (R.layout.audio_main);
	}


	/**
	 * All four actions are enabled. These flags both add the context menu entries and gate their
	 * handling.
	 */
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * When true, the toolbar share item is always shown with its icon. When false, the item is
	 * removed from the menu.
	 */
	private boolean shareMenuVisible = true;


	/**
	 * Cancels the sync task with interruption and drops it. onPostExecute then checks isCancelled,
	 * so a late result does not redraw the list.
	 */
	private void stopCache ()
	{
		if (cacheTask != null)
		{
			cacheTask.cancel (true);
			cacheTask = null;
		}
	}


	private void showConfirmDialog (String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons use the same click listener, which tells them apart by the which argument.
		// Dismissing the dialog without a button goes to cancelListener.
		new AlertDialog.Builder (this).setMessage (message).setPositiveButton (android.R.string.ok, clickListener).setNegativeButton (android.R.string.cancel, clickListener).setOnCancelListener (cancelListener).create ().show ();
	}


	/**
	 * An empty or null text shows nothing. Otherwise the one cached Toast gets the new text and is
	 * shown again.
	 */
	private void showToast (String toastText)
	{
		if (toastText != null && toastText.length () > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText (toastText);
				toast.show ();
			}
		}
	}


	/**
	 * Without a bound cache service, or with an empty name, the answer is false, so the sync task
	 * treats such entries as missing on disk.
	 */
	private boolean isCacheFileOnDisk (String filePath)
	{
		boolean retVal = false;

		if (cacheService != null)
		{
			if ((filePath != null) && (filePath.length () > 0))
			{
				File cacheFile = new File (cacheService.getCacheFilePath (filePath));
				retVal = cacheFile.exists ();
			}
		}

		return retVal;
	}


	@Override
	public String[] getParentClassNamesArray ()
	{
		return getResources ().getStringArray (R.array.activity_000_classes);
	}


	@Override
	protected boolean isDetailActivity ()
	{
		return false;
	}


	@Override
	protected boolean isParentReachable ()
	{
		return parentChecker.isReachable (this, "material");
	}


	@Override
	protected boolean getHandleCustomWindowColor ()
	{
		return false;
	}


	@Override
	public void onBackPressed ()
	{
		super.onBackPressed ();
	}


	/**
	 * A color of -1 leaves the player bar background unchanged. The title text color always goes
	 * to applyThemeColors, where -1 selects the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady (int toolbarColor, int titleTextColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout layout = (LinearLayout) findViewById (R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor (this.toolbarColor);
			}
		}

		applyThemeColors (titleTextColor);
	}


	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		// Sets up the bar, the list and the saved state, then obtains the playlist: it asks the
		// manager to load it, builds it directly from resources, or waits for a load or expansion
		// already in progress.
		super.onCreate (savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance (this);

		setToolbarTitle (R.string.Audio586954_activity_title);

		// inflate the music player from its stub
		ViewStub stub = ((ViewStub) findViewById (R.id.music_controls));
		if (stub != null)
		{
			// The stub is replaced by the music controls layout. With NO_ID as the inflated id,
			// the inflated root keeps the id from its own layout.
			stub.setLayoutResource (R.layout.music_controls);
			stub.setInflatedId (View.NO_ID);
			if (stub.inflate () == null)
			{
				stub.setVisibility (View.GONE);
			}
		}

		//
		//  Hook up control buttons
		//
		{
			if (playButton == null)
			{
				playButton = (ImageButton) findViewById (R.id.play);
			}

			if (playButton != null)
			{
				playButton.setOnClickListener (this);
			}

			if (pauseButton == null)
			{
				pauseButton = (ImageButton) findViewById (R.id.pause);
			}

			if (pauseButton != null)
			{
				pauseButton.setOnClickListener (this);
			}

			ImageButton button = (ImageButton) findViewById (R.id.prev);
			if (button != null)
			{
				button.setOnClickListener (this);
			}

			button = (ImageButton) findViewById (R.id.next);
			if (button != null)
			{
				button.setOnClickListener (this);
			}

			button = (ImageButton) findViewById (R.id.indicator_shuffle);
			if (button != null)
			{
				button.setOnClickListener (this);
			}

			button = (ImageButton) findViewById (R.id.indicator_repeat);
			if (button != null)
			{
				button.setOnClickListener (this);
			}
		}

		recyclerView = (RecyclerView) findViewById (R.id.recycler);
		recyclerView.setHasFixedSize (true);

		// The layout manager is kept in a field because savePlaybackState and refreshPlaylistView
		// read and set the scroll position through it.
		layoutManager = new LinearLayoutManager (this);
		recyclerView.setLayoutManager (layoutManager);

		if (defaultLabelId == -1)
		{
			defaultLabelId = AppLabels.getLabelId (this);
		}

		boolean trackInfoActive;
		if (savedInstanceState != null)
		{
			// Restore state after a background cycle or an orientation change
			trackInfoActive = savedInstanceState.getBoolean ("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString ("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable ("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				trackInfoActive = true;
			}

			trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString ("StatusText");
			// The title is restored right away, so it survives until refreshPlayerUi runs in
			// onStart.
			if (statusText != null)
			{
				setTrackTitle (statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean ("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
		}
		else
		{
			trackInfoActive = false;
		}

		// Get extras from Intent
		final Intent intent = getIntent ();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);
			intent.getBooleanExtra ("fromNotification", /* defaultValue */ false);
		}

		autoPlayPending = false;

		// While the manager is busy, no second load is started; its broadcast will deliver the
		// list.
		if (! Audio586954_PlaylistManager.isLoadingOrExpanding (this))
		{
			playlistExpandable = Playlist.isExpandable (this, R.array.Audio586954_track_types, R.array.Audio586954_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// no age limit while track info is shown
				loadPlaylist ((! showingTrackInfo && ! trackInfoActive) ? 1000L * 60 * 60 * 24 /* 1 day */ : 0L);
			}
			else
			{
				// A list that cannot be expanded is built synchronously from the four resource
				// arrays, with the saved modes, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder (this);
				builder.name = "Audio586954/playlist_1025851_783800_586954";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources (
						this,
						R.array.Audio586954_track_files,
						R.array.Audio586954_track_titles,
						R.array.Audio586954_track_descriptions,
						R.array.Audio586954_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getSavedShuffleMode ();
				tracksBuilder.repeatMode = getSavedRepeatMode ();
				tracksBuilder.ownerClass = getClass ().getName ();

				playlist = tracksBuilder.build ();

				refreshPlaylistView ();
			}
		}
		else
		{
			// After recreation the restored flags are kept, and only a fresh start recomputes them
			// from the resources.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable (this, R.array.Audio586954_track_types, R.array.Audio586954_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio586954_PlaylistManager.isExpanding (this))
			{
				startRefreshAnimation ();
			}
		}

		setVolumeControlStream (AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById (R.id.contentAdLayout);
		AdManager.loadAd (this, adLayout);

		Display display = ((WindowManager) getSystemService (WINDOW_SERVICE)).getDefaultDisplay ();

		if (display != null)
		{
			displayRotation = display.getRotation ();
		}

		// The theme colors apply first. onToolbarSwatchReady may later replace them with the
		// toolbar swatch colors.
		applyThemeColors (-1);
	}


	@Override
	protected void onDestroy ()
	{
		// The running info task is cancelled, so its listener does not show dialogs on a destroyed
		// screen.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel (true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy ();
	}


	@Override
	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad ();
		LinearLayout adLayout = (LinearLayout) findViewById (R.id.contentAdLayout);
		AdManager.loadAd (this, adLayout);
	}


	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		//
		//  Set repeat and shuffle radio checked states
		//
		MenuItem menuItem = menu.findItem (R.id.shuffle_mode);

		if (menuItem != null)
		{
			SubMenu shuffleSubMenu = menuItem.getSubMenu ();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode currentShuffle = getSavedShuffleMode ();

				// Every mode other than SEQUENTIAL checks the "on" item.
				int shuffleMenuItem =
						currentShuffle == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on;

				MenuItem mi = shuffleSubMenu.findItem (shuffleMenuItem);

				if (mi != null)
				{
					mi.setChecked (true);
				}
			}
		}

		menuItem = menu.findItem (R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu ();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeat = getSavedRepeatMode ();

				// The Off item is the default, so an unexpected mode still checks one radio item.
				int repeatMenuItem = R.id.repeat_mode_off;

				switch (repeat)
				{
					case ONE_TRACK:
						repeatMenuItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuItem = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						break;
				}

				MenuItem mi = subMenu.findItem (repeatMenuItem);
				if (mi != null)
				{
					mi.setChecked (true);
				}
			}
		}

		return super.onPrepareOptionsMenu (menu);
	}


	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater ();
		inflater.inflate (R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem (R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					if (shareItem != null)
					{
						shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
						shareItem.setIcon (R.drawable.ic_share_black_24dp);
					}
			}
		}
		else
		{
			menu.removeItem (R.id.share);
		}

		// The refresh item exists only for expandable playlists. Keeping a reference lets
		// startRefreshAnimation expand its action view.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem (R.id.refresh);

			// Start refresh animation, if configuration changed during expansion
			if (startProgressWhenReady)
			{
				startRefreshAnimation ();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem (R.id.refresh);
		}

		return super.onCreateOptionsMenu (inflater, menu, false);
	}


	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean retVal = false;

		switch (item.getItemId ())
		{
			case R.id.goto_current_track:
				Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
				retVal = true;
				break;

			case R.id.repeat_mode_off:
				// The repeat options need a playlist. Without one, they fall through to the
				// superclass.
				if (playlist != null)
				{
					setRepeatMode (Playlist.RepeatMode.OFF, null);
					retVal = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
					retVal = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
					retVal = true;
				}
				break;

			// The shuffle options leave retVal false, so the superclass also receives them after
			// the mode changes.
			case R.id.shuffle_mode_off:
				setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.share:
				String text = "";
				// The share text comes from the service's current track when there is one, from
				// the playlist's current item otherwise, and from the app label when both give
				// nothing.
				if (audioService != null && audioService.hasTrack ())
				{
					final String serviceTitle = audioService.getNowPlayingText ();
					if (serviceTitle != null && serviceTitle.length () > 0 && ! serviceTitle.equals (getString (R.string.no_track)))
					{
						text = getString (R.string.listening_to, serviceTitle);
					}

					final AudioItem serviceTrack = audioService.getCurrentItem ();
					if (serviceTrack != null && serviceTrack.isWebLink ())
					{
						if (text.length () > 0)
						{
							text += " ";
						}

						text += serviceTrack.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex () != -1)
					{
						final AudioItem lastItem = playlist.getCurrentItem ();
						text = describeTrack (lastItem);
					}
				}

                if (text.length () == 0)
                {
                    String defaultTitle = AppLabels.getLabel (this, defaultLabelId);
                    text = getString (R.string.listening_to, defaultTitle);
                }

				Intent shareIntent = new Intent (Intent.ACTION_SEND);
				shareIntent.setType ("text/plain");
				shareIntent.putExtra (Intent.EXTRA_TEXT, text);
				startActivity (shareIntent);
				retVal = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					startService (new Intent (audioService.getStopAction (), null, this, audioService.getClass ()));
				}
				retVal = true;
				break;

			case R.id.refresh:
				// The list position is saved before expanding, so the rebuilt list scrolls back to
				// the same row.
				savePlaybackState ();
				expandPlaylist ();
				getAnalyticsEventName ();
				getActivityTitleForAnalytics ();
				retVal = true;
				break;
		}

		if (! retVal)
		{
			retVal = super.onOptionsItemSelected (item);
		}

		return retVal;
	}


	@Override
	protected void onPause ()
	{
		super.onPause ();
		// The list position and playlist state are written on every pause, so onCreate and
		// refreshPlaylistView can restore them.
		savePlaybackState ();
		configChanging = false;
	}


	@Override
	protected void onUserLeaveHint ()
	{
	}


	@Override
	protected void onRestart ()
	{
		super.onRestart ();

		// Only manager-backed playlists refresh on restart: an EXPANDED status triggers a fresh
		// expansion, and a SAVED status reloads the file with the one-day age limit.
		if (playlistExpandable)
		{
			AdManager.refresh ();
			PlaylistStatus status = Audio586954_PlaylistManager.getStatus (this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist ();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist (1000L * 60 * 60 * 24 /*1 day*/);
			}
		}
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Called during a configuration change, before the activity is recreated. onPause later
		// resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance ();
	}


	@Override
	protected void onResume ()
	{
		super.onResume ();
	}


	@Override
	public void onSaveInstanceState (Bundle savedInstanceState)
	{
		super.onSaveInstanceState (savedInstanceState);

		// The pending track is stored as a Parcelable so onCreate can restore it and reopen the
		// fetch.
		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable ("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString ("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is open. Otherwise the last stored
		// trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View mainScrollView = trackInfoView.findViewById (R.id.scrollview);
			if (mainScrollView != null)
			{
				trackInfoScrollY = mainScrollView.getScrollY ();
				savedInstanceState.putInt ("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString ("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString ("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString ("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString ("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString ("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean ("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean ("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean ("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString ("StatusText", statusText);
	}


	@Override
	protected void onStart ()
	{
		super.onStart ();

		// The player type preference is read on each start.
		playerType = PodcastPreferences.getPlayerType (this);

		if (! serviceBound && ! serviceBinding)
		{
			serviceBinding = true;
			// The START action binds with BIND_AUTO_CREATE, and serviceBinding blocks a duplicate
			// bind until onStop.
			final Intent service = new Intent ("com.pelveren.claudia.audio.action.START", null, this, AudioService.class);
			service.putExtra ("com.pelveren.claudia.extra.PLAYER_TYPE", 0);
			bindService (service, serviceConnection, BIND_AUTO_CREATE);
		}

		if (! cacheServiceBound)
		{
			bindService (new Intent (this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start, and onStop unregisters it and sets the field
		// back to null.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("com.pelveren.claudia.broadcast.STATE_CHANGED");
			filter.addAction ("com.pelveren.claudia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction ("com.pelveren.claudia.broadcast.POSITION_CHANGED");
			filter.addAction ("com.pelveren.claudia.broadcast.TRACK_CHANGED");
			filter.addAction ("com.pelveren.claudia.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver ();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver (audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("com.pelveren.claudia.SetRingtoneService.RINGTONE_SET");
			filter.addAction ("com.pelveren.claudia.SetRingtoneService.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver ();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver (setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("com.pelveren.claudia.Audio586954.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction ("com.pelveren.claudia.Audio586954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction ("com.pelveren.claudia.Audio586954.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction ("com.pelveren.claudia.Audio586954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction ("com.pelveren.claudia.Audio586954.PlaylistManager.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver ();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver (playlistManagerReceiver, filter);
			}
		}

		// Draws the bar right away. Until the service connects, it shows the stopped state.
		refreshPlayerUi ();
	}


	@Override
	protected void onStop ()
	{
		// Saves expandable playlists unless the manager is already saving or expanding, then
		// cancels syncing, releases both services and all receivers, and forgets the cached views.
		super.onStop ();

		if (playlistExpandable && ! Audio586954_PlaylistManager.isSavingOrExpanding (this))
		{
			savePlaylist ();
		}

		stopCache ();

		// A bind still waiting for its connection, or one whose service disconnected, is
		// released too.
		if (serviceBound || serviceBinding)
		{
			unbindService (serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// onStart binds the cache service on every start, so it is released even before it
		// connected.
		unbindService (cacheServiceConnection);
		cacheServiceBound = false;

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver (audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver (setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver (playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation ();
	}


	/**
	 * Managed dialog ids: 2 shows the info and 3 is the progress dialog shown while it loads.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = DIALOG_TRACK_INFO + 1;


	/**
	 * For DIALOG_TRACK_INFO, each of the five sections (artist, album, year, the
	 * trackInfoShoutcast text and description) shows its heading, divider and text only when its
	 * string is non-empty, and hides all three otherwise. For DIALOG_GETTING_TRACK_INFO, the fetch
	 * for trackInfoItem starts here.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog (id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById (R.id.title_text);
					if (titleText != null)
					{
						// A missing or empty title shows the "no title" text, so the title line is
						// never blank.
						titleText.setText (trackInfoTitle != null && trackInfoTitle.length () > 0 ? trackInfoTitle : getString (R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById (R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById (R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById (R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length () > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility (View.VISIBLE);
						}

						if (artistDivider != null)
						{
							artistDivider.setVisibility (View.VISIBLE);
						}

						if (artistText != null)
						{
							artistText.setText (trackInfoArtist);
							artistText.setVisibility (View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility (View.GONE);
						}

						if (artistDivider != null)
						{
							artistDivider.setVisibility (View.GONE);
						}

						if (artistText != null)
						{
							artistText.setVisibility (View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById (R.id.album_heading);
					View albumDivider = trackInfoView.findViewById (R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById (R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length () > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility (View.VISIBLE);
						}

						if (albumDivider != null)
						{
							albumDivider.setVisibility (View.VISIBLE);
						}

						if (albumText != null)
						{
							albumText.setText (trackInfoAlbum);
							albumText.setVisibility (View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility (View.GONE);
						}

						if (albumDivider != null)
						{
							albumDivider.setVisibility (View.GONE);
						}

						if (albumText != null)
						{
							albumText.setVisibility (View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById (R.id.year_heading);
					View yearDivider = trackInfoView.findViewById (R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById (R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length () > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility (View.VISIBLE);
						}

						if (yearDivider != null)
						{
							yearDivider.setVisibility (View.VISIBLE);
						}

						if (yearText != null)
						{
							yearText.setText (trackInfoYear);
							yearText.setVisibility (View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility (View.GONE);
						}

						if (yearDivider != null)
						{
							yearDivider.setVisibility (View.GONE);
						}

						if (yearText != null)
						{
							yearText.setVisibility (View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById (R.id.shoutcast_heading);
					View shoutcastDivider = trackInfoView.findViewById (R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility (View.VISIBLE);
						}

						if (shoutcastDivider != null)
						{
							shoutcastDivider.setVisibility (View.VISIBLE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setText (trackInfoShoutcast);
							shoutcastText.setVisibility (View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility (View.GONE);
						}

						if (shoutcastDivider != null)
						{
							shoutcastDivider.setVisibility (View.GONE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setVisibility (View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById (R.id.description_heading);
					View descriptionDivider = trackInfoView.findViewById (R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById (R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length () > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility (View.VISIBLE);
						}

						if (descriptionDivider != null)
						{
							descriptionDivider.setVisibility (View.VISIBLE);
						}

						if (descriptionText != null)
						{
							descriptionText.setText (trackInfoDescription);
							descriptionText.setVisibility (View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);

							if (scrollView != null)
							{
								// The scroll restore is posted, so it runs after the dialog lays
								// out its content. An immediate scrollTo would act on an
								// unmeasured view.
								scrollView.post (new Runnable ()
								{
									@Override
									public final void run ()
									{
										scrollView.scrollTo (0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility (View.GONE);
						}

						if (descriptionDivider != null)
						{
							descriptionDivider.setVisibility (View.GONE);
						}

						if (descriptionText != null)
						{
							descriptionText.setVisibility (View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem trackInfoTrack = trackInfoItem;
				if (trackInfoTrack != null)
				{
					// Live streams get status-page metadata instead of tags. A stream whose page
					// failed before, or whose URI is null, skips the fetch and shows empty
					// metadata.
					if (trackInfoTrack.trackType.isLiveStream ())
					{
						// lastBadHtml holds the URL of the last stream whose status page
						// could not be parsed. That stream is not fetched again and shows empty
						// metadata.
						if (hasNewTrackInfoHtml (trackInfoTrack.uri))
						{
							trackInfoItem = trackInfoTrack;

							RemoteInfoTask.RemoteTrackInfoListener htmlListener =
									new RemoteInfoTask.RemoteTrackInfoListener ()
									{
										@Override
										public void onTaskCompleted (AudioTrackInfo info)
										{
											// A null result and an error both store this URI in
											// lastBadHtml, so the next request for the same stream
											// is not fetched again.
											StreamMetadata metadata = info != null ? info.metadata : null;
											if (metadata == null)
											{
												// remember the stream whose status page could not be read
												lastBadHtml = trackInfoTrack.uri;
												metadata = StreamMetadata.empty ();
											}

											showTrackInfo (trackInfoTrack, metadata);
										}

										@Override
										public void onTaskError (String message)
										{
											onTaskCompleted (null);
										}
									};

							RemoteInfoTask task = new RemoteInfoTask (htmlListener);
							trackInfoTask = task;
							task.execute (trackInfoTrack.uri);
							return;
						}

						showTrackInfo (trackInfoTrack, StreamMetadata.empty ());
						return;
					}

					trackInfoItem = trackInfoTrack;

					// Tag results fill the fields directly and show the dialog. Errors go through
					// showTrackInfo with no metadata, which fills only the title and description.
					AudioTrackInfo.AudioTrackInfoListener tagListener =
							new AudioTrackInfo.AudioTrackInfoListener ()
							{
								@Override
								public void onTaskCompleted (AudioTrackInfo info)
								{
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog (DIALOG_GETTING_TRACK_INFO);

									// The track's own title is used when the tags carry none. The
									// description always comes from the playlist item.
									trackInfoTitle = (info.title != null && info.title.length () > 0) ? info.title : trackInfoTrack.title;
									trackInfoAlbum = info.album;
									trackInfoArtist = info.artist;
									trackInfoYear = info.year;
									trackInfoShoutcast = "";
									trackInfoDescription = trackInfoTrack.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog (DIALOG_TRACK_INFO);
								}

								@Override
								public void onTaskError (String message)
								{
									showTrackInfo (trackInfoTrack, null);
								}
							};

					if (trackInfoTrack.isAsset ())
					{
						AssetInfoTask assetTask = new AssetInfoTask (tagListener);
						trackInfoTask = assetTask;
						try
						{
							String fileName = trackInfoTrack.uri;
							String folder = playlist.folder;
							// The asset path joins the playlist folder and the file name: folder
							// "audio" with "a.mp3" gives "audio/a.mp3". A null or empty folder
							// uses the name alone.
							String assetPath = folder != null && ! "".equals (folder) ? folder + "/" + fileName : fileName;
							assetTask.execute (getAssets ().openFd (assetPath));
							return;
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the info dialog still appears,
							// filled from the playlist item alone. It is posted to the handler
							// rather than shown during onPrepareDialog.
							e.printStackTrace ();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post (new Runnable ()
								{
									@Override
									public final void run ()
									{
										removeDialog (DIALOG_GETTING_TRACK_INFO);
										fillTrackInfo (trackInfoTrack, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog (DIALOG_TRACK_INFO);
									}
								});
							}
							return;
						}
					}

					HttpInfoTask urlTask = new HttpInfoTask (tagListener);
					trackInfoTask = urlTask;
					urlTask.execute (trackInfoTrack.uri);
				}
				else
				{
					// Without a pending track there is nothing to fetch, and the progress dialog
					// is removed after onPrepareDialog returns.
					if (handler != null)
					{
						handler.post (new Runnable ()
						{
							@Override
							public final void run ()
							{
								removeDialog (DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
			}
			break;

			default:
				// skip
		}
	}


	/**
	 * Ends the wait for track info: no item is pending any more.
	 */
	void resetTrackInfoState ()
	{
		trackInfoItem = null;
	}


	/**
	 * New track info opens at its top.
	 */
	void updateTrackInfoFields ()
	{
		trackInfoScrollY = 0;
	}


	/**
	 * Cancels and drops the track info task, if one is kept.
	 */
	void cancelTrackInfoLoad ()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel (true);
			trackInfoTask = null;
		}
	}


	/**
	 * True only for a non-null URI that is not the last stream whose status page failed.
	 */
	private boolean hasNewTrackInfoHtml (String uri)
	{
		return uri != null && ! uri.equals (lastBadHtml);
	}


	/**
	 * Metadata is formatted only when it is non-null and is not the same object that
	 * StreamMetadata.empty() returns, a reference comparison. The song title goes two line breaks
	 * under the track title, followed by the status, listener counts and bitrate. Artist, album
	 * and year are always cleared here.
	 */
	private void fillTrackInfo (AudioItem track, StreamMetadata metadata)
	{
		String trackMetaInfo;

		if (metadata != null && metadata != StreamMetadata.empty ())
		{
			String NEWLINE = System.getProperty ("line.separator");

			trackInfoTitle = metadata.getSongTitle ().length () > 0
					? track.title + NEWLINE + NEWLINE + metadata.getSongTitle ()
					: track.title;

			// A non-zero status reads as online, and zero reads as offline.
			trackMetaInfo = getString (metadata.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ NEWLINE
					+ getString (R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ NEWLINE
					+ getString (R.string.metadata_peak_listeners, metadata.peakListeners)
					+ NEWLINE
					+ getString (R.string.metadata_max_listeners, metadata.maxListeners)
					+ NEWLINE
					+ getString (R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = track.title;
			trackMetaInfo = "";
		}

		trackInfoShoutcast = trackMetaInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}


	/**
	 * Clears the pending fetch at once, then posts the dialog switch to the handler. The handler
	 * was created with the activity on its thread, so listener callbacks always end on that thread
	 * whatever thread they ran on.
	 */
	void showTrackInfo (final AudioItem track, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post (new Runnable ()
			{
				@Override
				public final void run ()
				{
					removeDialog (DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo (track, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog (DIALOG_TRACK_INFO);

					hasNewTrackInfoHtml (track.uri);
				}
			});
		}
	}


	@Override
	protected Dialog onCreateDialog (int id)
	{
		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog (this);
				dialog.setMessage (getString (R.string.getting_track_info));
				dialog.setIndeterminate (true);
				dialog.setOnCancelListener (new DialogInterface.OnCancelListener ()
				{
					@Override
					public final void onCancel (DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels a running fetch, so its listener
						// never opens the info dialog afterwards.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel (true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog (DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return dialog;

			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from (this);
				// The inflated view is kept in a field, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = factory.inflate (R.layout.audio_track_info, null);

				return new AlertDialog.Builder (this)
						.setView (trackInfoView)
						.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener ()
						{
							@Override
							public final void onClick (DialogInterface dialog, int whichButton)
							{
								// Both OK and Back clear the flag, so the next onPrepareDialog and
								// onSaveInstanceState treat the dialog as closed.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener (new DialogInterface.OnCancelListener ()
						{
							@Override
							public final void onCancel (DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create ();
			default:
				return super.onCreateDialog (id);
		}
	}


	@Override
	public void onClick (View v)
	{
		if (v == null)
		{
			return;
		}

		switch (v.getId ())
		{
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist (playlist);
					audioService.playerType = 0;

	    			Intent startIntent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
	    			// Play resumes at the playlist's current index, or at 0 when there is no
	    			// playlist, after the service is given this playlist.
	    			startIntent.putExtra ("com.pelveren.claudia.extra.TRACK_INDEX", (playlist == null) ? 0 : playlist.getCurrentIndex ());
	    			startIntent.putExtra ("com.pelveren.claudia.extra.PLAYER_TYPE", 0);
	    			startService (startIntent);
	    			getAnalyticsEventName ();
	    			getActivityTitleForAnalytics ();
				}
				break;

			case R.id.pause:
				if (audioService != null)
				{
					Intent pauseIntent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
					startService (pauseIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
					startService (stopIntent);
				}
				break;

			case R.id.prev:
				// When the service plays this playlist, it skips itself. Otherwise only the local
				// cursor moves and the list redraws, and nothing starts playing.
				if (isPlayingThisPlaylist ())
				{
					startService (new Intent (audioService.getPrevAction (), null, this, audioService.getClass ()));
					break;
				}

				if (playlist != null)
				{
					playlist.previous ();

					RecyclerView.Adapter adapter = recyclerView.getAdapter ();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged ();
					}
				}
				else
				{
					Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist ())
				{
					startService (new Intent (audioService.getNextAction (), null, this, audioService.getClass ()));
					break;
				}

				if (playlist != null)
				{
					playlist.next (Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter ();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged ();
					}
				}
				else
				{
					Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
				}
				break;

			case R.id.indicator_shuffle:
				// The saved preference decides the toggle, so the button, the options menu and the
				// icon all read one value.
				if (getSavedShuffleMode () == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				Playlist.RepeatMode repeat = getSavedRepeatMode ();
				// Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
				// mode.
				switch (repeat)
				{
					case OFF:
						setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
		}
	}


	@Override
	protected void onRestoreInstanceState (Bundle inState)
	{
		super.onRestoreInstanceState (inState);
	}


	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			// returning from the write settings screen
			case 50:
				// Request code 50 is the write-settings screen opened by
				// requestWriteSettingsPermission. With the grant, the pending ringtone continues
				// through setRingtoneWithPermission, which may then ask for storage permission.
				// Without it, the pending values are cleared.
				if (canWriteSettings ())
				{
					if (pendingRequestCode != -1 && pendingItemIndex != -1)
					{
						setRingtoneWithPermission (pendingRequestCode, pendingItemIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult (requestCode, resultCode, intent);
	}


	/**
	 * Records the pending ringtone and asks for confirmation before opening the system
	 * write-settings screen for this package. Declining or cancelling clears the pending values.
	 */
	private void requestWriteSettingsPermission (int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog (
				getString (R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener ()
				{
					@Override
					public final void onClick (DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData (Uri.parse ("package:com.pelveren.claudia"));

								startActivityForResult (intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener ()
				{
					@Override
					public final void onCancel (DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}


	@Override
	public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 are the ringtone types passed by setRingtoneWithPermission. A denied
		// permission, or an empty result after an interrupted request, does nothing for them.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService (pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService (pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService (pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult (requestCode, permissions, grantResults);

		}

		// The pending values are cleared after every result, including denials and codes handled
		// by the superclass.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}


}
