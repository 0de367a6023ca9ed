/*
 * Settings row with a title on the left and a button on the right; callers supply the button's
 * click behaviour. All three constructors funnel into intialize. It reads the optional XML
 * attributes, inflates item_settings_premium into this layout, then shows or hides the top border,
 * bottom border and button and fills in the title and button text. The public setters only change
 * text or attach a listener, so they depend on intialize having found the child views.
 */
package com.altarel.rpplayer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.RealPlayerMobile.R;

/**
 * 左侧是一个文字，右侧是一个按钮， 按钮的行为可以自定义
 */
public class ItemSettingsPremium extends LinearLayout {

    private TextView mTitleView;
    private Button mButtonView;

    public ItemSettingsPremium(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        intialize(context, attrs);
    }

    public ItemSettingsPremium(Context context, AttributeSet attrs) {
        super(context, attrs);
        intialize(context, attrs);
    }

    public ItemSettingsPremium(Context context) {
        super(context);
        intialize(context, null);
    }

    private void intialize(Context context, AttributeSet attrs) {

        // These defaults apply when the view is built in code with no attributes: both borders and
        // the button shown, an empty title, and the button keeping its label from the layout.
        boolean topBorder = true;
        boolean bottomBorder = true;
        boolean buttonEnabled = true;
        String title = "";
        String buttonText = null;

        if (attrs != null) {
            TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ItemSettingsPremium);

            try {
                // The indices are positions in the R.styleable.ItemSettingsPremium array. The top
                // border defaults to hidden when attributes are present, but to shown when attrs
                // is null.
                topBorder = arr.getBoolean(3, false);
                bottomBorder = arr.getBoolean(1, true);
                title = arr.getString(4);
                buttonText = arr.getString(0);
                buttonEnabled = arr.getBoolean(2, true);
            } finally {
                // Recycling in finally releases the TypedArray even if a read throws; the array
                // must not be touched after this.
                arr.recycle();
            }
        }

        // attachToRoot true makes this LinearLayout the parent of the inflated children, which is
        // why the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.item_settings_premium, this, true);

        View topBorderView = findViewById(R.id.top_border);
        View bottomBorderView = findViewById(R.id.bottom_border);
        topBorderView.setVisibility(topBorder ? VISIBLE : GONE);
        bottomBorderView.setVisibility(bottomBorder ? VISIBLE : GONE);

        mTitleView = (TextView)findViewById(R.id.title);
        mTitleView.setText(title);

        mButtonView = (Button)findViewById(R.id.button);
        mButtonView.setVisibility(buttonEnabled ? VISIBLE : GONE);
        // A null buttonText leaves the button label from the layout in place.
        if (buttonText != null) {
            mButtonView.setText(buttonText);
        }
    }

    public void setTitle(int resId) {
        if (mTitleView != null) {
            mTitleView.setText(resId);
        }
    }

    public void setTitle(String text) {
        if (mTitleView != null && text != null) {
            mTitleView.setText(text);
        }
    }

    public void setButtonText(String text) {
        if (mButtonView != null && text != null) {
            mButtonView.setText(text);
        }
    }

    public void setOnButtonClickListener(OnClickListener listener) {
        mButtonView.setOnClickListener(listener);
    }

}
