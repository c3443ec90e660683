/*
 * Action-bar activity with a navigation drawer whose setup and behavior live in NavDrawerUtils.
 * This class only stores the DrawerLayout and toggle that reach it through the setters. It
 * forwards create, post-create, option-selection and close calls to the helper. Back closes an
 * open start drawer before falling back to the normal behavior.
 */
package com.allero.privatebrowser.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.allero.privatebrowser.util.NavDrawerUtils;

public class BaseNavDrawerActivity extends BaseActionBarActivity implements NavDrawerUtils.NavDrawerable {
    public static final String TAG = BaseNavDrawerActivity.class.getCanonicalName();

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

    @Override
    public void onBackPressed() {
        // getDrawerLayout returns whatever setDrawerLayout stored; if nothing was stored yet, this
        // call throws NullPointerException.
        if (getDrawerLayout().isDrawerOpen(GravityCompat.START)) {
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
        // The helper's result is returned as is, with no fallback to the superclass handler,
        // unlike BaseNoActionBarDrawerActivity.
        return NavDrawerUtils.doOnOptionsItemSelected(this, item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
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
