package com.brameto.laguavrillavignemp3offline;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view and the toolbar, and calls the hooks that a
 * screen overrides.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    // The delay before the ads that are loaded after the screen shows.
    private static final long AD_LOAD_DELAY_MILLISECS = 1000;

    /**
     * Handler() binds to the looper of the creating thread, so onDelayedAdLoad runs on the main
     * thread.
     */
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen can go up to a parent: one of the classes its
     * getParentClassNamesArray names, other than its own, is part of the app.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String themeName) {
            for (String className : activity.getParentClassNamesArray()) {
                // A screen that lists itself is skipped, so it never counts as its own parent.
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // Passing false only checks that the class loads; its static initialisers do
                    // not run.
                    Class.forName(className, false, activity.getClassLoader());
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not in this app
                }
            }
            // Also reached with an empty array, the default of getParentClassNamesArray.
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar is looked up in it.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Up only finishes this screen, so the screen below on the back stack shows again.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No swatch is taken from an image here: -1 keeps the theme's colours.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume posts one load, and onPause removes it. The ad loads only if the screen
        // stays visible a full second.
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLISECS);
    }

    @Override
    protected void onPause() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // The screen's menu is inflated; addDefaultItems is kept for screens with items of their own.
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    // Sets the screen's layout.
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    // Called with a colour taken for the toolbar and its text colour; -1 for none.
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }
}
