/*
 * Loading dialog that ignores outside taps and shows a single text message set through setMessage
 * on the view bound in loadAction.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.widget.TextView;

import com.altarel.RealPlayerMobile.R;

public class RPLoadingDialog extends RPBaseDialog {

    private TextView    mTVMessage;

    public RPLoadingDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void loadAction() {
        mTVMessage = findViewById(R.id.dialog_message);
    }

    public void setMessage(String message) {
        mTVMessage.setText(message);
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_loading;
    }
}
