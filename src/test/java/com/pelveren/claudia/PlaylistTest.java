/*
 * Checks how Playlist moves its cursor through the four-track list built from the Audio586954
 * resource arrays. It covers next and previous under each repeat mode, a shuffled order that
 * visits every track once, how two playlists compare, and how tracks are looked up. Every test
 * builds its playlists anew through the builder helper, so no test sees another's cursor or modes.
 * The last test runs a PlaylistExpander against a loopback HTTP server. That server answers 404 on
 * one path and, on another, holds back the rest of the body until the test has cancelled the
 * expander.
 */
package com.pelveren.claudia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist rules the screens and the service rest on, and expansion of a web playlist file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The name is screen plus "/playlist"; identityExpandabilityAndLookups expects folder to come
     * out as the part before the slash, "Audio586954" for "Audio586954/playlist".
     */
    private Playlist build(String screen, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = screen + "/playlist";
        return builder.fromResources(app, files, titles, descriptions, types).build();
    }

    /**
     * The assertions below rely on this list having four tracks, indexes 0 to 3, with beeps.ogg at
     * 1 and a live stream at 3.
     */
    private Playlist list954() {
        return build("Audio586954", R.array.Audio586954_track_files, R.array.Audio586954_track_titles,
                R.array.Audio586954_track_descriptions, R.array.Audio586954_track_types);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = list954();
        assertEquals(0, p.getCurrentIndex());
        // Index 9 is out of range for four tracks, and the cursor is expected to stay at 0 instead
        // of moving.
        p.setCurrentIndex(9);
        assertEquals(0, p.getCurrentIndex());
        // With the default repeat mode there is nothing before the first track, so previous
        // reports false.
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        // From 2 an end-of-track advance reaches 3, the last track; a manual advance from there
        // returns false and leaves the cursor at 3.
        assertTrue(p.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(p.isCurrentIndex(3));

        // ONE_TRACK replays only when a track ends: end of track keeps 3, while previous and a
        // manual next still move 3 to 2 to 3.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(3, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next from 3 goes to 0, and previous from 0 back to 3.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(3, p.getCurrentIndex());
    }

    @Test
    public void shuffledOrderPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = list954();
        p.setCurrentIndex(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // Set.add returns false on a repeat, so the assertTrue inside the loop fails the moment a
        // track plays twice.
        Set<Integer> played = new HashSet<Integer>();
        played.add(p.getCurrentIndex());
        while (p.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        // Four distinct tracks means the start plus three advances, after which next returns
        // false.
        assertEquals(4, played.size());
        int back = 0;
        while (p.previous()) {
            back++;
        }
        // Walking back takes exactly those three steps and ends on index 2, where shuffling began.
        assertEquals(3, back);
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.hasSameOrder(p));
        // A list built with the titles and descriptions arrays swapped is not expected to share
        // this shuffled order.
        assertFalse(p.hasSameOrder(build("Audio586954", R.array.Audio586954_track_files,
                R.array.Audio586954_track_descriptions, R.array.Audio586954_track_titles,
                R.array.Audio586954_track_types)));
    }

    @Test
    public void identityExpandabilityAndLookups() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio586951_track_types, R.array.Audio586951_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio586954_track_types, R.array.Audio586954_track_files));

        Playlist p = list954();
        Playlist again = list954();
        Playlist other = build("Audio586951", R.array.Audio586951_track_files, R.array.Audio586951_track_titles,
                R.array.Audio586951_track_descriptions, R.array.Audio586951_track_types);
        // Two builds from the same resources count as the same playlist and match; the Audio586951
        // list does neither.
        assertTrue(p.isSamePlaylist(again));
        assertTrue(p.matches(again));
        assertFalse(p.isSamePlaylist(other));
        assertFalse(p.matches(other));
        assertEquals("Audio586954", p.folder);

        AudioItem beeps = new AudioItem("beeps.ogg", "Beeps", "", AudioItem.TrackType.AUDIO);
        // indexOf compares more than the uri: the same file under the title "Other" is not found,
        // while indexOfUri finds it by uri alone.
        assertEquals(1, p.indexOf(beeps));
        assertTrue(AudioItem.areSameTrack(beeps, p.getItem(1)));
        assertEquals(-1, p.indexOf(new AudioItem("beeps.ogg", "Other", "", AudioItem.TrackType.AUDIO)));
        assertEquals(1, p.indexOfUri("beeps.ogg"));
        assertEquals(-1, p.indexOfUri("none.ogg"));
        assertEquals("beeps.ogg", p.getItemUri(1));
        // Index 4 is past the end; getItemUri answers null there rather than throwing.
        assertNull(p.getItemUri(4));
        assertTrue(p.getItem(3).trackType.isLiveStream());
    }

    @Test
    public void expanderReadsWebPlaylistFailsOnErrorAndStopsWhenCancelled() throws Exception {
        // started tells the test the slow response is under way; release lets its handler send the
        // rest.
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.m3u")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // A length of 0 makes the response chunked, so the body can be sent in two writes with
            // a pause between them.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write("#EXTM3U\n#EXTINF:3,Remote One\none.ogg\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            // For /slow.m3u the first entry has already been flushed when the handler waits, up to
            // five seconds, for release.
            if (path.equals("/slow.m3u")) {
                started.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            out.write("https://example.com/two.ogg\n".getBytes(StandardCharsets.UTF_8));
            out.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // The relative entry is resolved against the playlist URL and titled from its EXTINF
            // line. The second entry has no EXTINF, so it takes its file name as title and the
            // track's description "d". The result is named after the expander.
            Playlist p = expander(base + "list.m3u").expand();
            assertEquals(2, p.size());
            assertEquals("Remote One", p.getItem(0).title);
            assertEquals(base + "one.ogg", p.getItemUri(0));
            assertEquals("two.ogg", p.getItem(1).title);
            assertEquals("d", p.getItem(1).description);
            assertEquals("list", p.name);

            Playlist.PlaylistExpander failing = expander(base + "missing.m3u");
            // A 404 makes expand give null without marking the expander cancelled.
            assertNull(failing.expand());
            assertFalse(failing.isCancelled());

            final Playlist.PlaylistExpander slow = expander(base + "slow.m3u");
            // result starts non-null, so the later null check proves expand itself returned null.
            final Playlist[] result = {p};
            Thread worker = new Thread(() -> result[0] = slow.expand());
            worker.start();
            // Waiting for started means the expander is mid-read, holding the first entry, when it
            // is cancelled.
            assertTrue(started.await(5, TimeUnit.SECONDS));
            assertTrue(slow.isRunning());
            // Cancelling before release lets the expander see the cancel while the rest of the
            // body is still pending.
            slow.cancel();
            release.countDown();
            // Waits at most five seconds, so a hung expander fails the assertions that follow
            // instead of blocking the run.
            worker.join(5000);
            assertNull(result[0]);
            assertTrue(slow.isCancelled());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Each expander wraps one track of type "playlist" pointing at url, with title "t" and
     * description "d", under the id "id" and name "list".
     */
    private static Playlist.PlaylistExpander expander(String url) {
        return new Playlist.PlaylistExpander("id", "list").setTracks(new String[] {url},
                new String[] {"t"}, new String[] {"d"}, new String[] {"playlist"});
    }
}
