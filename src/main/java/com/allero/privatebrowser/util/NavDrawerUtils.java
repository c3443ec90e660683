/*
 * Shared navigation drawer wiring for activities implementing NavDrawerable. The host forwards its
 * lifecycle calls here: doOnCreate sets the container layout, stores the DrawerLayout and an
 * ActionBarDrawerToggle on the host, and adds NavDrawerFragment. doOnPostCreate syncs the toggle,
 * doOnOptionsItemSelected lets the toggle take drawer button taps, and doCloseDrawer closes open
 * drawers. The later helpers read the layout and toggle back through the host's getters, so
 * doOnCreate must run first.
 */
package com.allero.privatebrowser.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.fragment.NavDrawerFragment;

public class NavDrawerUtils
{
	public static final String TAG = NavDrawerUtils.class.getName();

	public static void doOnCreate(final NavDrawerable navDrawerable, Bundle savedInstanceState)
	{
		navDrawerable.setContentView(R.layout.activity_nav_drawer_container);
		navDrawerable.setDrawerLayout(navDrawerable.findViewById(R.id.drawer_layout));

		// The host is cast to Activity, so every NavDrawerable passed here must be an Activity.
		navDrawerable.setDrawerToggle(new ActionBarDrawerToggle((Activity) navDrawerable, navDrawerable.getDrawerLayout(), R.string.drawer_open, R.string.drawer_closed)
			{

				/**
				 * Called when a drawer has settled in a completely closed state.
				 */
				public void onDrawerClosed(View view)
				{
					super.onDrawerClosed(view);
					// creates call to onPrepareOptionsMenu()
					navDrawerable.invalidateOptionsMenu();
				}

				/**
				 * Called when a drawer has settled in a completely open state.
				 */
				public void onDrawerOpened(View drawerView)
				{
					super.onDrawerOpened(drawerView);
					// creates call to onPrepareOptionsMenu()
					navDrawerable.invalidateOptionsMenu();
				}
			}

		);

		// Set the drawer toggle as the DrawerListener
		navDrawerable.getDrawerLayout().setDrawerListener(navDrawerable.getDrawerToggle());

		// Only on a fresh start, because after recreation the fragment manager restores the
		// existing NavDrawerFragment and adding it again would create a second one.
		if (savedInstanceState == null)
		{
			navDrawerable.getSupportFragmentManager().beginTransaction().add(R.id.left_drawer, new NavDrawerFragment(), "tag").commit();
		}
	}

	public static void doCloseDrawer(NavDrawerable navDrawerable)
	{
		navDrawerable.getDrawerLayout().closeDrawers();
	}

	public static boolean doOnOptionsItemSelected(NavDrawerable navDrawerable, MenuItem item)
	{
		// True when the toggle handled the item (the drawer button), telling the host to stop
		// processing it.
		return navDrawerable.getDrawerToggle().onOptionsItemSelected(item);
	}

	public static void doOnPostCreate(NavDrawerable navDrawerable)
	{
		// Belongs in onPostCreate, after state restore, so the toggle indicator matches whether
		// the drawer is open.
		navDrawerable.getDrawerToggle().syncState();
	}

	/**
	 * Mostly methods an AppCompatActivity already provides, plus storage for the layout and toggle
	 * that doOnCreate creates.
	 */
	public interface NavDrawerable
	{

		<E extends View> E findViewById(int id);

		DrawerLayout getDrawerLayout();

		void setDrawerLayout(DrawerLayout layout);

		ActionBarDrawerToggle getDrawerToggle();

		void setDrawerToggle(ActionBarDrawerToggle drawerToggle);

		FragmentManager getSupportFragmentManager();

		boolean onOptionsItemSelected(MenuItem item);

		void invalidateOptionsMenu();

		void setContentView(int id);

		void closeDrawer();
	}
}
