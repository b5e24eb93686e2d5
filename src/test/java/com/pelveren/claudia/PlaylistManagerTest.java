/*
 * Runs the two playlist managers' LOAD, SAVE, EXPAND and CANCEL requests by calling onHandleIntent
 * directly. It checks the local broadcasts the managers send, the status each stores in its shared
 * preferences, the file written to app storage, and the current playlist each holds statically.
 * run clears the recorder, handles one intent and drains the main looper, then reduces each
 * broadcast to its last action segment plus any STATUS extra. Playlists come either from the
 * Audio586954 resource arrays or from a bare builder seed that EXPAND fills in. tearDown clears
 * the static playlists and the receiver, because both outlive a test.
 */
package com.pelveren.claudia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The load, save, expand and cancel jobs of both playlist managers, delivered as the screens send
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Action prefixes of the two managers: requests are prefix plus "action." plus a name, and
     * broadcasts are prefix plus "broadcast." plus a name.
     */
    private static final String P1 = "com.pelveren.claudia.Audio586951.PlaylistManager.";
    private static final String P4 = "com.pelveren.claudia.Audio586954.PlaylistManager.";
    /**
     * Extra keys carry no manager name, so both managers share them.
     */
    private static final String X = "com.pelveren.claudia.PlaylistManager.extra.";
    /**
     * Stored in the app's files directory, which the tests read through getFileStreamPath.
     */
    private static final String FILE = "Audio586951_playlist.json";

    private Application app;
    /**
     * Whole intents are kept so that tests can read extras such as PLAYLIST_ID.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Both managers' broadcasts go into one filter, so either manager's replies are recorded.
        for (String prefix : new String[] {P1, P4}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                    "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /** The receiver and the managers' current playlists are process-wide: none outlives the test. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        Audio586951_PlaylistManager.setCurrentPlaylist(null);
        Audio586954_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Each call builds a new instance. The current playlist is static, so a playlist set
     * beforehand is visible to it.
     */
    private Audio586951_PlaylistManager manager() {
        return Robolectric.buildService(Audio586951_PlaylistManager.class).create().get();
    }

    /** Runs one request on the manager and returns the broadcasts it sent. */
    private List<String> run(Audio586951_PlaylistManager manager, Intent intent) {
        received.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<String>();
        for (Intent i : received) {
            // For example, P1 + "broadcast.ERROR" with STATUS ERROR_LOADING becomes "ERROR
            // ERROR_LOADING", while a PLAYLIST_SAVED broadcast without STATUS stays
            // "PLAYLIST_SAVED".
            names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1)
                    + (i.hasExtra(X + "STATUS") ? " " + i.getStringExtra(X + "STATUS") : ""));
        }
        return names;
    }

    private static Intent request(String prefix, String action, String filename) {
        // The file name may be null or empty; several tests rely on that to provoke errors.
        return new Intent(prefix + "action." + action).putExtra(X + "FILENAME", filename);
    }

    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // Naming the playlist under Audio586954 gives it the folder "Audio586954", which the round
        // trip checks. The shuffle and repeat modes are set here so that they can be checked after
        // loading.
        builder.name = "Audio586954/playlist_1025851_783800_586954";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        return builder.fromResources(app, R.array.Audio586954_track_files, R.array.Audio586954_track_titles,
                R.array.Audio586954_track_descriptions, R.array.Audio586954_track_types).build();
    }

    /** The EXPAND request the screens send: four array ids, a file name, save after. */
    private static Intent expandIntent(String prefix, String filename, int... arrays) {
        // SAVE_AFTER_EXPANDING makes the manager save after expanding, which is why expand tests
        // expect two broadcasts.
        Intent intent = request(prefix, "EXPAND", filename).putExtra(X + "SAVE_AFTER_EXPANDING", true);
        String[] kinds = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        for (int i = 0; i < kinds.length; i++) {
            intent.putExtra(X + kinds[i] + "_RES_ID", arrays[i]);
        }
        return intent;
    }

    private static Intent expand951() {
        return expandIntent(P1, FILE, R.array.Audio586951_track_files, R.array.Audio586951_track_titles,
                R.array.Audio586951_track_descriptions, R.array.Audio586951_track_types);
    }

    @Test
    public void savedPlaylistLoadsBackEqual() {
        Playlist saved = screenPlaylist();
        // The index is set before shuffling, so the round trip must keep both the current track
        // and the shuffled order.
        saved.setCurrentIndex(2);
        saved.shuffle();
        saved.getItem(1).artist = "Someone";
        Audio586951_PlaylistManager manager = manager();
        Audio586951_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(List.of("PLAYLIST_SAVED"), run(manager, request(P1, "SAVE", FILE)));
        assertEquals(PlaylistStatus.SAVED, Audio586951_PlaylistManager.readStatus(app));

        // Clearing the static playlist proves the loaded playlist came from the file.
        Audio586951_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), run(manager, Audio586951_PlaylistManager.createLoadIntent(app, FILE)));
        assertEquals(saved.id, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        Playlist loaded = Audio586951_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(saved));
        assertTrue(loaded.hasSameOrder(saved));
        assertEquals(saved.name, loaded.name);
        assertEquals("Audio586954", loaded.folder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Someone", loaded.getItem(1).artist);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, loaded.getItem(3).trackType);
        // Loading moves the stored status from SAVED to FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio586951_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadHonoursMaxAgeAndReportsWhyNot() throws Exception {
        Audio586951_PlaylistManager manager = manager();
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(manager, request(P1, "LOAD", FILE)));
        // An empty name reports an ERROR broadcast, whereas a name with no file behind it reports
        // PLAYLIST_NOT_LOADED.
        assertEquals(List.of("ERROR ERROR_LOADING"), run(manager, request(P1, "LOAD", "")));

        Audio586951_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        run(manager, request(P1, "SAVE", FILE));
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates the saved timestamp by 25 hours without touching the rest of the file.
        json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // No max age extra: one day, so a file of 25 hours is stale; zero takes any age.
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(manager, request(P1, "LOAD", FILE)));
        assertEquals(List.of("PLAYLIST_LOADED"), run(manager, request(P1, "LOAD", FILE)
                .putExtra(X + "MAX_AGE_MILLISECS", 0L)));
        assertEquals(List.of("PLAYLIST_LOADED"), run(manager, request(P1, "LOAD", FILE)
                .putExtra(X + "MAX_AGE_MILLISECS", 26L * 60 * 60 * 1000)));

        // This JSON parses, but items is a number, so loading fails and reports ERROR_LOADING on
        // PLAYLIST_NOT_LOADED.
        Files.write(file.toPath(), "{\"timestamp\": 1, \"items\": 5}".getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(manager, Audio586951_PlaylistManager.createLoadIntent(app, FILE)));
    }

    @Test
    public void saveWithoutPlaylistOrNameFails() {
        Audio586951_PlaylistManager manager = manager();
        Audio586951_PlaylistManager.setCurrentPlaylist(null);
        // No playlist to save, then no file name: both report ERROR_SAVING and write no file.
        assertEquals(List.of("ERROR ERROR_SAVING"), run(manager, request(P1, "SAVE", FILE)));
        Audio586951_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        assertEquals(List.of("ERROR ERROR_SAVING"), run(manager, request(P1, "SAVE", null)));
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void expandReplacesPlaylistEntriesAndSaves() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio586951/playlist_1025851_783800_586951";
        Playlist seed = builder.build();
        // Neither field comes from the resource arrays; the checks after the expand show they
        // carry over into the expanded playlist.
        seed.defaultRendererName = "renderer";
        seed.schemeAndDomain = "https://example.com";
        Audio586951_PlaylistManager.setCurrentPlaylist(seed);
        final List<String> steps = new ArrayList<String>();
        // Records the combined status flags each time the manager writes its preferences, so the
        // whole EXPANDING, EXPANDED, SAVING, SAVED sequence can be compared.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) ->
                steps.add(Audio586951_PlaylistManager.readStatus(app)
                        + (Audio586951_PlaylistManager.isExpanding(app) ? " expanding" : "")
                        + (Audio586951_PlaylistManager.isLoadingOrExpanding(app) ? " busy" : "")
                        + (Audio586951_PlaylistManager.isSavingOrExpanding(app) ? " writing" : ""));
        app.getSharedPreferences("com.pelveren.claudia.Audio586951.PlaylistManager", 0)
                .registerOnSharedPreferenceChangeListener(listener);

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(manager(), expand951()));
        assertEquals(List.of("EXPANDING expanding busy writing", "EXPANDED", "SAVING writing", "SAVED"), steps);
        Playlist expanded = Audio586951_PlaylistManager.getCurrentPlaylist();
        assertEquals(seed.id, expanded.id);
        assertEquals("Audio586951", expanded.folder);
        // The expanded entries come from the Audio586951 arrays, while the playlist keeps the
        // seed's id.
        assertEquals(5, expanded.size());
        assertEquals("Low Tone", expanded.getItem(1).title);
        assertEquals("high_tone.ogg", expanded.getItemUri(2));
        assertEquals("Two bundled tones from a playlist file.", expanded.getItem(2).description);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, expanded.getItem(4).trackType);
        assertEquals("renderer", expanded.defaultRendererName);
        assertEquals("https://example.com", expanded.schemeAndDomain);
        assertTrue(app.getFileStreamPath("Audio586951_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio586951_PlaylistManager.readStatus(app));

        Audio586951_PlaylistManager.setCurrentPlaylist(null);
        // Without a current playlist there is nothing to expand into, so only ERROR_EXPANDING is
        // reported.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(manager(), expand951()));
    }

    @Test
    public void cancelStopsLaterLoadAndExpand() {
        Audio586951_PlaylistManager manager = manager();
        Audio586951_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        run(manager, request(P1, "SAVE", FILE));
        // CANCEL goes through onStartCommand rather than onHandleIntent. Both the load and the
        // expand that follow see it.
        manager.onStartCommand(new Intent(P1 + "action.CANCEL"), 0, 1);
        assertEquals(List.of("ERROR CANCELLED_LOADING"), run(manager, Audio586951_PlaylistManager.createLoadIntent(app, FILE)));
        // The manager goes on to report the missing result as ERROR_EXPANDING as well.
        List<String> expand = run(manager, expand951());
        assertEquals("ERROR CANCELLED_EXPANDING", expand.get(0));
        assertFalse(expand.contains("PLAYLIST_EXPANDED"));
        // After cancelling, the loading-or-expanding flag is left clear.
        assertFalse(Audio586951_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void secondManagerExpandsSavesAndLoads() {
        Audio586954_PlaylistManager manager = Robolectric.buildService(Audio586954_PlaylistManager.class).create().get();
        Playlist seed = screenPlaylist();
        seed.author = "Claudia";
        seed.defaultRendererId = "id-7";
        Audio586954_PlaylistManager.setCurrentPlaylist(seed);
        received.clear();
        manager.onHandleIntent(expandIntent(P4, "Audio586954_playlist.json", R.array.Audio586954_track_files,
                R.array.Audio586954_track_titles, R.array.Audio586954_track_descriptions, R.array.Audio586954_track_types));
        // The expand (with its save) and the load run back to back before a single idle, so the
        // three broadcasts arrive as expanded, saved, loaded.
        manager.onHandleIntent(Audio586954_PlaylistManager.createLoadIntent(app, "Audio586954_playlist.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, received.size());
        assertEquals(P4 + "broadcast.PLAYLIST_LOADED", received.get(2).getAction());
        Playlist loaded = Audio586954_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is the same playlist as the seed, and the author survives expand,
        // save and load. defaultRendererId comes back null.
        assertTrue(loaded.isSamePlaylist(seed));
        assertEquals("Ping", loaded.getItem(1).title);
        assertEquals("Claudia", loaded.author);
        assertNull(loaded.defaultRendererId);
        // getStatus and readStatus both report the stored status; after the load it is FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio586954_PlaylistManager.getStatus(app));
    }
}
