/*
 * Measures the image so that it fills the larger of the two offered sizes while keeping the
 * drawable's intrinsic aspect ratio. The other side is scaled to match and may exceed what the
 * parent offered. Without a drawable, normal ImageView measuring applies.
 */
package com.allero.privatebrowser.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An imageview that fills the larger of the dimensions it is given,
 * keeping the drawable's aspect ratio
 */
public class FixedCenterCropImageView extends ImageView {


    public FixedCenterCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();

        if (drawable != null) {
            // Only the sizes of the specs are read, and their modes are ignored.
            int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

            int width;
            int height;

            // A tie goes to this branch. For example, 1080x600 offered with a 400x300 drawable
            // gives width 1080 and height ceil(1080*300/400) = 810, which is taller than the 600
            // offered.
            if (measuredWidth >= measuredHeight) {
                width = measuredWidth;
                height = (int) Math
                        .ceil((float) width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
            } else {
                height = measuredHeight;
                width = (int) Math
                        .ceil((float) height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight());
            }

            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
