package com.allero.privatebrowser.activity;

/**
 * Base of the screens that keep the theme's action bar (getSupportActionBar() is non-null).
 */
public class BaseActionBarActivity extends BaseActivity {
}
