/*
 * Message dialog with an image that does not close on an outside tap. loadAction runs from the
 * base constructor and binds the message text view and the image view. setMessage and
 * setImageSource then fill those two views independently, in any order.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.RealPlayerMobile.R;

public class RPAlertImagetDialog  extends RPBaseDialog {

    private TextView        mTVTip;
    private ImageView       mImageView;

    public RPAlertImagetDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void loadAction() {
        mTVTip      = findViewById(R.id.dialog_message);
        mImageView  = findViewById(R.id.dialog_image);
    }

    public void setMessage(String message) {
        mTVTip.setText(message);
    }

    /**
     * resId is a drawable resource id handed straight to setImageResource, so it replaces the
     * image the layout started with.
     */
    public void setImageSource(int resId) {
        mImageView.setImageResource(resId);
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_alert_with_image;
    }
}
