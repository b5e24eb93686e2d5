/*
 * Base for screen tests: a subclass names the screen class and the titles its first rows should
 * show, and every test here then runs against that screen. Before each test a fresh ScreenHost
 * opens the screen; after it, the host closes, along with the server if the test started one. Each
 * user action is followed by host.settle, so started services and posted work have finished before
 * anything is read back. Results are read from the services' single instances, the stored
 * preferences and the views. The screen field must be read again after the activity is recreated.
 */
package com.pelveren.claudia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A user's hands on a screen that ScreenHost launched: opening it, taps, the options menu, a
 * track's context menu, dialogs, what the screen shows; and a loopback server for web tracks.
 * Screen job tests extend it; the jobs both screens offer alike are tested here, for each.
 */
abstract class ScreenUser<T extends Activity> {

    /**
     * The activity class opened in place of the user's launcher tap.
     */
    private final Class<T> screenClass;
    /** The titles of the screen's first five rows, as its data gives them. */
    final String[] titles;
    /**
     * A new host per open, so each test starts with cleared statics and new service instances.
     */
    ScreenHost host;
    ActivityController<T> controller;
    T screen;
    private HttpServer server;

    ScreenUser(Class<T> screenClass, String... titles) {
        this.screenClass = screenClass;
        this.titles = titles;
    }

    /** Opens the screen as its launcher entry does. */
    @Before
    public void open() {
        open(new Intent());
    }

    /**
     * The intent's class is set here, so callers pass only the extras.
     */
    void open(Intent intent) {
        host = new ScreenHost();
        controller = host.open(screenClass, intent.setClass(host.app, screenClass));
        screen = controller.get();
    }

    @After
    public void close() {
        host.close();
        if (server != null) {
            server.stop(0);
        }
    }

    AudioService player() {
        // The same instance the host hands intents to; if the screen has not used it yet, it is
        // created on this call.
        return (AudioService) host.service(new ComponentName(host.app, AudioService.class)).get();
    }

    AudioCacheService cache() {
        return (AudioCacheService) host.service(new ComponentName(host.app, AudioCacheService.class)).get();
    }

    /** The stored shuffle and repeat modes. */
    SharedPreferences modes() {
        // The file name is fixed, so both screens are expected to store their modes under it.
        return screen.getSharedPreferences("com.pelveren.claudia.AudioActivity", 0);
    }

    View row(int position) {
        // findViewHolderForAdapterPosition gives null for rows not laid out, so this throws for a
        // row off screen.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /** The live track at position (its uri can be pointed at the test's server). */
    AudioItem item(int position) {
        // The adapter's own object: changing its uri changes what the screen plays, downloads and
        // shares.
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        // Searches the whole window, toolbar included.
        return text(screen.getWindow().getDecorView(), id);
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void tap(View view) {
        view.performClick();
        host.settle();
    }

    void tap(int id) {
        tap(screen.findViewById(id));
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    /** Long-presses the row and picks title from its context menu. */
    void trackMenu(int position, String title) {
        // The context menu shows as an AlertDialog list; every entry whose text equals title is
        // clicked, and none if title is absent.
        row(position).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(null, i, i);
            }
        }
        host.settle();
    }

    /** The text of a view of the shown dialog, or null when the view is hidden. */
    static String dialogText(int id) {
        // Only the latest dialog is searched, and id must be a TextView in it.
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Presses the shown dialog's button (a support AlertDialog's). */
    void press(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    /**
     * Closes the track info dialog (2). Android prepares a managed dialog on each showDialog,
     * Robolectric only when it creates it, so the closed dialog is dropped here.
     */
    void closeTrackInfo() {
        // Dialog 2 is the track info dialog; removing it makes the next showDialog create and
        // prepare it again.
        press(DialogInterface.BUTTON_POSITIVE);
        screen.removeDialog(2);
    }

    /** The user's answer on the system's "modify system settings" screen. */
    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), mode);
    }

    /** Lets ms of playing time pass. */
    static void play(long ms) {
        // Advances the main looper clock by ms and runs everything due in that time, including the
        // screen's progress updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Serves a stream server's status page (/7.html) and an audio file on loopback; returns the
     * base URL.
     */
    String serve() throws IOException {
        // Port 0 picks a free port; the returned base carries the one bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            // /7.html gets the fixed status line; any other path gets a short body labelled
            // audio/ogg, enough for a download to store.
            byte[] body = (status ? "<html><body>12,1,40,100,9,128,Song A</body></html>" : "OggS audio").getBytes();
            exchange.getResponseHeaders().add("Content-Type", status ? "text/html" : "audio/ogg");
            // The exact body length is sent, so the client reads a complete response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void tapPlaysTheTrackAndThePlayerLineFollows() {
        // Tapping row 1 plays it; the total reads "3:00" because every source lasts 180000 ms, and
        // only the playing row shows its state icon.
        tap(row(1));
        assertTrue(player().isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_state).getVisibility());

        play(2500);
        assertEquals("0:02", text(R.id.time_current));
        // After 2500 ms the time shows whole seconds, "0:02". The seek bar counts milliseconds, so
        // its progress divided by 1000 is 2 whether the last update came at 2000 or 2500.
        assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);
        assertEquals(ScreenHost.TRACK_MS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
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
        assertEquals(titles[1], text(R.id.track_title));
        tap(R.id.prev);
        assertEquals(titles[0], text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; 60000 ms reaches
        // the player and shows as "1:00".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.settle();
        assertEquals(60000, player().getCurrentPosition());
        assertEquals("1:00", text(R.id.time_current));

        tap(R.id.stop);
        assertTrue(player().isStopped());
        // Stop clears the title to "No track" and resets the time to "0:00".
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreStoredAndShown() {
        // Button and menu write the same keys: PLAYLIST_MODE for shuffle and REPEAT_MODE for
        // repeat, and one repeat tap from the start gives ONE_TRACK.
        tap(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

        tap(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // getCreatedFromResId shows which drawable the indicator was given.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The player service gets the new repeat mode as well as the stored preference.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        // The menu ticks the stored modes.
        screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromATrackMenu() {
        tap(row(1));
        // The menu's share names only the current track; a track menu's share appends that track's
        // uri.
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + titles[1], share.getStringExtra(Intent.EXTRA_TEXT));

        trackMenu(3, "Share");
        assertEquals("Listening to " + titles[3] + " " + item(3).uri,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackMenuDownloadsPlaysAndClearsTheCache() throws IOException {
        // Pointing track 3 at the loopback server makes its download fetch the served body.
        String url = serve() + "track.ogg";
        item(3).uri = url;
        AudioCacheService cache = cache();

        // "Download" caches without playing; "Delete download" removes both the file and the
        // cached flag.
        trackMenu(3, "Download");
        assertTrue(cache.isCached(url));
        File file = new File(cache.getPath(url));
        assertTrue(file.exists());
        trackMenu(3, "Delete download");
        assertFalse(file.exists() || cache.isCached(url));

        // "Download and play" caches the track and starts it, making it the current track.
        trackMenu(3, "Download and play");
        assertTrue(cache.isCached(url));
        assertTrue(player().isPlaying());
        assertEquals(titles[3], text(R.id.track_title));
        trackMenu(3, "Pause");
        assertTrue(player().isPaused());
        trackMenu(3, "Play");
        assertTrue(player().isPlaying());
        trackMenu(3, "Stop");
        assertTrue(player().isStopped());

        // With a saved position of 5000, "Reset position" sets it to 0. "Remove from cache" drops
        // the whole record, so contains turns false, not only isCached.
        cache.setSavedPosition(url, 5000);
        trackMenu(3, "Reset position");
        assertEquals(0, cache.getItem(url).position);
        trackMenu(3, "Remove from cache");
        assertFalse(cache.contains(url));
    }

    @Test
    public void playbackStateIsKeptOnPauseAndTheScreenRestoredAfterRecreation() {
        tap(row(2));
        // Pausing the screen writes the current track and the player state into its own
        // preferences.
        controller.pause();
        SharedPreferences state = screen.getPreferences(0);
        assertEquals(2, state.getInt("currentTrack", -1));
        assertEquals("Playing", state.getString("playerState", null));

        controller.resume();
        controller.recreate();
        host.settle();
        // Recreating makes a new activity, so screen is read again before views are looked up.
        screen = controller.get();
        assertEquals(titles[2], text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // The screen opened before the test is closed first, so the new host and screen start from
        // nothing.
        close();
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(player().isPlaying());
        assertEquals(titles[2], text(R.id.track_title));
    }

    @Test
    public void cacheRecordsAreSyncedWhenTheCacheServiceConnects() {
        // Left by an earlier visit: playing, and cached with its file gone.
        String url = item(3).uri;
        cache().setState(url, CacheItem.Status.PLAYING);
        cache().setAvailable(item(4).uri, true);

        // Stopping and restarting makes the screen bind the cache service again. On connecting,
        // the PLAYING record becomes STOPPED and track 4 stops counting as cached.
        controller.pause().stop().restart().start().resume();
        host.settle();
        assertEquals(CacheItem.Status.STOPPED, cache().getItem(url).state);
        assertFalse(cache().isCached(item(4).uri));
    }

    @Test
    public void stopBeforeTheServicesConnectReleasesThemAndTheNextStartBindsAgain() {
        // restart() starts the screen again; it stops before the posted connections arrive
        controller.pause().stop().restart().stop();
        // No bound connection is left over once the screen has stopped.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        // The second restart binds afresh, and a tap plays as usual.
        controller.restart().resume();
        host.settle();
        tap(row(2));
        assertEquals(titles[2], text(R.id.track_title));
    }

    @Test
    public void refreshExpandsTheListAgainWithProgress() {
        AudioItem before = item(2);
        // No settle yet, so work posted to the main looper has not run and the progress view is
        // still expanded.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // The list holds new AudioItem objects after the refresh, with the same titles.
        assertNotSame(before, item(2));
        assertEquals(titles[2], text(row(2), R.id.row_title));
    }

    /**
     * "Set as ringtone" goes through the steps a user meets the first time: the dialog, the
     * system's "modify system settings" screen, the storage permission.
     */
    @Test
    public void ringtoneNotificationAndAlarmThroughThePermissionSteps() {
        // MODE_ERRORED means the app may not write system settings, so confirming the dialog leads
        // to the system's settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        trackMenu(0, "Set as ringtone");
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The app op is granted before the result arrives, as the user's choice on that screen
        // would do.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(request.requestedPermissions);
        // The grant is delivered by hand, as the system's permission dialog would.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        // The settle inside the steps runs SetRingtoneService, which sets the default ringtone
        // uri.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        // With both already granted, the other two types need neither dialog nor permission step.
        trackMenu(1, "Set as notification sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        trackMenu(2, "Set as alarm sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
