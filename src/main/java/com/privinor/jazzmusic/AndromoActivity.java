/*
 * Base for the app's screens: onCreate installs the subclass's layout, then the toolbar and the up
 * button, and onPostCreate reads the toolbar colours from the theme and hands them to
 * onToolbarSwatchReady. Subclasses answer the abstract questions that steer these steps, such as
 * whether a toolbar exists and whether a parent can be reached. The up button simply finishes the
 * screen, and ParentResolver decides reachability from the parent class names each screen reports.
 */
package com.privinor.jazzmusic;

import android.app.Activity;
import android.app.ActionBar;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * AndromoActivity is the base of the app's screens: it sets the layout, the toolbar as action bar
 * with the up button, and reports the toolbar's colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar is looked up, since findViewById searches
        // the content view.
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                // When no toolbar view is found the support action bar is not set here, so the
                // null check below matters.
                setSupportActionBar(toolbar);
            }
        }
        if (isParentReachable()) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /** The toolbar's colours are reported once the subclass has built its views in onCreate. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final int backgroundColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // A toolbar_theme of 0 means no theme is set, and the tint then falls back to fully opaque
        // white in ARGB.
        final Resources.Theme theme = toolbarTheme != 0 ? ThemeUtils.getTheme(this, toolbarTheme) : null;
        final int tintColor = theme != null ? ThemeUtils.getTintColor(theme) : 0xFFFFFFFF;
        onToolbarSwatchReady(backgroundColor, tintColor);
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Checked in onCreate before the R.id.toolbar lookup; false skips setSupportActionBar.
     */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names (without the package) of the screens this one can go up to. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Gates both the up arrow in onCreate and its handling in onOptionsItemSelected, so it should
     * give the same answer on every call.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /** Called once with the toolbar's background and tint colours. */
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
    }

    /** Shows the string as the action bar title, or as the window title when there is none. */
    protected void setToolbarTitle(int resId) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(resId));
        } else {
            setTitle(resId);
        }
    }

    /** Finishes the screen's menu after the subclass has inflated its items. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Up finishes this screen instead of starting the parent, so whatever screen is below
            // it on the back stack is shown.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent screen to go up to. */
    public static class ParentResolver {

        /** True when the activity names a parent screen other than itself. */
        boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            final String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names != null) {
                // An array holding only the activity's own simple name gives false, and so does a
                // null array; one other name anywhere in it gives true.
                final String own = activity.getClass().getSimpleName();
                for (String name : names) {
                    if (!own.equals(name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
