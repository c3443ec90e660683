// Working replacement for library PinLockView (com.andrognito.pinlockview), written from this app's callers.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of one dot per PIN digit, filled for the digits entered so far. PinLockView updates it.
 */
public class IndicatorDots extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float diameter;
    private int filled;
    private int length = 4;

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Diameter is fixed at 14 dp and the colour is grey, and attrs go only to View. The
        // library's IndicatorDots reads dot size and look from them.
        diameter = 14 * getResources().getDisplayMetrics().density;
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(diameter / 7);
    }

    void show(int filled, int length) {
        this.filled = filled;
        this.length = length;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (diameter * (2 * length - 1)), widthMeasureSpec),
                resolveSize((int) diameter, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = (diameter - paint.getStrokeWidth()) / 2;
        float left = (getWidth() - diameter * (2 * length - 1)) / 2;
        for (int i = 0; i < length; i++) {
            paint.setStyle(i < filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            canvas.drawCircle(left + diameter * (2 * i + 0.5f), getHeight() / 2f, radius, paint);
        }
    }
}
