/*
 * Dialog with a message and one text field for entering a download address. loadAction, run from
 * the base constructor, binds the message view, input layout and edit text. setInputHint and
 * setMessage fill them, and getInputText returns the current field contents.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.altarel.RealPlayerMobile.R;

public class RPDownloadURLDialog extends RPBaseDialog {

    private TextInputLayout     mInputLayout;
    private TextInputEditText   mInputET;
    private TextView            mTVTip;

    private String mErrorHint;

    public RPDownloadURLDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void loadAction() {
        mTVTip          = findViewById(R.id.dialog_message);
        mInputLayout    = findViewById(R.id.dialog_input_layout);
        mInputET        = findViewById(R.id.dialog_input_et);
    }

    /**
     * Unlike the input alert dialog, this sets the edit text's placeholder hint shown while the
     * field is empty.
     */
    public void setInputHint(String hint) {
        mInputET.setHint(hint);
    }

    public void setMessage(String message) {
        mTVTip.setText(message);
    }

    /**
     * Returns the raw field text with no trimming or checking.
     */
    public String getInputText() {
        return mInputET.getText().toString();
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_input;
    }
}
