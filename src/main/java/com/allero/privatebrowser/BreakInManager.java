/*
 * Collects a break-in report: a photo, the device's last known location, a type and a time, saved
 * in the BREAK_IN_BUCKET store. create() makes a temp jpg in the cache folder and mutes the system
 * audio stream. It also starts a Google API location connection and listens for a CAMERA_READY
 * local broadcast, which triggers the picture request. persist() fills in the report when the
 * record-break-ins preference is on and saves it through locationFound once a location, real or
 * empty, is known; persist and the connection callbacks meet through mLastLocation and
 * onLastLocationFoundRunnable. shutdown() removes the broadcast receiver.
 */
package com.allero.privatebrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allero.privatebrowser.model.BreakInReport;
import com.colintmiller.simplenosql.NoSQL;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.OperationObserver;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class BreakInManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = BreakInManager.class.getCanonicalName();
    private Context context;
    private BreakInReport breakInReport;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Null until a connection callback runs; afterwards never null, since both callbacks
     * substitute an empty Location.
     */
    private Location mLastLocation;
    /**
     * Set by persist when no location is known yet; run by onConnected or onConnectionFailed to
     * save the report.
     */
    private Runnable onLastLocationFoundRunnable;
    private boolean imageSaved = false;
    /**
     * Cache-folder file the camera writes the picture to; locationFound copies it to the report's
     * path. It stays null if creating it failed.
     */
    private File tempOutFile = null;

    /**
     * The onSaved passed to the latest persist call; the camera-ready receiver may run it as well.
     */
    private Runnable onBreakInReportSaved;

    /**
     * On CAMERA_READY, it asks for a picture to be written to tempOutFile, then runs the onSaved
     * that persist stored before the request. imageSaved only means the request was broadcast,
     * not that the file has been written.
     */
    private BroadcastReceiver onCameraReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent takePicIntent = new Intent("com.github.browep.privatephotovault.TAKE_PICTURE");
            takePicIntent.putExtra(Constants.PICTURE_OUT_FILE, tempOutFile.getAbsolutePath());
            LocalBroadcastManager.getInstance(context).sendBroadcast(takePicIntent);
            imageSaved = true;
            if (onBreakInReportSaved != null) {
                onBreakInReportSaved.run();
            }
        }
    };

    /**
     * Only create() calls this; the receiver it registers stays registered until shutdown.
     */
    private BreakInManager(Context context) {
        this.context = context;
        this.breakInReport = new BreakInReport();
        try {
            tempOutFile = File.createTempFile("temp-break-in", ".jpg", context.getCacheDir());
        } catch (IOException e) {
            Timber.e(e);
        }
        buildGoogleApiClient();

        LocalBroadcastManager.getInstance(context).registerReceiver(onCameraReadyReceiver, new IntentFilter("com.github.browep.privatephotovault.CAMERA_READY"));
    }

    public static BreakInManager create(Context context) {
        BreakInManager breakInManager = new BreakInManager(context);
        breakInManager.createBreakInReport();
        return breakInManager;
    }

    /**
     * Mutes the system audio stream and nothing else; the report object itself comes from the
     * constructor. Any failure is logged and ignored.
     */
    private void createBreakInReport() {

        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
        } catch (Exception e) {
            Timber.e(e);
        }

    }

    /**
     * connect() returns at once; the outcome arrives later through onConnected or
     * onConnectionFailed on this object.
     */
    protected synchronized void buildGoogleApiClient() {
        Timber.d("buildGoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * Needs persist to have set the report's file path first, since it copies tempOutFile there. A
     * null location leaves lat and lng unset, but the empty Location the callbacks supply is
     * non-null, so its 0.0 coordinates are copied. Copy errors are logged and the report is still
     * saved under a fresh UUID key, so each call adds a new entry.
     */
    public void locationFound(Location lastLocation) {
        Timber.v("running locationFound");
        if (lastLocation != null) {
            breakInReport.setLat(lastLocation.getLatitude());
            breakInReport.setLng(lastLocation.getLongitude());
        }

        FileOutputStream fileOutputStream = null;
        FileInputStream fileInputStream = null;
        try {
            fileOutputStream = new FileOutputStream(breakInReport.getFilePath());
            fileInputStream = new FileInputStream(tempOutFile);
            IOUtils.copy(fileInputStream, fileOutputStream);
        } catch (IOException e) {
            Timber.e(e);
        } finally {
            IOUtils.closeQuietly(fileInputStream);
            IOUtils.closeQuietly(fileOutputStream);
        }

        Timber.v("saving breakin report");
        NoSQLEntity<BreakInReport> breakInReportNoSQLEntity = new NoSQLEntity<>(Application.BREAK_IN_BUCKET, UUID.randomUUID().toString(), breakInReport);
        NoSQL.with(context).using(BreakInReport.class).bucketId(Application.BREAK_IN_BUCKET).addObserver(new OperationObserver() {
            @Override
            public void hasFinished() {
                Timber.d("breakin report saved: " + breakInReport);
            }
        }).save(breakInReportNoSQLEntity);
    }


    @Override
    public void onConnected(Bundle bundle) {
        Timber.v("onConnected");
        // The fused provider's cached fix, which is null when none is cached.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        Timber.v("lastLocation: " + mLastLocation);

        if (mLastLocation == null) {
            // An empty placeholder keeps persist from waiting forever; its latitude and longitude
            // are 0.0.
            mLastLocation = new Location((String) null);
        }
        if (onLastLocationFoundRunnable != null) {
            onLastLocationFoundRunnable.run();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Timber.e("onConnectionFailed: " + connectionResult);
        // As in onConnected without a last location: the report is saved without one, now if
        // persist deferred it, or at persist.
        mLastLocation = new Location((String) null);
        if (onLastLocationFoundRunnable != null) {
            onLastLocationFoundRunnable.run();
        }
    }


    @Override
    public void onConnectionSuspended(int i) {
        Timber.w("onConnectionSuspended: " + i);
    }

    public void persist(BreakInReport.Type type, Runnable onSaved) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences.getBoolean(context.getString(R.string.record_breakins_key), false)) {
            breakInReport.setType(type);
            // The target file is in the break-in media folder, named with the current time in
            // milliseconds.
            breakInReport.setFilePath(new File(Application.getInstance().getBreakInReportMediaDir(), "break-in-" + System.currentTimeMillis() + ".jpg").getAbsolutePath());
            breakInReport.setDateTaken(System.currentTimeMillis());
            onBreakInReportSaved = onSaved;
            // onSaved runs here only when the picture request was already sent; otherwise the
            // camera-ready receiver runs it once it sends the request.
            if (imageSaved) {
                Timber.d("image is already saved, running on save");
                if (onBreakInReportSaved != null) {
                    onBreakInReportSaved.run();
                }
            }

            // The report is saved now if a location (possibly empty) is known. Otherwise it waits
            // for onConnected or onConnectionFailed.
            if (mLastLocation != null) {
                locationFound(mLastLocation);
            } else {
                onLastLocationFoundRunnable = new Runnable() {
                    @Override
                    public void run() {
                        locationFound(mLastLocation);
                    }
                };
            }
        } else {
            Timber.d("not saving break-ins");

            // With recording off, no report is filled or saved, but onSaved still runs right away.
            if (onSaved != null) {
                onSaved.run();
            }
        }
    }

    /**
     * Unregisters the camera-ready receiver; any exception is logged and not rethrown.
     */
    public void shutdown() {
        Timber.d("shutdown");
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onCameraReadyReceiver);
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
