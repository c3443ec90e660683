package com.allero.privatebrowser.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.net.webserver.WebServer;
import com.allero.privatebrowser.net.webserver.WebUtils;

import timber.log.Timber;

/**
 * Lets the user run a local web server on PORT from a toggle. The address to open is shown while
 * it runs.
 */
public class WirelessTransferActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    public static final int PORT = 8080;
    @Bind(R.id.toggle)
    ToggleButton toggleButton;

    @Bind(R.id.ip_addresses)
    TextView ipAddressTextView;

    private WebServer webServer;
    private BroadcastReceiver stopReceiver;

    /**
     * The toggle is the only switch for the server. Unchecking it from code, whether from the
     * broadcast or onStop, stops the server and resets the text.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            webServer.start();
            ipAddressTextView.setText("http://" + WebUtils.getIPAddress(true) + ":" + PORT + "/");
        } else {

            webServer.stop();
            ipAddressTextView.setText(R.string.tap_switch_instructions);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wireless_transfer);
        setSupportActionBar(findViewById(R.id.toolbar));

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ButterKnife.bind(this);

        // keep from locking
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        webServer = new WebServer(PORT, this);

        toggleButton.setOnCheckedChangeListener(this);

        // turn the toggle off when the server is told to stop
        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                toggleButton.setChecked(false);
            }
        };
        registerReceiver(stopReceiver, new IntentFilter(WebServer.STOP_SERVER_BROADCAST));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unchecking already stops the server when the toggle was on. The stop below covers the
        // case where it was not, and an exception there is only logged.
        toggleButton.setChecked(false);
        // make sure we stop the server
        try {
            webServer.stop();
        } catch (Exception e) {
            Timber.e(e);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }
}
