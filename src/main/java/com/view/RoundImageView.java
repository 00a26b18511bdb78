/*
 * An ImageView that clips its drawing to a centred circle while isRound is true.
 */
package com.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView that draws its image as a circle while isRound is set. */
public class RoundImageView extends ImageView {
    /**
     * Read on each onDraw, so a change shows only after the view is redrawn.
     */
    public boolean isRound;

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isRound) {
            super.onDraw(canvas);
            return;
        }
        Path circle = new Path();
        // The radius is half the shorter side: a 200×100 view gets a circle of radius 50 centred
        // at (100, 50), which cuts off the left and right.
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        // restore removes the clip, so later drawing on the same canvas isn't clipped to the
        // circle.
        canvas.restore();
    }
}
