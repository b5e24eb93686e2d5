/*
 * Opens the activity named by the screen property through ScreenHost and waits on the value its
 * open call gives. It then prints the title, the recycler rows and the player line, and draws the
 * window's decor view into a bitmap saved as a PNG. The text helper serves both the row lookups
 * and the activity lookups.
 */
package com.pelveren.claudia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): opens a screen (-Dscreen=Audio586951 or Audio586954) as a user opens it,
 * with ScreenHost in the host's part, lets it settle, prints what it shows and saves
 * target/screen-NAME.png. Not a test: it asserts nothing, and its name keeps it out of the
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Without -Dscreen this falls back to Audio586951.
        String name = System.getProperty("screen", "Audio586951");
        ScreenHost host = new ScreenHost();
        // The property is joined to the package name, so an unknown name throws
        // ClassNotFoundException before anything is printed.
        Class<Activity> screen = (Class<Activity>) Class.forName("com.pelveren.claudia." + name);
        Activity activity = host.open(screen, new Intent(host.app, screen)).get();

        System.out.println("title: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildCount counts only the row views currently attached, not the adapter's items, so
        // rows off screen are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("row " + i + ": " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
        }
        System.out.println("player: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total));

        View root = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException when the width or height is zero, so the
        // decor view must already have been laid out by this point.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // folder does not exist there.
        String file = "target/screen-" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    /**
     * parent must be an Activity or a View, because any other object fails the cast in the else
     * branch.
     */
    private static CharSequence text(Object parent, int id) {
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText();
    }
}
