/*
 * Drives the Audio586951 screen through the ScreenUser helpers. The constructor gives the screen
 * class and its expected row titles in list order. Each test opens rows, menus and the track info
 * dialog and checks the texts shown.
 */
package com.pelveren.claudia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Audio586951 screen's jobs, used as a user uses them on the launched screen, with the real
 * services behind it (ScreenHost). Its list is expandable: a bundled track, the two tracks of a
 * bundled .m3u, a web file and a live stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class Audio586951Test extends ScreenUser<Audio586951> {

    public Audio586951Test() {
        super(Audio586951.class, "Chime", "Low Tone", "High Tone", "Evening Bells", "Live Radio");
    }

    @Test
    public void listShowsTheExpandedPlaylist() {
        // Five rows from four list entries shows that the .m3u became exactly two rows, Low Tone
        // and High Tone.
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
        assertEquals("A live stream.", text(row(4), R.id.row_description));
        assertEquals("Audio 1", screen.getSupportActionBar().getTitle());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void trackInfoForAnAssetAUrlAndALiveStream() throws IOException {
        // Items 3 and 4 are repointed at the local server before their menus open, so the dialog
        // fetches from it.
        String base = serve();
        item(3).uri = base + "bells.ogg";
        item(4).uri = base + "live";

        trackMenu(0, "Track info");
        assertEquals("Chime", dialogText(R.id.title_text));
        assertEquals("A bundled chime, one and a half seconds.", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.shoutcast_text));
        closeTrackInfo();

        trackMenu(3, "Track info");
        assertEquals("Evening Bells", dialogText(R.id.title_text));
        closeTrackInfo();

        trackMenu(4, "Track info");
        // The live stream's title gains the song after a blank line. The status text matches 12
        // current and 9 unique listeners, a peak of 40, a max of 100 and 128 kbps from the served
        // status line.
        assertEquals("Live Radio\n\nSong A", dialogText(R.id.title_text));
        assertEquals("Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
    }
}
