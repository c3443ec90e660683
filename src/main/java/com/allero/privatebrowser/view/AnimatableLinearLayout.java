package com.allero.privatebrowser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A linear layout that can be animated (since it has fraction and setFraction)
 */
public class AnimatableLinearLayout extends LinearLayout {

    public AnimatableLinearLayout(Context context) {
        super(context);
    }

    public AnimatableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Get the x fraction of the layout.
     */
    public float getXFraction() {
        // Returns x as a fraction of the width, e.g. x 540 on a width of 1080 gives 0.5. Before
        // layout the width is 0, so this returns 0 instead of dividing by zero.
        return this.getWidth() == 0 ? 0 : this.getX() / this.getWidth();
    }

    /**
     * Set the x fraction of the layout.
     */
    public void setXFraction(float xFraction) {
        final int width = this.getWidth();
        // With no width the fraction can't be turned into pixels, so x is set to -9999 instead.
        this.setX((width > 0) ? (xFraction * width) : -9999);
    }
}
