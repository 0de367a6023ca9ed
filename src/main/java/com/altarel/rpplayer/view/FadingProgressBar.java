/*
 * Fades a ProgressBar in and out by animating its alpha, and can draw a text string centred over
 * the bar. Alpha starts at 0, so a bar made visible through layout or setVisibility stays
 * transparent until show() runs the fade-in; hide() fades to 0 and sets GONE at the end. A byte of
 * state flags records whether the bar is showing, hidden or fading out. The fade-out's end
 * callback reads that state, so a show() that arrives mid-fade keeps the bar visible.
 */
package com.altarel.rpplayer.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ProgressBar;

import com.altarel.RealPlayerMobile.R;

/**
 * A ProgressBar that allows a text to be shown with the spinning animation.
 */
public final class FadingProgressBar extends ProgressBar
{
    private static final int MIN_SUPPORTED_SDK_VERSION = Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    private static final long FADE_IN_DURATION = 1000;
    private static final long FADE_OUT_DURATION = 500;

    /**
     * Single-bit flags; each assignment stores exactly one of them, and isDismissed tests two at
     * once.
     */
    private static final byte STATE_WILL_GO_AWAY = 1;
    private static final byte STATE_WILL_SHOW    = 1 << 1;
    private static final byte STATE_VISIBLE      = 1 << 2;
    private static final byte STATE_GONE         = 1 << 3;

    private Paint mTextPaint;
    private String mText;
    private long mFadeInDuration;
    private long mFadeOutDuration;
    private byte mVisibilityState;
    private Rect mBounds;
    /**
     * Cancelled, when non-null, as hiding finishes or is cancelled.
     */
    private ValueAnimator rotationAnimation;

    public FadingProgressBar(Context context)
    {
        this(context, null);
    }

    public FadingProgressBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public FadingProgressBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        mFadeInDuration = FADE_IN_DURATION;
        mFadeOutDuration = FADE_OUT_DURATION;
        mBounds = new Rect();

        float textSpecSize = context.getResources().getDimension(R.dimen.Spec13pt);
        int textColor = Color.GRAY;

        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FadingProgressBar);
            // index 0: text color, index 1: text size
            textColor = a.getColor(0,
                    Color.GRAY);
            textSpecSize = a.getDimensionPixelSize(1,
                    (int)textSpecSize);

            a.recycle();
        }

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        mTextPaint.setColor(textColor);
        mTextPaint.setTextSize(textSpecSize);

        // Mirrors the inflated visibility; INVISIBLE is recorded as STATE_GONE.
        mVisibilityState = getVisibility() == VISIBLE ? STATE_VISIBLE : STATE_GONE;

        // A fully transparent background, so only the bar and its text are drawn.
        setBackgroundColor(0x00000000);

        setAlpha(0.0f);
    }

    /**
     * @return Text drawn in the center of the bar
     */
    public String getText()
    {
        return mText;
    }

    /**
     * @param text Text drawn in the center of the bar
     */
    public void setText(String text)
    {
        // Compares references, so an equal but distinct String still triggers a redraw.
        if (mText != text)
        {
            mText = text;
            invalidate();
        }
    }

    /**
     * @return Color used
     */
    public int getTextColor()
    {
        return mTextPaint.getColor();
    }

    /**
     * @param color A color value
     */
    public void setTextColor(int color)
    {
        mTextPaint.setColor(color);
        invalidate();
    }

    /**
     * @return Size of text to be drawn with
     */
    public float getTextSize()
    {
        return mTextPaint.getTextSize();
    }

    /**
     * @param size Size of text to be drawn with
     */
    public void setTextSize(float size)
    {
        mTextPaint.setTextSize(size);
        invalidate();
    }

    @Override
    public void setVisibility(int visibility)
    {
        // Any value other than VISIBLE, including INVISIBLE, is recorded as STATE_GONE, and this
        // overwrites a pending STATE_WILL_GO_AWAY or STATE_WILL_SHOW.
        mVisibilityState = visibility == VISIBLE ? STATE_VISIBLE : STATE_GONE;
        super.setVisibility(visibility);
    }

    public boolean isDismissed()
    {
        // During a fade-out the state is 1, and 1 & (1 | 8) is non-zero, so the bar counts as
        // dismissed before it is actually GONE.
        return (mVisibilityState & (STATE_WILL_GO_AWAY | STATE_GONE)) != 0;
    }

    /**
     * @param duration fade-in duration in milliseconds
     */
    public void setShowAnimationDuration(long duration)
    {
        // Negative values become 0, which makes show() switch to full opacity at once.
        mFadeInDuration = duration <= 0 ? 0 : duration;
    }

    /**
     * @param duration fade-out duration in milliseconds
     */
    public void setHideAnimationDuration(long duration)
    {
        mFadeOutDuration = duration <= 0 ? 0 : duration;
    }

    public void show()
    {
        mVisibilityState = STATE_WILL_SHOW;
        // The setVisibility override replaces STATE_WILL_SHOW with STATE_VISIBLE at once, so
        // isDismissed reports false from here on.
        setVisibility(View.VISIBLE);

        // With no fade-in, the view is made fully opaque at once.
        if (mFadeInDuration == 0)
        {
            setAlpha(1.0f);
            return;
        }

        // Animates from the current alpha, so a show() during a fade-out continues from the partly
        // faded value; the null listener clears the one hide() installed.
        animate().alpha(1.0f)
                 .setDuration(mFadeInDuration)
                 .setListener(null);
    }
    public void hide()
    {
        mVisibilityState = STATE_WILL_GO_AWAY;

        // With no fade-out the bar becomes GONE at once and its alpha is left unchanged.
        if (mFadeOutDuration == 0)
        {
            if (rotationAnimation != null)
            {
                rotationAnimation.cancel();
            }
            setVisibility(View.GONE);
            return;
        }

        ViewPropertyAnimator animator = animate();
        animator.alpha(0.0f);
        animator.setDuration(mFadeOutDuration);
        animator.setListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationCancel(Animator animator)
            {
                if (rotationAnimation != null)
                {
                    rotationAnimation.cancel();
                }

            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                if (rotationAnimation != null)
                {
                    rotationAnimation.cancel();
                }
                // A show() during the fade sets STATE_VISIBLE, and then the view is not hidden
                // here.
                if (mVisibilityState == STATE_WILL_GO_AWAY || mVisibilityState == STATE_GONE)
                {
                    setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (mText == null || mText.isEmpty())
        {
            return;
        }

        mTextPaint.getTextBounds(mText, 0, mText.length(), mBounds);

        // Centres the text's ink box: the bounds are relative to the drawing origin and baseline,
        // so subtracting their centre puts the glyph centre at the view centre; integer division
        // rounds both halves down.
        final int fontX = getWidth() / 2 - mBounds.centerX();
        final int fontY = getHeight() / 2 - mBounds.centerY();
        canvas.drawText(mText, fontX, fontY, mTextPaint);
    }
}
