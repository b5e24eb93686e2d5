/*
 * Base for the app's screens. onCreate first calls the subclass's setContentView hook so the
 * layout exists, then, if the screen enables it, turns the layout's toolbar into the support
 * action bar and shows the up arrow according to isParentReachable. A press on that arrow is
 * handled in onOptionsItemSelected by finishing the screen. ParentChecker lets a screen answer
 * isParentReachable from getParentClassNamesArray, with each answer cached by key so the package
 * manager is asked only once per key.
 */
package com.pelveren.claudia;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens. It lets the screen set its layout through the setContentView() hook,
 * makes the layout's toolbar the action bar, with an up arrow when a parent screen can be
 * reached, and declares the hooks each screen answers.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether any of an activity's parent screens is declared in this app. Each answer is
     * kept under its key, so a checker shared by all instances of a screen asks the package
     * manager only once.
     */
    public static class ParentChecker {
        /**
         * Answers cached by the caller's key. A false answer is stored as well as a true one, so a
         * parent that is absent is never looked up again for that key.
         */
        private final Map<String, Boolean> answers = new HashMap<String, Boolean>();

        public boolean isReachable(AndromoActivity activity, String key) {
            // A null here means the key was never asked; a stored Boolean.FALSE is a real answer.
            Boolean reachable = answers.get(key);
            if (reachable == null) {
                reachable = false;
                // Stops at the first parent class that the package manager knows. An empty array
                // leaves the answer false. getActivityInfo throws NameNotFoundException for a
                // class this package does not declare, which is how a missing parent is told
                // apart.
                for (String className : activity.getParentClassNamesArray()) {
                    try {
                        activity.getPackageManager().getActivityInfo(
                                new ComponentName(activity, className), 0);
                        reachable = true;
                        break;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not a screen of this app; try the next one.
                    }
                }
                answers.put(key, reachable);
            }
            return reachable;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the layout set, findViewById below would return null, and the toolbar step would
        // be skipped with no error.
        setContentView();

        if (isToolbarEnabled()) {
            // A layout with no view of this id is tolerated: the null check skips the action bar
            // set-up instead of failing.
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // Read back after setSupportActionBar, so this is the action bar made from the
                // toolbar.
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // isParentReachable is asked on every creation of the screen.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * The up arrow leaves the screen, back to the parent it came from.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish removes this screen from its task instead of starting the parent anew, so no
            // parent intent is built.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends a screen's menu set-up, once it has inflated its own items with inflater.
     * addOwnItems asks for the base's items as well; the base has none to add.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        // The result is the framework's onCreateOptionsMenu answer for menu, whose true value lets
        // the menu be shown.
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleId) {
        // The title goes to the activity, whose action bar shows it once the toolbar has been set
        // up.
        setTitle(titleId);
    }

    /**
     * Called by the ad network bridge when an ad that was put off may load now.
     */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** Whether the layout's toolbar (id toolbar) becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Whether the toolbar shows the up arrow. */
    protected abstract boolean isParentReachable();

    /** Class names of the screens this one is reached from. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the screen shows one item of a list rather than a list. */
    protected abstract boolean isDetailActivity();

    /** Whether the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called with colours picked for the toolbar (-1 for none): its background and the colour
     * of what is drawn on it.
     */
    protected abstract void onToolbarSwatchReady(int primary, int primaryDark);

    /** The screen's name in usage reports. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's kind in usage reports. */
    protected abstract String getActivityTypeForAnalytics();
}
