/*
 * Runs the track-info tasks against a loopback HTTP server or Robolectric's metadata retriever
 * shadow. One Recorder implements every callback interface, so each test can read back what
 * arrived and in what order. run executes a task, waits for it, then drains the main looper so
 * that callbacks posted there land before the asserts. streamServing keeps its server in a field
 * that the After method stops.
 */
package com.pelveren.claudia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Set only by streamServing, so it stays null for tests that start no server.
     */
    private HttpServer server;

    /** Records what a task reports. */
    private static class Recorder implements RemoteInfoTask.RemoteTrackInfoListener,
            RemoteInfoTask.LoadCallback, MetadataCallback {
        /**
         * Each callback appends exactly one entry. An error appears as "error" whatever its
         * message, or as url plus a space plus the code.
         */
        final List<Object> results = new ArrayList<>();
        public void onTaskCompleted(AudioTrackInfo info) { results.add(info); }
        public void onTaskError(String message) { results.add("error"); }
        public void onLoad(StreamMetadata metadata) { results.add(metadata); }
        public void onError(String url, int code) { results.add(url + " " + code); }
        public void onResult(TrackInfo info) { results.add(info); }
    }

    /** A stream server on loopback whose status page is the given text; returns the stream URL. */
    private String streamServing(String page) throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served, and the returned stream URL does not name it, so the tests
        // pass only if the task reaches this path from that URL.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // Giving the body length makes this a fixed-length response that is written in full
            // before close.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /**
     * get blocks for at most 10 seconds and throws TimeoutException after that. idle then runs the
     * callbacks that were posted to the main looper, which would otherwise not have run before the
     * asserts.
     */
    private static <P> void run(TrackInfoTask<P> task, P source) throws Exception {
        task.execute(source);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void liveStreamStatusPageGivesItsMetadata() throws Exception {
        // The status line has seven comma-separated fields. The last field, the song title, keeps
        // its own comma, as the expected "Band - Song, Part 2" shows.
        String url = streamServing("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,9,128,Band - Song, Part 2</body></html>");
        Recorder recorder = new Recorder();
        run(new RemoteInfoTask((RemoteInfoTask.RemoteTrackInfoListener) recorder), url);

        StreamMetadata m = ((AudioTrackInfo) recorder.results.get(0)).metadata;
        assertEquals(List.of(12, 1, 40, 100, 9, 128, "Band - Song, Part 2"), List.of(m.currentListeners,
                m.status, m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate, m.getSongTitle()));
    }

    @Test
    public void pageThatIsNotAStatusLineParsesToNothing() throws Exception {
        String url = streamServing("<html><head><title>Radio</title></head><body>Welcome</body></html>");
        Recorder recorder = new Recorder();
        // With a LoadCallback, a page that does not parse is reported through onError with code
        // -1, so the only entry is url plus " -1".
        run(new RemoteInfoTask((RemoteInfoTask.LoadCallback) recorder), url);
        assertEquals(List.of(url + " -1"), recorder.results);

        // A line with five fields, a word in a numeric field, and null input each parse to null.
        assertNull(StreamMetadata.parse("<body>12,1,40,100,9</body>"));
        assertNull(StreamMetadata.parse("<body>12,1,forty,100,9,128,Song</body>"));
        assertNull(StreamMetadata.parse(null));
    }

    @Test
    public void assetTagsComeBack() throws Exception {
        // The shadow's own naming of descriptors needs reflection the JDK module system refuses.
        DataSource.setFileDescriptorTransform((fd, offset) -> fd + "@" + offset);
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio586954/beeps.ogg");
        // This key is built through the transform set above, so it matches the key the task
        // produces from the same asset descriptor, offset and length.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Beep");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Recorder recorder = new Recorder();
        run(new AssetInfoTask((AudioTrackInfo.AudioTrackInfoListener) recorder), asset);

        AudioTrackInfo info = (AudioTrackInfo) recorder.results.get(0);
        assertEquals(List.of("Beep", "Tone", "Tests", "2026"), List.of(info.title, info.artist, info.album, info.year));
        // A task that reads local asset tags gives no stream metadata.
        assertNull(info.metadata);
    }

    @Test
    public void urlTagsComeBackOrAFailureGivesNone() throws Exception {
        String url = "http://127.0.0.1/track.mp3";
        // The shadow looks up tags by URL and header map, so the task has to ask with this same
        // URL and an empty header map.
        DataSource source = DataSource.toDataSource(url, Collections.emptyMap());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Recorder recorder = new Recorder();
        run(new HttpInfoTask((MetadataCallback) recorder), url);

        TrackInfo info = (TrackInfo) recorder.results.get(0);
        // Tags that were never added come back as empty strings, not null.
        assertEquals(List.of("", "Band", "", "1999"), List.of(info.title, info.artist, info.album, info.year));

        String bad = "http://127.0.0.1/bad.mp3";
        // Registering an exception makes the shadow retriever throw for this source instead of
        // returning tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad, Collections.emptyMap()),
                new IllegalArgumentException("unreadable"));
        run(new HttpInfoTask((MetadataCallback) recorder), bad);
        // A failure gives a MetadataCallback null but sends an AudioTrackInfoListener to
        // onTaskError. Appended after the first result, this gives info, null, "error".
        run(new HttpInfoTask((AudioTrackInfo.AudioTrackInfoListener) recorder), bad);
        assertEquals(Arrays.asList(info, null, "error"), recorder.results);
    }
}
