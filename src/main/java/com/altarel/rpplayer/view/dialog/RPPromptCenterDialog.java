/*
 * Single-message prompt with an OK button, ignoring outside taps. loadAction binds the tip text
 * and makes OK dismiss the dialog; setMessage fills the tip.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;

import com.altarel.RealPlayerMobile.R;

public class RPPromptCenterDialog extends RPBaseDialog {

    private AppCompatButton mOKButton;
    private TextView mTVTip;

    public RPPromptCenterDialog(@NonNull Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void loadAction() {
        mTVTip      = findViewById(R.id.dialog_tip);
        mOKButton   = findViewById(R.id.dialog_btn_ok);

        // OK only dismisses; the base class positive and negative setters do not reach this
        // button, because it uses a different id.
        mOKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void setMessage(String message) {
        mTVTip.setText(message);
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_go_center;
    }
}
