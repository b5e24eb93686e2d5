package com.pelveren.claudia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio586951 screen's jobs, used as a user uses them on the launched screen, with the real
 * services behind it (ScreenHost). Its list is expandable: a bundled track, the two tracks of a
 * bundled .m3u, a web file and a live stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class Audio586951Test {

    private ScreenHost host;
    private ActivityController<Audio586951> controller;
    private Audio586951 screen;

    @Before
    public void open() {
        open(new Intent());
    }

    @After
    public void close() {
        host.close();
    }

    private void open(Intent intent) {
        host = new ScreenHost();
        controller = host.open(Audio586951.class, intent.setClass(host.app, Audio586951.class));
        screen = controller.get();
    }

    private AudioService player() {
        return (AudioService) host.service(new ComponentName(host.app, AudioService.class)).get();
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(View view) {
        view.performClick();
        host.settle();
    }

    private void tap(int id) {
        tap(screen.findViewById(id));
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    /** Long-presses the row and picks title from its context menu. */
    private void trackMenu(int position, String title) {
        row(position).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(null, i, i);
            }
        }
        host.settle();
    }

    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private SharedPreferences modes() {
        return screen.getSharedPreferences("com.pelveren.claudia.AudioActivity", 0);
    }

    @Test
    public void listShowsTheExpandedPlaylist() {
        String[] titles = {"Chime", "Low Tone", "High Tone", "Evening Bells", "Live Radio"};
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
        assertEquals("A live stream.", text(row(4), R.id.row_description));
        assertEquals("Audio 1", screen.getSupportActionBar().getTitle());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tapPlaysTheTrackAndThePlayerLineFollows() {
        tap(row(1));
        assertTrue(player().isPlaying());
        assertEquals("Low Tone", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_state).getVisibility());

        play(2500);
        assertEquals("0:02", text(R.id.time_current));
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
        assertEquals("Low Tone", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Chime", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.settle();
        assertEquals(60000, player().getCurrentPosition());
        assertEquals("1:00", text(R.id.time_current));

        tap(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreStoredAndShown() {
        tap(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

        tap(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        int oneWidth = repeat.getDrawable().getIntrinsicWidth();
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertTrue(repeat.getDrawable().getIntrinsicWidth() > oneWidth);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        // The menu ticks the stored modes.
        screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }
}
