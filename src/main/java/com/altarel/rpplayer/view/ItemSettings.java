/*
 * Builds a settings row by inflating a layout into this LinearLayout: a title, an optional
 * subtitle, top and bottom borders and a right arrow. XML attributes set these once at
 * construction. Later, the setters change the title and subtitle text, and the subtitle setters
 * also decide whether the subtitle is shown.
 */
package com.altarel.rpplayer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.RealPlayerMobile.R;

/**
 * an widget cover title and subtitle,like below
 *  title
 * subtitle
 */
public class ItemSettings extends LinearLayout {

    private TextView mTitleView;
    private TextView mSubtitleView;
    public ItemSettings(Context context) {
        super(context);
        intialize(context, null);
    }

    public ItemSettings(Context context, AttributeSet attrs) {
        super(context, attrs);
        intialize(context, attrs);
    }

    public ItemSettings(Context context, AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
        intialize(context, attrs);
    }

    private void intialize(Context context, AttributeSet attrs) {
        // These defaults apply only when no attributes are given; with attributes, the top border
        // and the subtitle default to hidden instead.
        boolean topBorder = true;
        boolean bottomBorder = true;
        String title = "";
        String subtitle = null;
        boolean showArrow = true;
        boolean showSubtitle = true;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ItemSettings);
            try {
                topBorder = a.getBoolean(3, false);
                bottomBorder = a.getBoolean(1, true);
                // Null when the attribute is absent, and setText then shows empty text.
                title = a.getString(5);
                subtitle = a.getString(4);
                showArrow = a.getBoolean(0, true);
                showSubtitle = a.getBoolean(2, false);
            } finally {
                a.recycle();
            }
        }
        // Attaches the inflated children to this view, so the findViewById calls below search
        // them.
        LayoutInflater.from(context).inflate(R.layout.item_settings, this, true);
        findViewById(R.id.top_border).setVisibility(topBorder?View.VISIBLE:View.GONE);
        findViewById(R.id.bottom_border).setVisibility(bottomBorder?View.VISIBLE:View.GONE);
        findViewById(R.id.arrow_right).setVisibility(showArrow? View.VISIBLE: View.GONE);
        mTitleView = (TextView)findViewById(R.id.title);
        mTitleView.setText(title);
        mSubtitleView = (TextView)findViewById(R.id.subtitle);
        mSubtitleView.setVisibility(showSubtitle?View.VISIBLE: View.GONE);
        // Without a subtitle attribute the subtitle keeps whatever text the layout defines.
        if(subtitle != null) {
            mSubtitleView.setText(subtitle);
        }

    }

    public void setTitle(int stringId) {
        if(mTitleView != null) {
            mTitleView.setText(stringId);
        }
    }
    public void setTitle(String text) {
        // A null string is ignored and the current title kept.
        if(mTitleView != null && text!= null) {
            mTitleView.setText(text);
        }
    }
    public void setSubtitle(int stringId) {
        if(mSubtitleView != null) {
            // A resource subtitle is always made visible, even where the XML attributes hid the
            // subtitle.
            mSubtitleView.setVisibility(View.VISIBLE);
            mSubtitleView.setText(stringId);
        }
    }
    public void setSubtitle(String text) {
        if(mSubtitleView != null) {
            // Null or empty text hides the subtitle and clears it.
            if(text == null || text.length() <= 0) {
                mSubtitleView.setVisibility(View.GONE);
                mSubtitleView.setText("");
            } else {
                mSubtitleView.setVisibility(View.VISIBLE);
                mSubtitleView.setText(text);
            }
        }
    }

    public void setSubtitleColor(int color) {
        if(mSubtitleView != null) {
            mSubtitleView.setTextColor(color);
        }
    }
}
