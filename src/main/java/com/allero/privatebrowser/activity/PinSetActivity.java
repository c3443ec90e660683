/*
 * Sets a PIN in two entries on the PIN pad. The first complete entry is stored, and the second
 * must match it before Security.setPin saves the PIN and RESULT_OK is returned. A mismatch shows
 * an error but keeps the first entry, so only the confirmation has to be retried. Pressing back
 * returns RESULT_CANCELED.
 */
package com.allero.privatebrowser.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.andrognito.pinlockview.PinLockListener;
import com.allero.privatebrowser.Dao;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.security.Security;
import com.github.browep.dsdi.DependencySupplier;

import javax.inject.Inject;

public class PinSetActivity extends PinActivity {

    @Inject
    Security security;

    @Inject
    Dao dao;

    /**
     * Null until the first complete entry and not reset after a mismatch, so every later entry is
     * compared with that first PIN.
     */
    private String initialPinEntry = null;

    private PinLockListener mPinLockListener = new PinLockListener() {
        @Override
        public void onComplete(String pin) {

            if (initialPinEntry == null) {
                textView.setText(R.string.confirm_pin);
                initialPinEntry = pin;
            } else if (initialPinEntry.equals(pin)) {
                security.setPin(pin);
                Toast.makeText(PinSetActivity.this, getString(R.string.pin_set), Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                textView.setText(R.string.pins_do_not_match);
                textView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            }

        }

        @Override
        public void onEmpty() {

        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {
            // Any digit change restores the normal text colour after a red mismatch warning, while
            // the message text stays until the next complete entry.
            textView.setTextColor(getResources().getColor(R.color.mine_shaft));
        }
    };

    @Override
    public void onBackPressed() {
        // The cancel code is set before super.onBackPressed finishes the activity, so the caller
        // receives it.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((DependencySupplier.CanInject)getApplicationContext()).inject(this);

        mPinLockView.setPinLockListener(mPinLockListener);

        textView.setText(R.string.set_pin);

    }
}
