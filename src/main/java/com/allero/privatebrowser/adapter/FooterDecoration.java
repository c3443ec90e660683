/*
 * Draws an inflated layout as a footer below the last adapter item of a RecyclerView. The
 * constructor inflates and measures the layout once. getItemOffsets then leaves a bottom gap of
 * that measured height under the last item, and onDraw lays the layout out at the parent's width
 * and paints it into that gap.
 */
package com.allero.privatebrowser.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

public class FooterDecoration extends RecyclerView.ItemDecoration {
    private View mLayout;

    public FooterDecoration(final Context context, final RecyclerView recyclerView,
                            @LayoutRes final int layout) {
        mLayout = LayoutInflater.from(context).inflate(layout, null);
        // Unspecified specs give the layout its natural size. The height is fixed here and used by
        // both methods, so it never changes afterwards.
        mLayout.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view,
                               final RecyclerView parent, final RecyclerView.State state) {
        // With 10 items, only the child at adapter position 9 gets the bottom gap.
        if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
            // last one, leave room for the footer
            outRect.set(0, 0, 0, mLayout.getMeasuredHeight());
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // Laid out on every draw at the parent's current width, with top 0, because the canvas is
        // translated below.
        mLayout.layout(parent.getLeft(), 0, parent.getRight(), mLayout.getMeasuredHeight());
        View lastChild = null;
        // Only attached children are scanned, so the footer is drawn only while the last item is
        // on screen.
        for (int i = 0; i < parent.getChildCount(); i++) {
            lastChild = parent.getChildAt(i);
            // draw the view at the bottom if we found the last item
            if (parent.getChildAdapterPosition(lastChild) == parent.getAdapter()
                    .getItemCount() - 1) {
                // save and restore keep the translation from shifting anything drawn on this
                // canvas later.
                c.save();
                // The room getItemOffsets leaves starts at the last item's bottom.
                c.translate(0f, lastChild.getBottom());
                mLayout.draw(c);
                c.restore();

                // we drew our view, break out
                break;
            }
        }
    }
}
