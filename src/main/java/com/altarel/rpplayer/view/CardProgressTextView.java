/*
 * Draws one line of transfer text: a status label at the left, a percent label after it and an
 * info label right-aligned, all with one paint. Setters store the strings and request a redraw.
 * onMeasure asks for the sum of the widths plus horizontal padding. onDraw measures the strings
 * again on each pass and, until the line fits, shrinks the gap, drops the info text and finally
 * middle-ellipsizes the status text. Half the left padding supplies the gap between status and
 * percent.
 */
package com.altarel.rpplayer.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.altarel.RealPlayerMobile.R;

public class CardProgressTextView extends View
{
    /**
     * Shared by measuring and drawing; its color and size come from resources, then from XML
     * attributes, then from the setters.
     */
    private TextPaint mPaint;
    private String mStatusText;
    private String mInfoText;
    private String mPercentText;
    private float mPercentX;
    /**
     * Reused by drawVerticallyCenteredText so no Rect is allocated per draw.
     */
    private Rect mTextBounds;

    private int mDisplayOptions;

    public CardProgressTextView(Context context)
    {
        this(context, null);
    }

    public CardProgressTextView(Context context, AttributeSet attr)
    {
        this(context, attr, 0);
    }

    public CardProgressTextView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);

        mTextBounds = new Rect();

        Resources res = getResources();

        mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        mPaint.setColor(res.getColor(R.color.text_body1_on_dark));
        mPaint.setTextSize(res.getDimensionPixelSize(R.dimen.text_size_caption));

        // Without XML attributes the resource defaults set above stay in effect.
        if(null != attr)
        {
            TypedArray a = context.obtainStyledAttributes(attr, R.styleable.CardProgressTextView);
            try
            {
                // index 0: text color, index 1: text size
                mPaint.setColor(a.getColor(0, mPaint.getColor()));
                mPaint.setTextSize(a.getDimensionPixelSize(1, (int) mPaint.getTextSize()));
            }
            finally
            {
                a.recycle();
            }
        }
    }

    public void setTextColor(int color)
    {
        mPaint.setColor(color);
        invalidate();
    }

    public void setTextSize(float size)
    {
        mPaint.setTextSize(size);
        invalidate();
    }

    public void setTransferStatusText(String text)
    {
        // Compares references, so a different String object with equal contents still causes a
        // redraw, while passing the same object does nothing.
        if (text != mStatusText)
        {
            mStatusText = text;
            invalidate();
        }
    }

    public void setTransferInfoText(String text)
    {
        if (text != mInfoText)
        {
            mInfoText = text;
            invalidate();
        }
    }

    public void setTransferPercentText(String text)
    {
        if (text != mPercentText)
        {
            mPercentText = text;
            invalidate();
        }
    }

    public void setTransferDisplayOptions(int options)
    {
        if (options != mDisplayOptions)
        {
            mDisplayOptions = options;
            invalidate();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        float textWidth = 0.0f;

        if (null != mStatusText)
        {
            textWidth += mPaint.measureText(mStatusText);
        }

        float percentLayoutWidth = 0.0f;
        if (null != mPercentText)
        {
            percentLayoutWidth = mPaint.measureText(mPercentText);
        }

        float spacing = 0;
        if (textWidth > 0 && percentLayoutWidth > 0)
        {
            // Half the left padding by integer division: padding 10 gives a gap of 5, padding 7
            // gives 3; the gap exists only when both status and percent have width.
            spacing = getPaddingLeft() / 2;
        }
        textWidth += spacing;
        textWidth += percentLayoutWidth;

        if (null != mInfoText)
        {
            textWidth += mPaint.measureText(mInfoText);
        }
        int width  = (int) textWidth + getPaddingLeft() + getPaddingRight();
        // The desired height is the text size in pixels, truncated to an int.
        int height = (int) mPaint.getTextSize();

        // The parent's spec can override the desired size, e.g. an EXACTLY width of 300 wins over
        // a desired 420.
        width  = resolveSizeAndState(width, widthMeasureSpec, 0);
        height = resolveSizeAndState(height, heightMeasureSpec, 0);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Each layout pass requests a redraw, since onDraw derives every position from the current
        // size and padding.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float textSize = mPaint.getTextSize();

        float leftPadding = getPaddingLeft();
        float rightPadding = getPaddingRight();
        float topPadding = getPaddingTop();
        float bottomPadding = getPaddingBottom();

        float maxTextHeightPixels = Math.max(getHeight() - topPadding - bottomPadding, 0);
        float maxTextWidthPixels = Math.max(getWidth() - leftPadding - rightPadding, 0);

        float statusTextWidth = (null != mStatusText)? mPaint.measureText(mStatusText) : 0;
        float percentTextWidth = (null != mPercentText)? mPaint.measureText(mPercentText) : 0;
        float spacing = 0;
        if (statusTextWidth > 0.f && percentTextWidth > 0.f)
        {
            spacing = leftPadding / 2;
        }
        float infoTextWidth = (null != mInfoText)? mPaint.measureText(mInfoText) : 0;

        // How far the full line runs past the space inside the padding; 0 when everything fits.
        float spillWidth = Math.max((statusTextWidth + spacing + percentTextWidth + infoTextWidth) - maxTextWidthPixels, 0);
        // An overflow under half the gap is absorbed by narrowing the gap: gap 8 and overflow 3
        // give floor(5) = 5, and the line then fits exactly.
        if (spillWidth > 0.0f && spillWidth < (spacing + 0.0f) / 2)
        {
            spacing = (float) Math.floor(spacing - spillWidth);
        }

        // drop the info text when everything doesn't fit, then elide the status text
        float leadingWidth = statusTextWidth + spacing + percentTextWidth;
        if (leadingWidth + infoTextWidth - maxTextWidthPixels > 0)
        {
            infoTextWidth = 0;
        }
        // With the info text dropped, this is what the status text must give up; e.g. room 200,
        // status 150, gap 5 and percent 60 leave 15 to remove.
        float remainingSpillWidth = leadingWidth + infoTextWidth - maxTextWidthPixels;

        String elidedStatusText = mStatusText;
        float elidedStatusWidth = statusTextWidth;
        if (remainingSpillWidth > 0 && null != mStatusText)
        {
            // Middle ellipsizing keeps both ends of the status text; the target width is clamped
            // at 0 so a large overflow cannot ask for a negative width.
            elidedStatusText = (String)TextUtils.ellipsize(mStatusText, mPaint, Math.max(statusTextWidth - remainingSpillWidth, 0), TextUtils.TruncateAt.MIDDLE);
            // Measured again because the ellipsized string can be narrower than the target, and
            // the percent text is placed right after it.
            elidedStatusWidth = mPaint.measureText(elidedStatusText);
        }

        if (elidedStatusWidth > 0.f)
        {
            drawVerticallyCenteredText(canvas, elidedStatusText, leftPadding);
        }

        if (percentTextWidth > 0.f)
        {
            // The percent x position is computed on every draw, so it follows changes to the
            // status text or padding.
            mPercentX = leftPadding + elidedStatusWidth + spacing;

            drawVerticallyCenteredText(canvas, mPercentText, mPercentX);
        }

        if (infoTextWidth > 0.f)
        {
            // Right-aligned to the inner right edge, which is leftPadding plus the available
            // width.
            drawVerticallyCenteredText(canvas, mInfoText, (leftPadding + maxTextWidthPixels) - infoTextWidth);
        }
    }

    private void drawVerticallyCenteredText(Canvas canvas, String text, float x)
    {
        mPaint.getTextBounds(text, 0, text.length(), mTextBounds);
        // Text bounds are relative to the baseline, so their centre is negative for text above it;
        // subtracting it moves the baseline down until the glyphs' centre sits at half the height.
        // E.g. height 40 and bounds from -10 to 2 give centre -4 and baseline 24.
        float y = (getHeight() / 2) - mTextBounds.exactCenterY();
        canvas.drawText(text, x, y, mPaint);
    }

}
