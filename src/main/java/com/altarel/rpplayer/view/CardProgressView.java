/*
 * Forwards transfer state to three child views found by id after inflation: a ProgressBar for
 * progress, a CardProgressTextView for the status, info and percent strings, and an ImageButton
 * for cancelling. Callers reach the children through these methods, which must run after
 * onFinishInflate because the child fields stay null until then.
 */
package com.altarel.rpplayer.view;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.altarel.RealPlayerMobile.R;

/**
 * Custom view used to show transfer progress.
 * This layout shows a progress bar, transfer texts and a cancel button.
 */
public final class CardProgressView extends RelativeLayout
{
    ////////////////////////////////////////
    /**
     * Listener passed into the setOnVisibilityChangedObserver
     */
    public interface OnVisibilityChangeListener
    {
        public void onVisibilityChanged(CardProgressView view, int visibility);
    }

    private static final int k_minProgressViewWidth = 11;

    ////////////////////////////////////////
    // Instance member variables
    //
    /**
     * Views we manage.
     */
    private ProgressBar             mProgressView;
    /**
     * This and the other child fields are null until onFinishInflate, and every forwarding method
     * dereferences them.
     */
    private CardProgressTextView    mTextView;
    private ImageButton             mCancelButton;
    private int                     mDisplayOptions;

    /**
     * Visibility change observer
     */
    private OnVisibilityChangeListener mOnVisibilityChangeListener;

    @SuppressWarnings("unused")
    public CardProgressView(Context context)
    {
        this(context, null);
    }

    public CardProgressView(Context context, AttributeSet attr)
    {
        this(context, attr, 0);
    }

    public CardProgressView(Context context, AttributeSet attr, int defStyleAttr)
    {
        super(context, attr, defStyleAttr);
    }

    public ImageButton getCancelButton()
    {
        return mCancelButton;
    }
    public void setOnCancelClickListener(View.OnClickListener listener)
    {
        // Replaces any click listener set earlier, including one set through getCancelButton.
        mCancelButton.setOnClickListener(listener);
    }

    public void setOnVisibilityChangedObserver(OnVisibilityChangeListener listener)
    {
        mOnVisibilityChangeListener = listener;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        mProgressView = (ProgressBar) findViewById(R.id.card_progress);
        mTextView = (CardProgressTextView) findViewById(R.id.card_text);
        mCancelButton = (ImageButton) findViewById(R.id.card_cancel_button);
        // Starts the bar empty whatever progress the layout XML gave it.
        mProgressView.setProgress(0);
    }

    public boolean showsCancelIcon()
    {
        // INVISIBLE and GONE both count as not shown.
        return mCancelButton.getVisibility() == VISIBLE;
    }

    /**
     * Hide transfer progress bar
     *
     * @param hide true to hide the view, false to show it
     */
    public void hideTransferProgress(boolean hide, boolean aboutToBeCollected)
    {
        // set to gone to take up no space
        if (hide)
        {
            setVisibility(View.GONE);
        }
        else
        {
            setVisibility(View.VISIBLE);
        }
    }

    public void setTransferProgress(int progress, boolean discrete)
    {
        // Passed straight to the ProgressBar, which reads it against its own max and clamps it to
        // the range 0 to max.
        mProgressView.setProgress(progress);
    }

    public void setTransferStatusText(String text)
    {
        mTextView.setTransferStatusText(text);
    }

    public void setTransferInfoText(String text)
    {
        mTextView.setTransferInfoText(text);
    }

    public void setTransferPercentText(String text)
    {
        mTextView.setTransferPercentText(text);
    }

    public int getTransferDisplayOptions()
    {
        return mDisplayOptions;
    }

    public void setTransferDisplayOptions(int options)
    {
        // Stores the value and redraws only when it changes.
        if (options != mDisplayOptions)
        {
            mDisplayOptions = options;
            invalidate();
        }
    }

    public void setTransferProgressBarColor(int color)
    {
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(color);

        // ProgressBar sets the drawable's level from the progress, and the horizontal ClipDrawable
        // shows that fraction of the solid color from the left edge: progress 30 of max 100 paints
        // the left 30%. Each call replaces the previous drawable.
        mProgressView.setProgressDrawable(new ClipDrawable(colorDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL));
    }

    public void setShouldShowCancelIcon(boolean show)
    {
        // GONE rather than INVISIBLE, so the button frees its space in the RelativeLayout.
        mCancelButton.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        isInEditMode();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        isInEditMode();

        super.onDetachedFromWindow();
    }
}
