/*
 * Drawer activity built on BaseActivity instead of the action-bar base. It keeps the DrawerLayout
 * and toggle given to its setters and delegates the drawer lifecycle steps to NavDrawerUtils. Back
 * closes an open drawer, and menu items the helper does not handle go to the superclass.
 * onPostCreate configures the support action bar, so a subclass must install one during onCreate,
 * as CurrentDownloadsActivity does with its toolbar.
 */
package com.allero.privatebrowser.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.allero.privatebrowser.util.NavDrawerUtils;

public class BaseNoActionBarDrawerActivity extends BaseActivity implements NavDrawerUtils.NavDrawerable {

    public static final String TAG = BaseNoActionBarDrawerActivity.class.getCanonicalName();

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    public void closeDrawer() {
        NavDrawerUtils.doCloseDrawer(this);
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    @Override
    public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    /**
     * Only the start-edge drawer counts, and a DrawerLayout must already be stored.
     */
    protected boolean isDrawerOpen() {
        return getDrawerLayout().isDrawerOpen(GravityCompat.START);
    }

    @Override
    public void onBackPressed() {

        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavDrawerUtils.doOnCreate(this, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (NavDrawerUtils.doOnOptionsItemSelected(this, item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so a toolbar a subclass set as the support action bar there already
        // exists; without one, getSupportActionBar returns null and this line throws.
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        NavDrawerUtils.doOnPostCreate(this);
    }

    @Override
    public void setDrawerLayout(DrawerLayout mDrawerLayout) {
        this.mDrawerLayout = mDrawerLayout;
    }

    @Override
    public void setDrawerToggle(ActionBarDrawerToggle mDrawerToggle) {
        this.mDrawerToggle = mDrawerToggle;
    }

}
