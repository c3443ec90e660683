/*
 * Base for PIN keypad screens: it wires the ten digit buttons found by the layout ids num_0 to
 * num_9, collects the pressed digits in enteredPin, shows one filled dot per digit, and calls
 * onFullPinEntered when four digits are in. Subclasses read the PIN through getCurrentEnteredPin
 * and decide when to clear enteredPin.
 */
package com.allero.privatebrowser.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allero.privatebrowser.R;

import java.util.LinkedList;
import java.util.List;

public abstract class LockScreenBaseActivity extends BaseActivity {

    public static final String TAG = LockScreenBaseActivity.class.getCanonicalName();
    protected TextView screenTitle, instructionText;
    /**
     * Digits in the order pressed; subclasses clear it between attempts.
     */
    protected List<Integer> enteredPin = new LinkedList<>();
    private List<ImageView> asterisks = new LinkedList<>();

    public static final String NEXT_INTENT = "next_intent";
    /**
     * Keypad subtitles indexed by digit; 0 and 1 show a blank.
     */
    public static String[] PHONE_DIGITS = new String[]{" ", " ", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

    /**
     * Joins the digits without a separator, e.g. [1, 2, 0, 4] gives "1204".
     */
    protected String getCurrentEnteredPin() {
        return TextUtils.join("", enteredPin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock_screen);

        screenTitle = findViewById(R.id.screen_title);
        instructionText = findViewById(R.id.instruction_text);

        for (int i = 0; i <= 9; i++) {

            // Buttons are looked up by name, so the layout must define num_0 to num_9; a missing
            // one gives null and the next line throws.
            final ViewGroup numberLayout = findViewById(getResources()
                    .getIdentifier("num_" + i, "id", getPackageName()));

            ((TextView) numberLayout.findViewById(R.id.title_text)).setText(String.valueOf(i));
            ((TextView) numberLayout.findViewById(R.id.subtitle_text)).setText(PHONE_DIGITS[i]);
            // The digit is stored in the tag for numberPress to read.
            numberLayout.setTag(i);
            numberLayout.setOnClickListener(numberPress);

        }

        findViewById(R.id.delete).setOnClickListener(deletePress);

        // One dot per child ImageView, so the layout sets how many dots exist.
        ViewGroup asteriskContainer = findViewById(R.id.asterisk_container);
        for (int i = 0; i < asteriskContainer.getChildCount(); i++) {
            asterisks.add((ImageView) asteriskContainer.getChildAt(i));
        }

    }

    View.OnClickListener numberPress = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            enteredPin.add((Integer) v.getTag());
            LockScreenBaseActivity.this.updateAsterisks();

            // Fires only when the count becomes exactly 4; further presses add more digits without
            // firing again until a subclass clears the list.
            if (enteredPin.size() == 4) {
                onFullPinEntered();
            }
        }
    };

    protected abstract void onFullPinEntered();

    /**
     * Dot i is filled when i is less than the digit count, e.g. 2 digits with 4 dots fills the
     * first two and blanks the rest.
     */
    protected void updateAsterisks() {
        for (int i = 0; i < asterisks.size(); i++) {
            ImageView asteriskView = asterisks.get(i);
            if (i < enteredPin.size()) {
                asteriskView.setImageResource(R.drawable.ic_pin_dot);
            } else {
                asteriskView.setImageBitmap(null);
            }
        }
    }

    View.OnClickListener deletePress = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Pressing delete with no digits entered does nothing.
            if (!enteredPin.isEmpty()) {
                enteredPin.remove(enteredPin.size() - 1);
                updateAsterisks();
            }
        }
    };
}
