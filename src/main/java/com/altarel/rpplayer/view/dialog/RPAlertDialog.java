/*
 * Message dialog that stays open on taps outside it. The base constructor inflates the alert
 * layout and calls loadAction, which finds the tip text view that setMessage later fills.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.widget.TextView;

import com.altarel.RealPlayerMobile.R;

public class RPAlertDialog extends RPBaseDialog {

    private TextView mTVTip;

    public RPAlertDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void loadAction() {
        mTVTip = findViewById(R.id.dialog_tip);
    }

    /**
     * The tip view is already bound by this point, because loadAction ran during construction; the
     * message replaces whatever text the layout held.
     */
    public void setMessage(String message) {
        mTVTip.setText(message);
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_alert;
    }
}
