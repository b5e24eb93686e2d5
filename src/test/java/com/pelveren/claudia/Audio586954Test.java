package com.pelveren.claudia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio586954 screen's jobs, used as a user uses them on the launched screen, with the real
 * services behind it (ScreenHost). Its list is expandable: the two tracks of a bundled .m3u, a
 * bundled track, a web file and a live stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class Audio586954Test extends ScreenUser<Audio586954> {

    public Audio586954Test() {
        super(Audio586954.class);
    }

    /** Closes the screen, lets its last save finish, stores saved as its saved list, opens it again. */
    private void reopen(File file, JSONObject saved) throws IOException {
        close();
        host.settle();
        Files.write(file.toPath(), saved.toString().getBytes("UTF-8"));
        open();
    }

    private static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void listShowsTheExpandedPlaylist() {
        String[] titles = {"Sweep", "Ping", "Beeps", "Morning Birds", "Live News"};
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
        assertEquals("Two bundled signals from a playlist file.", text(row(1), R.id.row_description));
        assertEquals("Audio 2", screen.getSupportActionBar().getTitle());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void savedListIsLoadedWithinADayElseExpandedAgainAndRefreshedFromTheMenu() throws Exception {
        // Nothing was saved before the first start: the list was expanded and saved.
        File file = new File(host.app.getFilesDir(), "Audio586954_playlist.json");
        JSONObject saved = read(file);
        assertEquals("Ping", saved.getJSONArray("items").getJSONObject(1).getString("title"));

        saved.getJSONArray("items").getJSONObject(1).put("title", "Saved Ping");
        reopen(file, saved);
        assertEquals("Saved Ping", text(row(1), R.id.row_title));

        saved.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        reopen(file, saved);
        assertEquals("Ping", text(row(1), R.id.row_title));
        assertEquals("Ping", read(file).getJSONArray("items").getJSONObject(1).getString("title"));

        AudioItem before = item(2);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(before, item(2));
        assertEquals("Beeps", text(row(2), R.id.row_title));
    }

    @Test
    public void tapPlaysTheTrackAndThePlayerLineFollows() {
        tap(row(1));
        assertTrue(player().isPlaying());
        assertEquals("Ping", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_state).getVisibility());

        play(2500);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void controlsDriveThePlayer() {
        tap(row(0));
        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getPlaybackState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        tap(R.id.play);
        assertTrue(player().isPlaying());
        tap(R.id.next);
        assertEquals("Ping", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Sweep", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.settle();
        assertEquals(60000, player().getCurrentPosition());
        assertEquals("1:00", text(R.id.time_current));

        tap(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreStoredAndShown() {
        SharedPreferences modes = modes();
        tap(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));

        tap(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromATrackMenu() {
        tap(row(1));
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Ping", share.getStringExtra(Intent.EXTRA_TEXT));

        trackMenu(3, "Share");
        assertEquals("Listening to Morning Birds https://example.com/audio/morning_birds.ogg",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoForAnAssetAUrlAndALiveStream() throws IOException {
        String base = serve();
        item(3).uri = base + "birds.ogg";
        item(4).uri = base + "live";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(3).uri, Collections.emptyMap()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Chorus");

        trackMenu(0, "Track info");
        assertEquals("Sweep", dialogText(R.id.title_text));
        assertEquals("Two bundled signals from a playlist file.", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.shoutcast_text));
        closeTrackInfo();

        trackMenu(3, "Track info");
        assertEquals("Morning Birds", dialogText(R.id.title_text));
        assertEquals("Dawn Chorus", dialogText(R.id.artist_text));
        closeTrackInfo();

        trackMenu(4, "Track info");
        assertEquals("Live News\n\nSong A", dialogText(R.id.title_text));
        assertEquals("Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
    }

    @Test
    public void ringtoneNotificationAndAlarmThroughThePermissionSteps() {
        setAsRingtoneThroughThePermissionSteps(2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        trackMenu(0, "Set as notification sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        trackMenu(1, "Set as alarm sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void trackMenuDownloadsPlaysAndClearsTheCache() throws IOException {
        String url = serve() + "birds.ogg";
        item(3).uri = url;
        AudioCacheService cache = cache();

        trackMenu(3, "Download");
        assertTrue(cache.isCached(url));
        File file = new File(cache.getPath(url));
        assertTrue(file.exists());
        trackMenu(3, "Delete download");
        assertFalse(file.exists() || cache.isCached(url));

        trackMenu(3, "Download and play");
        assertTrue(cache.isCached(url));
        assertTrue(player().isPlaying());
        assertEquals("Morning Birds", text(R.id.track_title));
        trackMenu(3, "Pause");
        assertTrue(player().isPaused());
        trackMenu(3, "Play");
        assertTrue(player().isPlaying());
        trackMenu(3, "Stop");
        assertTrue(player().isStopped());

        cache.setSavedPosition(url, 5000);
        trackMenu(3, "Reset position");
        assertEquals(0, cache.getItem(url).position);
        trackMenu(3, "Remove from cache");
        assertFalse(cache.contains(url));
    }

    @Test
    public void cacheRecordsAreSyncedWhenTheCacheServiceConnects() {
        // Left by an earlier visit: playing, and cached with its file gone.
        String url = item(3).uri;
        cache().setState(url, CacheItem.Status.PLAYING);
        cache().setAvailable(item(4).uri, true);

        controller.pause().stop().restart().start().resume();
        host.settle();
        assertEquals(CacheItem.Status.STOPPED, cache().getItem(url).state);
        assertFalse(cache().isCached(item(4).uri));
    }

    @Test
    public void playbackStateIsKeptOnPauseAndTheScreenRestoredAfterRecreation() {
        tap(row(2));
        controller.pause();
        SharedPreferences state = screen.getPreferences(0);
        assertEquals(2, state.getInt("currentTrack", -1));
        assertEquals("Playing", state.getString("playerState", null));

        controller.resume();
        controller.recreate();
        host.settle();
        screen = controller.get();
        assertEquals("Beeps", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        close();
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(player().isPlaying());
        assertEquals("Beeps", text(R.id.track_title));
    }
}
