/*
 * Fixes the start-up order for every screen. The base onCreate has the subclass install its
 * layout, then looks up the toolbar in it, then sets the up button. After the subclass's own
 * onCreate, onPostCreate passes the toolbar colours and posts the delayed ad load. A parent counts
 * as reachable only when a class named by getParentClassNamesArray can be loaded.
 */
package com.ralvitro.atiajur;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate installs the layout through the setContentView() hook and,
 * when isToolbarEnabled says so, makes the layout's R.id.toolbar the support action bar. The up
 * button is shown when isParentReachable says a parent activity can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the parent activity named by getParentClassNamesArray.
     */
    public static class ParentResolver {

        /**
         * True when one of the activity's parent class names can be loaded. The style name is
         * not needed to find the parent.
         */
        public boolean isReachable(AndromoActivity activity, String styleName) {
            // Example: names {"x.Missing", "x.Main"}, where only x.Main exists, give true; an
            // empty array gives false.
            return findParentClass(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup, because findViewById finds nothing until a layout
        // is installed.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps whatever action bar the theme gives.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        // Null when neither the theme nor a toolbar supplies an action bar; the up button is then
        // skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The subclass's onCreate has finished here, so its views exist when the swatch hook runs.
     * There is no swatch (-1, -1), so the toolbar theme's colours apply. The delayed ad load runs
     * once, after the first start.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
        // The handler is bound to the main thread's looper, so onDelayedAdLoad runs after the
        // current main-thread work finishes, not inside onPostCreate.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Ends onCreateOptionsMenu after the subclass has inflated its items. A true hideMenu keeps
     * the menu from being shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // The && short-circuits: when hideMenu is true the superclass is never asked and the
        // result is false.
        return !hideMenu && super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once after the activity has started, when ads may be loaded. The base loads none.
     */
    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the parent activities, for up navigation.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Colours for the views that follow the toolbar; -1 means none was found.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColorPrimary);

    /**
     * Installs the activity's layout with setContentView(int).
     */
    protected abstract void setContentView();

    private static Class<?> findParentClass(AndromoActivity activity) {
        // Names are tried in array order and the first one that loads wins. Class.forName also
        // initializes the class it loads.
        for (String className : activity.getParentClassNamesArray()) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                // Try the next one
            }
        }
        return null;
    }
}
