/*
 * Status dialog that shows a warning, error or success icon with an optional number, message and
 * action link, and closes on an outside tap. The icon is chosen from the type passed to the
 * constructor.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.util.StringUtil;

public class RPCheckMarkDialog extends RPBaseDialog {

    /**
     * Type codes for the constructor; any other value falls through to the success icon.
     */
    public static final int ERROR       = -1;
    public static final int WARNING     = 1;
    public static final int SUCCESS     = 9;

    private int         mType;
    private TextView    mTVMark;
    private TextView    mTVAction;
    private TextView    mTVTip;
    private ImageView   mImageView;

    public RPCheckMarkDialog(Context context, int type) {
        super(context);
        setCanceledOnTouchOutside(true);

        mType = type;
        // loadAction first ran from the base constructor while mType was still 0. That run took
        // the default branch and showed the success icon. This second run applies the real type;
        // for WARNING it rebinds the views and swaps in the warning icon.
        loadAction();
    }

    @Override
    public void loadAction() {
        mImageView  = findViewById(R.id.dialog_image);
        mTVMark     = findViewById(R.id.dialog_mark);
        mTVTip      = findViewById(R.id.dialog_message);
        mTVAction   = findViewById(R.id.dialog_action_text);

        switch (mType) {
            case WARNING:
                mImageView.setImageResource(R.drawable.ic_checkmark_warning);
                break;

            case ERROR:
                mImageView.setImageResource(R.drawable.ic_checkmark_error);
                break;

            // The SUCCESS case shares the default branch, so 0 and unknown codes also get the
            // success icon.
            case SUCCESS:
            default:
                mImageView.setImageResource(R.drawable.ic_checkmark_success);
                break;
        }
    }

    public void setCustomImageRes(int resId) {
        mImageView.setImageResource(resId);
    }

    public void setMark(int mark) {
        // Any value of 0 or more is shown. For -1 the view turns INVISIBLE but still holds the
        // text "-1", keeping its space.
        mTVMark.setVisibility(mark > -1 ? View.VISIBLE : View.INVISIBLE);
        mTVMark.setText(String.valueOf(mark));
    }

    public void setMessage(String message) {
        mTVTip.setVisibility(message == null ? View.GONE : View.VISIBLE);
        mTVTip.setText(message);
    }

    public void setActionText(String text, View.OnClickListener listener) {
        // Text that fails StringUtil.isStringValid changes nothing, leaving both the previous
        // label and the previous listener in place.
        if (StringUtil.isStringValid(text)) {
            mTVAction.setText(text);
            mTVAction.setOnClickListener(listener);
        }
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_checkmark;
    }
}
