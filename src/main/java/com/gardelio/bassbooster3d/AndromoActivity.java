/*
 * Base activity that fixes the order in which every screen is set up. onCreate has the subclass
 * set its layout, then installs R.id.toolbar as the action bar. onPostCreate runs once the
 * subclass's own onCreate has finished; it resolves the toolbar colours from the theme and starts
 * the delayed ad load. Parent navigation rests on getParentClassNamesArray: parentClass turns its
 * first entry into a Class, and both ParentChecker and the Up handling in onOptionsItemSelected
 * use it. Subclasses supply the analytics labels, the colour handling and the toolbar switches
 * through the abstract methods.
 */
package com.gardelio.bassbooster3d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens. onCreate lets the screen set its content, then puts up R.id.toolbar as the
 * action bar, with the Up arrow when a parent screen can be reached. Once the screen's own
 * onCreate has run, it hands over the toolbar colours and asks for the delayed ad.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Set by onDelayedAdLoad. If a subclass reaches this onDelayedAdLoad before onPostCreate, for
     * example from its own onCreate, onPostCreate skips its own call.
     */
    private boolean adRequested;

    /**
     * Tells whether the parent screen, the first class that getParentClassNamesArray names, exists.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String flavour) {
            return parentClass(activity) != null;
        }
    }

    /**
     * Returns null in three cases: the activity is not an AndromoActivity, it names no parent, or
     * the first name does not load as a class. Only names[0] is ever tried, so later entries never
     * act as a fallback.
     */
    static Class<?> parentClass(Activity activity) {
        if (activity instanceof AndromoActivity) {
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names != null && names.length > 0) {
                try {
                    return Class.forName(names[0]);
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
        }
        return null;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * The toolbar's background and text colours; -1 stands for none.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /**
     * Sets the screen's layout; onCreate calls it first.
     */
    protected abstract void setContentView();

    /**
     * Called once, after the screen has been created, when ads may be loaded.
     */
    public void onDelayedAdLoad() {
        adRequested = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before findViewById, because R.id.toolbar is not in the view
        // tree until the layout is set.
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The Up arrow only appears when the subclass reports its parent as reachable. The
                // click itself is handled in onOptionsItemSelected.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A result of 0 means the theme sets no toolbar_theme. In that case textColor becomes -1,
        // the "none" value that onToolbarSwatchReady takes.
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        int textColor = toolbarTheme != 0 ? ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme)) : -1;
        // The background is always the theme's colorPrimary, while the text colour may be -1.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), textColor);
        if (!adRequested) {
            onDelayedAdLoad();
        }
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Finishes the menu that the screen has inflated. The flag is not used.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = parentClass(this);
        // Up is handled here only when a parent class resolves; otherwise the item goes to super.
        // FLAG_ACTIVITY_CLEAR_TOP reuses a parent already in the task and drops the screens above
        // it, and finish removes this one.
        if (item.getItemId() == android.R.id.home && parent != null) {
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
