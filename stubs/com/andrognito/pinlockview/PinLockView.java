// Working replacement for library PinLockView (com.andrognito.pinlockview), written from this app's callers.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A keypad of Buttons labelled "0".."9" and a delete key ("\u232B", described "Delete"). When the
 * entry reaches the PIN length the listener gets onComplete and the entry starts again empty.
 */
public class PinLockView extends LinearLayout {
    private static final String KEYS = "123456789 0\u232B";

    private final List<Button> buttons = new ArrayList<>();
    private int pinLength = 4;
    private String pin = "";
    private IndicatorDots indicatorDots;
    private PinLockListener pinLockListener;

    /**
     * The keypad here is rows of Buttons in LinearLayouts, and no XML attributes are read, so pin
     * length stays 4 until setPinLength is called. The library's PinLockView is a RecyclerView
     * that reads pin length, key sizes and colours from attrs.
     */
    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(context);
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            for (int column = 0; column < 3; column++) {
                final char key = KEYS.charAt(row * 3 + column);
                Button button = new Button(context);
                line.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                if (key == ' ') {
                    button.setVisibility(INVISIBLE);
                    continue;
                }
                button.setText(String.valueOf(key));
                if (!Character.isDigit(key)) {
                    button.setContentDescription("Delete");
                }
                button.setOnClickListener(v -> onKey(key));
                buttons.add(button);
            }
        }
    }

    private void onKey(char key) {
        if (Character.isDigit(key)) {
            pin += key;
        } else if (!pin.isEmpty()) {
            pin = pin.substring(0, pin.length() - 1);
        } else {
            return;
        }
        String entered = pin;
        if (entered.length() == pinLength) {
            pin = "";
        }
        updateDots();
        if (pinLockListener == null) {
            return;
        }
        if (entered.length() == pinLength) {
            pinLockListener.onComplete(entered);
        } else if (entered.isEmpty()) {
            pinLockListener.onEmpty();
        } else {
            pinLockListener.onPinChange(entered.length(), entered);
        }
    }

    private void updateDots() {
        if (indicatorDots != null) {
            indicatorDots.show(pin.length(), pinLength);
        }
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        updateDots();
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        this.indicatorDots = indicatorDots;
        updateDots();
    }

    public void setButtonBackgroundDrawable(Drawable drawable) {
        for (Button button : buttons) {
            button.setBackground(drawable.getConstantState().newDrawable());
        }
    }

    public void setTextColor(int color) {
        for (Button button : buttons) {
            button.setTextColor(color);
        }
    }

    public void setPinLockListener(PinLockListener pinLockListener) {
        this.pinLockListener = pinLockListener;
    }
}
