/*
 * Shared setup for the app's pages. onCreate has the subclass inflate its layout through
 * setContentView(int), which nests it inside the drawer layout. It then sets up the toolbar and
 * either locks the drawer shut on a detail page or fills it with the top-level pages. A tap in the
 * drawer starts the chosen page by class name, bringing an existing instance to the front.
 * onPostCreate reads toolbar colors from theme attributes, passes them to the overridable
 * onToolbarSwatchReady, and then calls onDelayedAdLoad. Home and Back close or toggle the drawer
 * before they finish the page.
 */
package com.mivorio.dev455392.app1073054;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the app's pages: it wraps the page's layout in the navigation drawer under the
 * toolbar, lists the top-level pages of R.array.activity_000_classes in the drawer, and shows Up
 * instead of the drawer on a detail page.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Class names in drawer order. The click listener indexes this list by list position, so it
     * must stay parallel to the titles given to the adapter.
     */
    private final List<String> drawerClassNames = new ArrayList<>();

    /**
     * onCreate looks up R.id.toolbar and R.id.drawer_layout right after this call, so the page's
     * layout must be in place when it returns.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            // Home shows on every top-level page, and on a detail page only when isParentReachable
            // is true.
            getSupportActionBar().setDisplayHomeAsUpEnabled(!isDetailActivity() || isParentReachable());
        } else {
            toolbar.setVisibility(View.GONE);
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (isDetailActivity()) {
            // A detail page builds no toggle, so drawerToggle stays null, and
            // onOptionsItemSelected then treats Home as finishing the page.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            setUpDrawer(toolbar);
        }
        Log.d("MivorioActivity", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    private void setUpDrawer(Toolbar toolbar) {
        List<String> titles = new ArrayList<>();
        String[] classNames = getParentClassNamesArray();
        // Titles come from AppInfo by index, so entry i of the class array must match page name i.
        for (int i = 0; i < classNames.length; i++) {
            drawerClassNames.add(classNames[i]);
            titles.add(AppInfo.getActivityName(this, i));
        }
        ListView list = (ListView) findViewById(R.id.drawer_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                openPage(drawerClassNames.get(position));
            }
        });
        // The toolbar is passed to the toggle only when it was made the action bar.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, isToolbarEnabled() ? toolbar : null, R.string.open_drawer, R.string.close_drawer);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState makes the toggle icon match whether the drawer is open or closed right now.
        drawerToggle.syncState();
    }

    private void openPage(String className) {
        // Choosing the page already shown only closes the drawer.
        if (className.equals(getClass().getName())) {
            return;
        }
        try {
            Intent intent = new Intent(this, Class.forName(className));
            // REORDER_TO_FRONT brings a running instance of the page forward instead of stacking a
            // second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            // An unknown class name is logged, and the tap does nothing more.
            Log.e("MivorioActivity", "No page " + className, e);
        }
    }

    /** Puts the page's layout into the content frame under the toolbar, beside the drawer. */
    @Override
    public void setContentView(int layoutResID) {
        // Every page layout goes through R.layout.drawer first; the page's own layout is then
        // inflated into content_frame and attached to it.
        super.setContentView(R.layout.drawer);
        ViewGroup frame = (ViewGroup) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(layoutResID, frame, true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 stands for no color, and onToolbarSwatchReady leaves the toolbar's own color for that
        // value.
        int textColor = -1;
        int toolbarStyle = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        // A theme without toolbar_theme yields 0, so the text color stays -1.
        if (toolbarStyle != 0) {
            TypedArray style = ThemeAttrs.obtainStyle(this, toolbarStyle);
            textColor = ThemeAttrs.getForegroundColor(style);
            // The TypedArray is recycled as soon as the color has been read.
            style.recycle();
        }
        onToolbarSwatchReady(ThemeAttrs.getColor(this, R.attr.colorPrimary), textColor);
        onDelayedAdLoad();
    }

    protected void onToolbarSwatchReady(int color, int textColor) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (color != -1) {
            toolbar.setBackgroundColor(color);
        }
        if (textColor != -1) {
            toolbar.setTitleTextColor(textColor);
        }
    }

    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // On a top-level page the toggle consumes Home to open or close the drawer. Home
            // finishes the page only when there is no toggle or the toggle declines.
            if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
            // A detail page goes back to the list that opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the page only on the next press.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /** Tells whether a page's parent pages, the top-level pages other than itself, can be reached. */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * Walks the parent class names, skips the page's own class, and returns true at the first
         * one that loads with Class.forName. The activity must be a MivorioActivity, or the cast
         * throws ClassCastException.
         */
        boolean isReachable(Activity activity, String navStyle) {
            for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                if (!className.equals(activity.getClass().getName())) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException ignored) {
                    }
                }
            }
            return false;
        }
    }
}
