package com.allero.privatebrowser.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.allero.privatebrowser.Constants;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.fragment.StaticLayoutFragment;
import com.allero.privatebrowser.fragment.WelcomeSetPasscodeFragment;
import com.allero.privatebrowser.security.Security;
import com.github.browep.dsdi.DependencySupplier;

import javax.inject.Inject;

/**
 * Three-page welcome flow tracked by page: 0 intro, 1 passcode setup, 2 terms, finished by
 * onAgreed.
 */
public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String SECOND_FRAGMENT = "second_fragment";
    private static final String TAG = WelcomeActivity.class.getCanonicalName();
    @Inject
    Security security;
    private int page = 0;

    /**
     * Forward is hidden on pages 1 and 2, so leaving page 1 goes through onSetPasscode and leaving
     * page 2 through onAgreed.
     */
    private void adjustControlVisibility() {
        getSupportActionBar().getCustomView().findViewById(R.id.forward).setVisibility((page == 2 || page == 1) ? View.INVISIBLE : View.VISIBLE);
        getSupportActionBar().getCustomView().findViewById(R.id.back).setVisibility((page == 0) ? View.INVISIBLE : View.VISIBLE);
    }

    private void replaceFragment(Fragment newFragment, String tag) {
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.enter_from_right, R.animator.exit_to_left, R.animator.enter_from_left, R.animator.exit_to_right)
                .replace(R.id.fragment_container, newFragment, tag)
                .addToBackStack(null)
                .commit();
    }



    /**
     * Finished so the welcome flow is not left on the back stack under the gallery.
     */
    public void onAgreed(View view) {

        // start gallery activity
        startActivity(new Intent(this, GalleryListActivity.class));

        finish();

    }

    /**
     * Each forward step added one back-stack entry, so one pop matches one page decrement.
     */
    public void onBack(View view) {
        getFragmentManager().popBackStack();

        page--;

        adjustControlVisibility();
    }

    /**
     * System back is ignored so the back stack can only be popped through onBack, which keeps page
     * in step with the shown fragment.
     */
    @Override

    public void onBackPressed() {
        // block back button

    }

    @Override
    public void onClick(View v)

    {

        switch (v.getId()) {

            case R.id.back:
                onBack(v);
                break;

            case R.id.forward:
                onNext(v);
                break;

            default:
                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((DependencySupplier.CanInject) getApplicationContext()).inject(this);


        // The custom action bar view must be set before its back and forward buttons are looked
        // up.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        getSupportActionBar().setCustomView(R.layout.welcome_actionbar);


        setContentView(R.layout.activity_welcome);



        View customNav = getSupportActionBar().getCustomView();

        View backButton = customNav.findViewById(R.id.back);

        View forwardButton = customNav.findViewById(R.id.forward);

        backButton.setOnClickListener(this);

        forwardButton.setOnClickListener(this);

        // On recreation the fragment manager restores the current fragment, and page is restored
        // with it.
        if (savedInstanceState == null) {

            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, StaticLayoutFragment.newInstance(R.layout.fragment_first_welcome))
                    .commit();
        } else {
            page = savedInstanceState.getInt("page");
        }

        adjustControlVisibility();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", page);
    }

    public void onNext(View view) {

        // Page 2 and beyond add no fragment, but page still advances.
        switch (page) {

            case 0:
                replaceFragment(new WelcomeSetPasscodeFragment(), SECOND_FRAGMENT);

                break;

            case 1:
                // navigate to next one

                replaceFragment(StaticLayoutFragment.newInstance(R.layout.fragment_accept_terms), null);

                break;

        }

        page++;

        adjustControlVisibility();

    }

    /**
     * The PIN that PinCreationActivity returns becomes the app's PIN, and the flow goes on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.PIN_CREATION_REQUEST_CODE && resultCode == RESULT_OK) {
            security.setPin(data.getStringExtra("pin"));
            onNext(null);
        }
    }

    public void onSetPasscode(View view) {

        // Without a passcode, PinCreationActivity is opened with request code 1000. With one
        // already set, the flow skips straight to the next page.
        if (!security.enabled()) {

            // set up passcode
            Intent i = new Intent(this, PinCreationActivity.class);
            i.putExtra("pin_key", "pin");
            i.putExtra("bucket_id", "albums");
            startActivityForResult(i, Constants.PIN_CREATION_REQUEST_CODE);
        } else {
            onNext(null);

        }

    }

}
