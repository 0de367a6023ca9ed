package com.altarel.rpplayer.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar turned 90 degrees: the minimum is at the bottom and dragging up raises the value.
 */
public class Verticalseekbar extends SeekBar {

    private OnSeekBarChangeListener mListener;
    /** True while a touch drives the progress, so changes are reported as coming from the user. */
    private boolean mTracking = false;

    public Verticalseekbar(Context context) {
        super(context);
        init();
    }

    public Verticalseekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Verticalseekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The base class reports every progress change; they are passed on with this bar's type.
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mListener != null) {
                    mListener.onProgressChanged(Verticalseekbar.this, progress, fromUser || mTracking);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Lays the rotated track and thumb out again for the new value.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTracking = true;
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                setProgressFromTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressFromTouch(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setProgressFromTouch(event);
                }
                mTracking = false;
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    private void setProgressFromTouch(MotionEvent event) {
        int max = getMax();
        float fraction = (getHeight() - event.getY()) / getHeight();
        setProgress(Math.max(0, Math.min(max, (int) (max * fraction))));
    }

    public interface OnSeekBarChangeListener {
        void onProgressChanged(Verticalseekbar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(Verticalseekbar seekBar);

        void onStopTrackingTouch(Verticalseekbar seekBar);
    }
}
