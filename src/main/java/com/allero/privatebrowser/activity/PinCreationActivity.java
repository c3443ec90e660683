/*
 * Creates a passcode in two steps on the lock screen base. The first full entry is stored and the
 * screen asks for confirmation. A matching second entry either launches the NEXT_INTENT extra, if
 * it is present and belongs to this package, or returns the PIN to the caller. A mismatch resets
 * to the first step. If a BUCKET_ID extra is present, it is pushed into application-wide state
 * after confirmation.
 */
package com.allero.privatebrowser.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.R;

import java.util.LinkedList;

import timber.log.Timber;

public class PinCreationActivity extends LockScreenBaseActivity {

    public static final String PIN_KEY = "pin_key";
    public static final String TAG = PinCreationActivity.class.getCanonicalName();
    public static final String BUCKET_ID = "bucket_id";
    public static final String IS_UPDATING = "is_updating";

    /**
     * Null during the first entry and holds the first PIN during confirmation, so it acts as the
     * step flag for onFullPinEntered.
     */
    private String firstPin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenTitle.setText(getString(R.string.set_passcode));
    }

    @Override
    protected void onFullPinEntered() {
        if (firstPin == null) {
            firstPin = getCurrentEnteredPin();
            // A fresh empty list clears the typed digits so confirmation starts blank, and
            // updateAsterisks redraws the indicators for the empty entry.
            enteredPin = new LinkedList<>();
            screenTitle.setText(R.string.confirm_passcode);
            updateAsterisks();
            instructionText.setVisibility(View.GONE);
        } else if (firstPin.equals(getCurrentEnteredPin())) {
            String pinKey = getIntent().getStringExtra(PIN_KEY);
            Timber.d("setting pin for: " + pinKey);

            // update the app wide bucket id if the lock screen was to set the bucket pin
            String bucketId = getIntent().getStringExtra(BUCKET_ID);
            if (bucketId != null) {
                Application.getInstance().setBucketId(bucketId);
                Timber.d("setting bucket id to: " + bucketId);
            }

            Intent intent = (Intent) getIntent().getExtras().get(NEXT_INTENT);
            if (intent != null) {
                Timber.d("next intent was not null, starting: " + intent.getComponent());
                // The intent is started only when it resolves to this package, and its URI grant
                // flags are removed first. The activity finishes either way, so an intent for
                // another app ends the flow without launching anything.
                if (isOwnActivity(intent)) {
                    intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    startActivity(intent);
                }
                finish();
            } else {
                // The incoming intent is reused as the result, so the caller gets back its own
                // extras plus PIN_KEY and the confirmed PIN under "pin".
                Intent resultIntent = getIntent();
                resultIntent.putExtra(PIN_KEY, pinKey);
                resultIntent.putExtra("pin", firstPin);

                setResult(RESULT_OK, resultIntent);
                finish();
            }
        } else {
            // On a mismatch both the stored first PIN and the current digits are thrown away, and
            // the screen returns to the set-passcode step, so both entries must be made again.
            firstPin = null;
            enteredPin = new LinkedList<>();
            updateAsterisks();
            screenTitle.setText(R.string.set_passcode);
            instructionText.setVisibility(View.VISIBLE);
        }
    }

    private boolean isOwnActivity(Intent intent) {
        ComponentName component = intent.resolveActivity(getPackageManager());
        return component != null && getPackageName().equals(component.getPackageName());
    }
}
