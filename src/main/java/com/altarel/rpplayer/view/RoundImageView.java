/*
 * ImageView that clips its drawing to a rectangle with rounded corners of a fixed 12-pixel radius.
 * onLayout caches the view size, and onDraw builds the clip path from it before the image is
 * drawn.
 */
package com.altarel.rpplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundImageView extends AppCompatImageView {
    float width, height;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getWidth();
        height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only views wider and taller than the 12-pixel radius are clipped; smaller ones draw
        // unclipped.
        if (width > 12  && height > 12 ) {
            Path path = new Path();
            int r = 12;
            path.moveTo(r, 0);
            path.lineTo(width - r, 0);
            // Each corner is a quadratic curve whose control point is the corner itself. For a
            // 100-wide view, the top edge runs from x=12 to x=88 and then bends down to (100, 12).
            path.quadTo(width, 0, width, r);// 画右上角

            path.lineTo(width, height - r);
            path.quadTo(width, height, width - r, height);// 画右下角

            path.lineTo(r, height);
            path.quadTo(0, height, 0, height - r);// 画左下角

            path.lineTo(0, r);
            path.quadTo(0, 0, r, 0);// 画左上角
            // Clipping before super.onDraw means the image is painted only inside the rounded
            // path.
            canvas.clipPath(path);
        }

        super.onDraw(canvas);
    }
}
