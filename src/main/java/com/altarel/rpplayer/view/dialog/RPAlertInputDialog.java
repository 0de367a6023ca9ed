/*
 * Dialog with a single text field that checks its input as the user types. The base constructor
 * inflates the layout and calls loadAction, which binds the views and attaches a text watcher. The
 * watcher toggles the input layout's error using mErrorHint, so callers set that text first with
 * setInputHint. Afterwards they read the value with getInputText and check hasError.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.util.StringUtil;

public class RPAlertInputDialog extends RPBaseDialog {

    private TextInputLayout     mInputLayout;
    private TextInputEditText   mInputET;
    private TextView            mTVTip;

    /**
     * Text shown as the field's error message. While it is not valid according to
     * StringUtil.isStringValid, invalid input raises no error.
     */
    private String mErrorHint;

    public RPAlertInputDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void loadAction() {
        mTVTip          = findViewById(R.id.dialog_tip);
        mInputLayout    = findViewById(R.id.dialog_input_layout);
        mInputET        = findViewById(R.id.dialog_input_et);

        // Only onTextChanged does work. It re-evaluates the full current text on every edit rather
        // than just the changed range.
        mInputET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
                if (StringUtil.isStringValid(sequence.toString())) {
                    mInputLayout.setErrorEnabled(false);
                } else {
                    // Invalid input with no usable error text leaves the layout's error state as
                    // it was, so an earlier error stays until valid text is entered.
                    if (StringUtil.isStringValid(mErrorHint)) {
                        mInputLayout.setErrorEnabled(true);
                        mInputLayout.setError(mErrorHint);
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable editable) { }
        });
    }

    /**
     * Despite the name, the text becomes the error message shown for invalid input, not the
     * field's placeholder hint.
     */
    public void setInputHint(String hint) {
        mErrorHint = hint;
    }

    public void setTip(String text) {
        mTVTip.setText(text);
    }

    public String getInputText() {
        return mInputET.getText().toString();
    }

    /**
     * Reads the layout's current error text, so the result follows whatever the watcher last set.
     */
    public boolean hasError() {
        return mInputLayout.getError() != null;
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_alert_input;
    }
}
