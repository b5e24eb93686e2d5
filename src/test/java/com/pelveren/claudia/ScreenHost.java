package com.pelveren.claudia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the host's part for a screen under Robolectric, as a device would: the services the
 * screen binds and starts are the real service classes, one instance each, handed every intent;
 * background tasks run when started; shared storage is mounted, with the media store of
 * SetRingtoneServiceTest; every data source the player opens decodes as a track of TRACK_MS (the
 * decoder's part).
 */
final class ScreenHost {
    /**
     * Every source reports 180000 ms, which the screens show as "3:00".
     */
    static final int TRACK_MS = 180000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, created on first request and reused, so bound and
     * started intents reach the same instance.
     */
    private final Map<String, ServiceController<Service>> services = new HashMap<>();
    private ActivityController<? extends Activity> screen;
    /** Robolectric lists bound intents with the started ones; a device doesn't start them. */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();

    ScreenHost() {
        forgetEarlierRuns();
        // AsyncTask background work runs on the thread that executes it; only what it posts to the
        // main looper waits for the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Descriptor-based sources get a key of "fd@" plus their offset, and the provider below
        // gives every source TRACK_MS with no preparation delay.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // The screens bind the player with its START action, the cache service with no action.
        Intent player = new Intent("com.pelveren.claudia.audio.action.START", null, app, AudioService.class);
        Intent cache = new Intent(app, AudioCacheService.class);
        // Each bind intent is remembered so settle can skip it when Robolectric also lists it as
        // started; the binder comes from onBind of the shared instance.
        for (Intent intent : new Intent[] {player, cache}) {
            bindIntents.add(new Intent.FilterComparison(intent));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service(intent.getComponent()).get().onBind(intent));
        }
        // Also answers a bind to the player's component with any other intent, reusing the same
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(player.getComponent(),
                service(player.getComponent()).get().onBind(player));
    }

    /**
     * A device starts the app in a new process; here the classes outlive a test, so what their
     * statics hold from an earlier test (the managers' current playlists, the cache service's
     * registry of the screens' index files) is dropped first.
     */
    private static void forgetEarlierRuns() {
        Audio586951_PlaylistManager.setCurrentPlaylist(null);
        Audio586954_PlaylistManager.setCurrentPlaylist(null);
        // Covers the general cache file and the one for each screen.
        for (String file : new String[] {"audio_cache.dat", "Audio586951_cache.dat", "Audio586954_cache.dat"}) {
            AudioCacheService.registerCacheMap(file, null);
        }
    }

    @SuppressWarnings("unchecked")
    ServiceController<Service> service(ComponentName name) {
        return services.computeIfAbsent(name.getClassName(), className -> {
            try {
                // create() runs onCreate once, when the class is first asked for.
                return Robolectric.buildService((Class<Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Opens the screen as its launcher entry does, with intent's extras, and lets it settle. */
    <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, postCreate and resume and makes it
        // visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        this.screen = controller;
        settle();
        return controller;
    }

    /**
     * Closes the screen and ends the services, so nothing of them outlives the test (the local
     * broadcast manager is one for the whole run).
     */
    void close() {
        // Needs an earlier open, since screen is null until then.
        screen.pause().stop().destroy();
        for (ServiceController<Service> service : services.values()) {
            service.destroy();
        }
    }

    /** Runs posted work and delivers started services' intents until the app is quiet. */
    void settle() {
        idle();
        // After each delivery the looper idles, so work that intent posted runs and may start
        // further services, which the loop then picks up.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            ServiceController<Service> controller = service(intent.getComponent());
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            } else if (controller.get() instanceof IntentService) {
                try {
                    Method handle = controller.get().getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(controller.get(), intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                // Start flags 0 and start id 1 for every delivery.
                controller.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    static void idle() {
        // Runs what is queued on the main looper now without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
