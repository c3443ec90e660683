/*
 * First-run screen that offers to set up a PIN lock. Skip asks for confirmation in a dialog, then
 * records that the prompt was shown and opens the browser. Setup starts PinSetActivity for a
 * result, and only RESULT_OK for that request code turns on the pin-lock preference, records the
 * prompt and opens the browser. A cancelled setup leaves the user here with nothing recorded.
 */
package com.allero.privatebrowser.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.allero.privatebrowser.Constants;
import com.allero.privatebrowser.Dao;
import com.allero.privatebrowser.R;
import com.github.browep.dsdi.DependencySupplier;

import javax.inject.Inject;

public class PromptPinSetupActivity extends AppCompatActivity {

    @Inject
    Dao dao;

    @OnClick(R.id.skip_btn)
    public void skipOnClick() {

        new AlertDialog.Builder(this)
                .setMessage(R.string.setup_pin_later_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        markAsPrompted();
                        startActivity(new Intent(PromptPinSetupActivity.this, WebBrowserActivity.class));
                        finish();
                    }
                })
                .create()
                .show();

    }

    /**
     * Stores the PROMPTED_PIN_SETUP flag as true; apply writes the change asynchronously.
     */
    void markAsPrompted() {
        dao.getSharedPreferences().edit().putBoolean(Dao.Companion.getPROMPTED_PIN_SETUP(), true).apply();
    }

    @OnClick(R.id.setup_btn)
    public void setupOnClick() {
        startActivityForResult(new Intent(this, PinSetActivity.class), Constants.PIN_SET_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other request code or result is passed to the superclass.
        if (requestCode == Constants.PIN_SET_REQUEST_CODE && RESULT_OK == resultCode) {
            dao.getSharedPreferences().edit().putBoolean(getString(R.string.key_use_pin_lock), true).apply();
            markAsPrompted();
            startActivity(new Intent(PromptPinSetupActivity.this, WebBrowserActivity.class));
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pin_prompt_setup);
        // Binding wires the two buttons, and the injection on the next line fills dao, which both
        // click paths need before they run.
        ButterKnife.bind(this);
        ((DependencySupplier.CanInject)getApplicationContext()).inject(this);

    }
}
