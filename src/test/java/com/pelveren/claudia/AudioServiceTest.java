/*
 * Drives AudioService through start-command intents and checks three things: what it broadcasts,
 * which data sources reach the shadow media player, and what its playback getters report. setUp
 * registers a local broadcast recorder and a media-info provider that logs every source, then
 * creates the service. Each test sets a playlist and sends commands through send, which runs
 * onStartCommand and then drains the main looper, so prepare and completion callbacks have landed
 * before the assertions. When a test needs a playlist the service doesn't hold, runManager hands
 * the service's load request to a real playlist manager by hand. tearDown resets the process-wide
 * state: both managers' current playlists and the broadcast registration.
 */
package com.pelveren.claudia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService driven by intents as the screens send them. The shadow MediaPlayer stands in for
 * the decoder: every data source is a 1 s track unless a test registers otherwise. The URL is
 * never fetched.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Used both as a track uri and as the key given to ShadowMediaPlayer.addException, so the same
     * string must appear in both places for a source to match.
     */
    private static final String URL = "http://localhost/track.mp3";
    /**
     * Prefix shared by every extra the service reads or writes; the test appends names such as
     * STATE, TRACK_INDEX or PLAYLIST_ID.
     */
    private static final String X = "com.pelveren.claudia.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Broadcasts seen, as "ACTION:extra". */
    private final List<String> events = new ArrayList<>();
    /** Data sources handed to the player. */
    private final List<DataSource> sources = new ArrayList<>();
    /**
     * Kept so that send delivers every command to the same created instance and tearDown can
     * destroy it.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Reduces each broadcast to one comparable string. substring(31) strips
     * "com.pelveren.claudia.broadcast.", which is 31 characters. A state broadcast with Playing
     * therefore becomes "STATE_CHANGED:Playing". A broadcast carrying none of the four extras
     * records "null", as TRACK_CHANGED does.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extra = null;
            // If an intent carried several of these keys, the last one in this array would win,
            // because extra is overwritten on every hit.
            for (String key : new String[] {"STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                if (intent.hasExtra(X + key)) {
                    extra = String.valueOf(intent.getExtras().get(X + key));
                }
            }
            events.add(intent.getAction().substring(31) + ":" + extra);
        }
    };

    @Before
    public void setUp() {
        // Asset file descriptors are named by their offset in the app package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Logs every source in the order the player receives it. Each source is reported as a 1000
        // ms track with no preparation delay, so prepare completes as soon as the looper is idled.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sources.add(ds);
            return new MediaInfo(1000, 0);
        });
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.pelveren.claudia.broadcast." + a);
        }
        // Broadcasts that carry the default category only match a filter that also lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // create runs only onCreate; each command's onStartCommand comes later, through send.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /**
     * Ends the service and the receiver: the instance the managers report to and the broadcast
     * manager are process-wide.
     */
    @After
    public void tearDown() {
        controller.destroy();
        Audio586951_PlaylistManager.setCurrentPlaylist(null);
        Audio586954_PlaylistManager.setCurrentPlaylist(null);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /** A playlist of the screen's assets folder, tracks titled T0, T1... */
    private static Playlist playlist(String id, String... uris) {
        String[] titles = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "T" + i;
        }
        String[] types = new String[uris.length];
        Arrays.fill(types, "audio");
        // With the folder name Audio586951/playlist, a relative uri such as chime.ogg resolves
        // under the Audio586951 asset folder, as the first test checks. The titles array also
        // serves as the descriptions.
        return new Playlist.PlaylistExpander(id, "Audio586951/playlist")
                .setTracks(uris, titles, titles, types).expand();
    }

    private Intent intent(String action, int track) {
        Intent intent = new Intent("com.pelveren.claudia.audio.action." + action, null, app, AudioService.class);
        // A negative track leaves TRACK_INDEX out, for commands such as NEXT, PAUSE or STOP that
        // name no track.
        if (track >= 0) {
            intent.putExtra(X + "TRACK_INDEX", track);
        }
        return intent;
    }

    private void send(Intent intent) {
        // Every command uses flags 0 and start id 1. The idle that follows lets the service's
        // posted callbacks run before the caller asserts.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private static void idle() {
        // Runs only tasks that are already due and doesn't advance the clock, so a playing 1 s
        // track never completes here; the end-of-track tests use idleFor for that.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsBundledAssetUnderPlaylistFolder() throws IOException {
        service.setPlaylist(playlist("p", "chime.ogg"));
        send(intent("PLAY", 0));

        assertEquals(Arrays.asList("TRACK_CHANGED:null", "NOW_PLAYING_TEXT_CHANGED:T0",
                "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), events);
        // The transform in setUp names a descriptor by its start offset, so the expected source is
        // built from the same offset read back from the asset.
        long offset = app.getAssets().openFd("Audio586951/chime.ogg").getStartOffset();
        assertEquals(Arrays.asList(DataSource.toDataSource("asset@" + offset)), sources);
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals("T0", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playerState);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void playsUrlAndFileThenMovesWithNextAndPrevious() {
        service.setPlaylist(playlist("p", URL, "/data/track.ogg"));
        send(intent("PLAY", 0));
        // Only the URL track counts as streaming; the file track at index 1 does not.
        assertTrue(service.isStreaming());

        send(intent("NEXT", -1));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("/data/track.ogg", service.getCurrentItem().uri);
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals(Arrays.asList(DataSource.toDataSource(URL), DataSource.toDataSource("/data/track.ogg")), sources);

        // At the end of the list without repeat, next does nothing.
        send(intent("NEXT", -1));
        // NEXT on the last track prepares nothing new, so the source count stays at two.
        assertEquals(2, sources.size());

        send(intent("PREVIOUS", -1));
        assertEquals(URL, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseResumeStopAndSeek() {
        service.setPlaylist(playlist("p", URL));
        send(intent("PLAY", 0));
        events.clear();

        // The seek is called on the service directly; only the resulting POSITION_CHANGED
        // broadcast reaches the event list.
        service.seekTo(400);
        idle();
        assertEquals(400, service.getCurrentPosition());

        send(intent("PAUSE", -1));
        assertTrue(service.isPaused());
        // Play on the paused track resumes it without preparing it again.
        send(intent("PLAY", 0));
        assertTrue(service.isPlaying());
        // Resuming reuses the prepared source, so only the one data source from the first PLAY has
        // been recorded.
        assertEquals(1, sources.size());

        send(intent("STOP", -1));
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        // After STOP the position reads -1, and the now-playing text is broadcast as empty, which
        // records as "NOW_PLAYING_TEXT_CHANGED:".
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(Arrays.asList("POSITION_CHANGED:400", "STATE_CHANGED:Paused", "STATE_CHANGED:Playing",
                "STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:"), events);
    }

    /** The screens' "download and play": the service doesn't hold the playlist the intent names. */
    private Intent playUnheld(Playlist playlist, String filename) {
        // Asks for track 1 of the named playlist, not of the one the service holds.
        Intent play = intent("PLAY", 1);
        play.putExtra(X + "PLAYLIST_ID", playlist.id);
        play.putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio586951_PlaylistManager.getActionPrefix());
        // The service fires this pending intent to start the manager's load. Robolectric records
        // that start, and runManager picks it up.
        play.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio586951_PlaylistManager.createLoadIntent(app, filename), PendingIntent.FLAG_IMMUTABLE));
        return play;
    }

    /** Hands the intent the service started to the real manager. */
    private void runManager() {
        // Takes the next recorded service start. The class check proves the pending intent
        // targeted the manager.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Audio586951_PlaylistManager.class.getName(), load.getComponent().getClassName());
        // Calling onHandleIntent on a fresh manager runs the job synchronously on the test thread.
        // The idle then delivers the manager's broadcasts and lets the service react to them.
        Robolectric.buildService(Audio586951_PlaylistManager.class).create().get().onHandleIntent(load);
        idle();
    }

    @Test
    public void playForUnheldPlaylistLoadsItThroughManager() throws IOException {
        Playlist saved = playlist("saved", "chime.ogg", URL);
        new Playlist.PlaylistLoader(saved).write(app, "saved.json");
        service.setPlaylist(playlist("other", URL));

        send(playUnheld(saved, "saved.json"));
        // While waiting for the load, the service doesn't start the playlist it already holds.
        assertFalse(service.isPlaying());
        runManager();

        assertEquals("saved", service.getPlaylist().id);
        // Once the load finishes, the service adopts the saved playlist and plays the index from
        // the waiting PLAY, here the URL at 1.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(URL, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    /** An expand that ends while a PLAY waits for its playlist hands over the expanded list. */
    @Test
    public void waitingRequestTakesTheExpandedPlaylist() {
        String[] kinds = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        int[][] arrays = {{R.array.Audio586951_track_files, R.array.Audio586951_track_titles, R.array.Audio586951_track_descriptions, R.array.Audio586951_track_types},
                {R.array.Audio586954_track_files, R.array.Audio586954_track_titles, R.array.Audio586954_track_descriptions, R.array.Audio586954_track_types}};
        // Runs the same scenario once per manager. The other manager gets the same seed as well,
        // so whichever one the service listens to holds it.
        for (int m = 0; m < 2; m++) {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            builder.name = (m == 0 ? "Audio586951" : "Audio586954") + "/playlist";
            Playlist seed = builder.build();
            Audio586951_PlaylistManager.setCurrentPlaylist(seed);
            Audio586954_PlaylistManager.setCurrentPlaylist(seed);
            send(playUnheld(seed, "seed.json"));
            // Discards the load start the service requested; the EXPAND below replaces it.
            shadowOf(app).getNextStartedService();
            Intent expand = new Intent((m == 0 ? Audio586951_PlaylistManager.getActionPrefix() : Audio586954_PlaylistManager.getActionPrefix()) + "action.EXPAND");
            for (int i = 0; i < kinds.length; i++) {
                expand.putExtra("com.pelveren.claudia.PlaylistManager.extra." + kinds[i] + "_RES_ID", arrays[m][i]);
            }
            if (m == 0) {
                Robolectric.buildService(Audio586951_PlaylistManager.class).create().get().onHandleIntent(expand);
            } else {
                Robolectric.buildService(Audio586954_PlaylistManager.class).create().get().onHandleIntent(expand);
            }
            idle();
            Playlist expanded = m == 0 ? Audio586951_PlaylistManager.getCurrentPlaylist() : Audio586954_PlaylistManager.getCurrentPlaylist();
            // assertSame requires the very object the manager holds, not an equal copy.
            assertSame(expanded, service.getPlaylist());
            assertEquals(expanded.getItem(1), service.getCurrentItem());
        }
    }

    @Test
    public void managerFailureDropsTheWaitingRequest() {
        Playlist wanted = playlist("wanted", URL, URL);
        // An empty file name makes the manager report ERROR_LOADING.
        send(playUnheld(wanted, ""));
        runManager();
        assertEquals(Arrays.asList("ERROR:The playlist is not available"), events);

        // A later load of the same playlist doesn't revive the dropped request.
        AudioService.onPlaylistLoaded(wanted);
        idle();
        assertNull(service.getPlaylist());
        assertTrue(service.isStopped());
    }

    @Test
    public void taskRemovalStopsUnlessPlayingInBackground() {
        service.setPlaylist(playlist("p", URL));
        service.setPlayInBackground(true);
        send(intent("PLAY", 0));
        // A null intent is enough here; the outcome depends only on the play-in-background
        // setting.
        service.onTaskRemoved(null);
        assertTrue(service.isPlaying());

        service.setPlayInBackground(false);
        service.onTaskRemoved(null);
        assertTrue(service.isStopped());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist playlist = playlist("p", "/a.ogg", "/b.ogg");
            playlist.repeatMode = mode;
            service.setPlaylist(playlist);
            send(intent("PLAY", 1));
            events.clear();

            // Advances the clock past the end of the 1 s track at index 1, the last one. OFF
            // stops, ONE_TRACK replays /b.ogg, and ALL_TRACKS wraps round to /a.ogg.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

            switch (mode) {
                case OFF:
                    assertTrue(service.isStopped());
                    assertEquals("STATE_CHANGED:Stopped", events.get(0));
                    break;
                case ONE_TRACK:
                    assertEquals("/b.ogg", service.getCurrentItem().uri);
                    assertEquals("STATE_CHANGED:Playing", events.get(events.size() - 1));
                    break;
                case ALL_TRACKS:
                    assertEquals("/a.ogg", service.getCurrentItem().uri);
                    assertTrue(service.isPlaying());
                    break;
            }
            // Each mode's pass ends with a stop, so the next pass starts from a stopped service.
            send(intent("STOP", -1));
        }
    }

    @Test
    public void unplayableTracksReportErrorAndStop() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("unreadable"));
        MediaInfo failing = new MediaInfo(1000, 0);
        // Schedules a decoder error 500 ms into /bad.ogg, so that track prepares and plays, then
        // fails.
        failing.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/bad.ogg"), failing);
        // A source the decoder refuses, an asset that isn't there, a decoder error while playing.
        service.setPlaylist(playlist("p", URL, "missing.ogg", "/bad.ogg"));

        // The first two tracks fail during PLAY itself: the refused URL and the missing asset.
        for (int i = 0; i < 2; i++) {
            events.clear();
            send(intent("PLAY", i));
            assertTrue(service.isStopped());
            assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:Unable to play T" + i), events);
        }

        send(intent("PLAY", 2));
        assertTrue(service.isPlaying());
        events.clear();
        // Advancing 500 ms reaches the scheduled error, and the service reports it the same way as
        // a failure during PLAY.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:Unable to play T2"), events);
    }
}
