/*
 * Drives SetRingtoneService by itself. Each test builds the intent the screens send, runs
 * onHandleIntent on the test thread and reads the local broadcast it answers with. A provider
 * registered under the media store authority keeps the inserted rows. The tests can then check
 * each copied file's path and type flag, and the default uri built from the row's number. The
 * cases are an asset track for each type, a web track taken from a loopback server or from its
 * downloaded copy, and a missing track ending in an error broadcast.
 */
package com.pelveren.claudia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered per test instance, so every test starts with no rows, and the first row inserted
     * gets id 1.
     */
    private final MediaStoreStandIn mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    /**
     * Every answer in arrival order; setFrom returns the newest.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /**
     * Stands in for the device's media store, which takes a file's path (Robolectric's own fake
     * refuses one); it keeps the inserted rows.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * One entry per insert, in order; index i holds the row whose id is i + 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after adding, so 1 for the first insert and 3 for the third.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * Only inserts are recorded; query, delete and update do nothing.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void listen() {
        // Both answers are recorded: a set ringtone and an error.
        IntentFilter filter = new IntentFilter("com.pelveren.claudia.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.pelveren.claudia.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /** The broadcast manager is process-wide: the receiver does not outlive the test. */
    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /** Sends the intent the screens send to the service and returns the broadcast it answered. */
    private Intent setFrom(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.pelveren.claudia.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.pelveren.claudia.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.pelveren.claudia.SetRingtoneService.RINGTONE_TYPE", type);
        // create() runs onCreate first; onHandleIntent then runs on this thread, so the file and
        // row exist when it returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Idling delivers the local broadcasts the service sent, which arrive through the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if the service sent no answer.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void eachTypeIsSetFromAnAssetTrack() throws Exception {
        byte[] track;
        // The bytes the copy must equal, read from the same asset folder the intent names.
        try (InputStream in = app.getAssets().open("Audio586954/beeps.ogg")) {
            track = in.readAllBytes();
        }
        AudioItem item = new AudioItem("beeps.ogg", "Beeps", "", AudioItem.TrackType.AUDIO);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};

        // Each type copies the file into its own public folder and inserts row i carrying the
        // copy's path and that type's flag. The default is then set to the content uri plus i + 1;
        // the alarm, at i = 2, ends in "/3".
        for (int i = 0; i < types.length; i++) {
            assertEquals("com.pelveren.claudia.SetRingtoneService.RINGTONE_SET",
                    setFrom(item, "Audio586954", types[i]).getAction());

            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "beeps.ogg");
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
            ContentValues row = mediaStore.rows.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(row.getAsBoolean(flags[i]));
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1),
                    String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, types[i])));
        }
    }

    /** A web track is read from its URL, a loopback server here, until it has a downloaded copy. */
    @Test
    public void webTrackIsSetFromItsUrlOrItsDownloadedCopy() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/song.ogg", exchange -> {
            // Always three bytes, 4, 5 and 6, so the copy shows it came from the URL.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[] {4, 5, 6});
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/song.ogg";
            AudioItem item = new AudioItem(url, "Song", "", AudioItem.TrackType.AUDIO);
            File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "song.ogg");
            // No downloaded copy exists yet, so the file is fetched from the URL; it is this
            // test's first insert, hence "/1".
            assertEquals("com.pelveren.claudia.SetRingtoneService.RINGTONE_SET",
                    setFrom(item, "Audio586951", RingtoneManager.TYPE_ALARM).getAction());
            assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(alarm.toPath()));
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1",
                    String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)));

            // createPath gives where a download of url is kept; writing bytes 1, 2, 3 there makes
            // the next set take that copy, overwriting the alarm file.
            File cached = new File(AudioCacheMap.EMPTY_MAP.createPath(url));
            cached.getParentFile().mkdirs();
            Files.write(cached.toPath(), new byte[] {1, 2, 3});
            setFrom(item, "Audio586951", RingtoneManager.TYPE_ALARM);
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(alarm.toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void missingTrackEndsInError() {
        // gone.wav is not in the folder's assets, so the service answers with an error whose
        // message names the file.
        Intent answer = setFrom(new AudioItem("gone.wav", "Gone", "", AudioItem.TrackType.AUDIO), "Audio586954",
                RingtoneManager.TYPE_ALARM);
        assertEquals("com.pelveren.claudia.SetRingtoneService.ERROR", answer.getAction());
        assertTrue(answer.getStringExtra("com.pelveren.claudia.SetRingtoneService.ERROR_MESSAGE").contains("gone.wav"));
    }
}
