package com.pelveren.claudia;

import static org.junit.Assert.assertEquals;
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
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * A user's hands on a screen that ScreenHost launched: opening it, taps, the options menu, a
 * track's context menu, dialogs, what the screen shows; and a loopback server for web tracks.
 * Screen job tests extend it.
 */
abstract class ScreenUser<T extends Activity> {

    private final Class<T> screenClass;
    ScreenHost host;
    ActivityController<T> controller;
    T screen;
    private HttpServer server;

    ScreenUser(Class<T> screenClass) {
        this.screenClass = screenClass;
    }

    /** Opens the screen as its launcher entry does. */
    @Before
    public void open() {
        open(new Intent());
    }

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
        return (AudioService) host.service(new ComponentName(host.app, AudioService.class)).get();
    }

    AudioCacheService cache() {
        return (AudioCacheService) host.service(new ComponentName(host.app, AudioCacheService.class)).get();
    }

    /** The stored shuffle and repeat modes. */
    SharedPreferences modes() {
        return screen.getSharedPreferences("com.pelveren.claudia.AudioActivity", 0);
    }

    View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /** The live track at position (its uri can be pointed at the test's server). */
    AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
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
        press(DialogInterface.BUTTON_POSITIVE);
        screen.removeDialog(2);
    }

    /**
     * Picks "Set as ringtone" in the row's track menu and goes through the steps a user meets
     * the first time: the dialog, the system's "modify system settings" screen, the storage
     * permission.
     */
    void setAsRingtoneThroughThePermissionSteps(int position) {
        writeSettings(AppOpsManager.MODE_ERRORED);
        trackMenu(position, "Set as ringtone");
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
    }

    /** The user's answer on the system's "modify system settings" screen. */
    private void writeSettings(int mode) {
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), mode);
    }

    /** Lets ms of playing time pass. */
    static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Serves a stream server's status page (/7.html) and an audio file on loopback; returns the
     * base URL.
     */
    String serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = (status ? "<html><body>12,1,40,100,9,128,Song A</body></html>" : "OggS audio").getBytes();
            exchange.getResponseHeaders().add("Content-Type", status ? "text/html" : "audio/ogg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
