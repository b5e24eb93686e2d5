/*
 * Drives the Audio586954 screen through the ScreenUser helpers, including its saved playlist. On
 * open, the screen loads the list saved in its files directory when that list is less than a day
 * old; otherwise it expands the playlist again and saves it. The .m3u comes first here, so rows 0
 * and 1 share its description.
 */
package com.pelveren.claudia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaMetadataRetriever;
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
        super(Audio586954.class, "Sweep", "Ping", "Beeps", "Morning Birds", "Live News");
    }

    /** Closes the screen, lets its last save finish, stores saved as its saved list, opens it again. */
    private void reopen(File file, JSONObject saved) throws IOException {
        // The screen is closed and settled before the file is written, so its own last save can't
        // replace the edited file.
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
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
        assertEquals("Two bundled signals from a playlist file.", text(row(1), R.id.row_description));
        assertEquals("Audio 2", screen.getSupportActionBar().getTitle());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void savedListIsLoadedWithinADayElseExpandedAgain() throws Exception {
        // Nothing was saved before the first start: the list was expanded and saved.
        File file = new File(host.app.getFilesDir(), "Audio586954_playlist.json");
        JSONObject saved = read(file);
        // Index 1 is Ping, the second track of the .m3u.
        assertEquals("Ping", saved.getJSONArray("items").getJSONObject(1).getString("title"));

        // Changing the title only in the file means that seeing it on row 1 proves the saved list
        // was loaded rather than expanded.
        saved.getJSONArray("items").getJSONObject(1).put("title", "Saved Ping");
        reopen(file, saved);
        assertEquals("Saved Ping", text(row(1), R.id.row_title));

        // 25 * 3600 * 1000 = 90,000,000 ms puts the save 25 hours back, over the one-day limit, so
        // the list is expanded again and the file is rewritten with the original title.
        saved.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        reopen(file, saved);
        assertEquals("Ping", text(row(1), R.id.row_title));
        assertEquals("Ping", read(file).getJSONArray("items").getJSONObject(1).getString("title"));
    }

    @Test
    public void trackInfoForAnAssetAUrlAndALiveStream() throws IOException {
        String base = serve();
        item(3).uri = base + "birds.ogg";
        item(4).uri = base + "live";
        // The shadow returns this artist only for the data source built from the same uri with no
        // headers, so the dialog must read item 3 by that exact uri.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(3).uri, Collections.emptyMap()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Chorus");

        trackMenu(0, "Track info");
        assertEquals("Sweep", dialogText(R.id.title_text));
        assertEquals("Two bundled signals from a playlist file.", dialogText(R.id.description_text));
        // dialogText gives null for the stream status view of a bundled track.
        assertNull(dialogText(R.id.shoutcast_text));
        closeTrackInfo();

        trackMenu(3, "Track info");
        assertEquals("Morning Birds", dialogText(R.id.title_text));
        assertEquals("Dawn Chorus", dialogText(R.id.artist_text));
        closeTrackInfo();

        trackMenu(4, "Track info");
        assertEquals("Live News\n\nSong A", dialogText(R.id.title_text));
        // These are the same status values as in the Audio586951 test, read from the local server
        // that serve() started.
        assertEquals("Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
    }
}
