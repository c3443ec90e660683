/*
 * Abstract full-screen base for the PIN pad screens. onCreate hides the title bar, inflates the
 * PIN layout, binds the pad, dots and text views, and configures the pad. Subclasses call
 * super.onCreate first, then attach their own PinLockListener and set the prompt text.
 */
package com.allero.privatebrowser.activity;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockView;
import com.allero.privatebrowser.R;

public abstract class PinActivity extends AppCompatActivity  {

    @Bind(R.id.pin_lock_view)
    protected PinLockView mPinLockView;

    @Bind(R.id.indicator_dots)
    protected IndicatorDots mIndicatorDots;

    @Bind(R.id.text)
    protected TextView textView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to be called before setContentView, or the framework rejects
        // it, so it comes before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_pin_prompt);

        // Binding has to follow setContentView because the views only exist after inflation; until
        // then the three fields are null.
        ButterKnife.bind(this);

        mPinLockView.attachIndicatorDots(mIndicatorDots);
        // PINs on these screens are four digits long, and the attached indicator dots show that
        // length.
        mPinLockView.setPinLength(4);
        mPinLockView.setButtonBackgroundDrawable(getResources().getDrawable(R.drawable.pin_prompt_button_bg));
        mPinLockView.setTextColor(getResources().getColor(R.color.white));


    }

}
