/*
 * Gates entry to the app with the stored PIN. onCreate goes straight to the browser when security
 * is disabled or no PIN is stored; otherwise each complete entry is checked with
 * Security.validatePin. A valid PIN opens the browser for launcher starts (ACTION_MAIN) or the
 * NEXT_INTENT extra for other starts, then closes this screen. An invalid PIN shows an error until
 * the next digit change, and the back button does not dismiss the screen.
 */
package com.allero.privatebrowser.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.andrognito.pinlockview.PinLockListener;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.security.Security;
import com.github.browep.dsdi.DependencySupplier;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinPromptActivity extends PinActivity {

    private static final Logger logger = LoggerFactory.getLogger(PinPromptActivity.class);

    /**
     * ShareReceiveActivity uses this key to route the user to the gallery after the PIN is
     * entered.
     */
    public static final String NEXT_INTENT = "next_intent";

    @Inject
    Security security;

    private PinLockListener mPinLockListener = new PinLockListener() {
        @Override
        public void onComplete(String pin) {
            boolean isValid = security.validatePin(pin);
            logger.debug("checking pin, isValid: " + isValid);

            if (isValid) {
                // A launcher start always goes to the browser, whatever extras the intent carries.
                if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
                    startActivity(new Intent(PinPromptActivity.this, WebBrowserActivity.class));
                } else if (getIntent() != null && getIntent().getExtras() != null) {
                    Intent nextIntent = (Intent) getIntent().getExtras().get(NEXT_INTENT);
                    if (nextIntent != null && isOwnActivity(nextIntent)) {
                        nextIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        startActivity(nextIntent);
                    }
                }
                finish();
            } else {
                // The error text and accent colour stay until onPinChange fires on the next digit
                // and restores the prompt.
                textView.setText(R.string.incorrect_pin);
                textView.setTextColor(getResources().getColor(R.color.colorAccent));
            }
        }

        @Override
        public void onEmpty() {

        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {
            textView.setText(R.string.enter_pin);
            textView.setTextColor(getResources().getColor(android.R.color.black));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((DependencySupplier.CanInject)getApplicationContext()).inject(this);

        // Injection has just filled security, so it must stay before this check. TextUtils.isEmpty
        // treats a null PIN and an empty one the same way.
        if (!security.enabled() || TextUtils.isEmpty(security.currentPin())) {
            startActivity(new Intent(this, WebBrowserActivity.class));
            finish();
        } else {
            mPinLockView.setPinLockListener(mPinLockListener);
            textView.setText(R.string.enter_pin);
        }


    }

    private boolean isOwnActivity(Intent intent) {
        ComponentName component = intent.resolveActivity(getPackageManager());
        return component != null && getPackageName().equals(component.getPackageName());
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }
}
