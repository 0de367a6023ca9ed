/*
 * Dialog with a message, a loading indicator and an action area that ignores outside taps.
 * loadAction binds the three views during construction, and callers switch the loading and action
 * parts on or off independently while setMessage updates the text.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.altarel.RealPlayerMobile.R;

public class RPOOHDialog extends RPBaseDialog {

    private TextView    mTVMessage;
    private View        mLoadingView;
    private View        mActionView;

    public RPOOHDialog(@NonNull Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void loadAction() {
        mTVMessage      = findViewById(R.id.dialog_message);
        mLoadingView    = findViewById(R.id.dialog_loading);
        mActionView     = findViewById(R.id.dialog_action_layout);
    }

    public void setMessage(String message) {
        mTVMessage.setText(message);
    }

    /**
     * Hidden uses GONE, so the surrounding layout reclaims the space.
     */
    public void showLoadingView(boolean visible) {
        mLoadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Like the loading view, hiding removes the action area from the layout rather than leaving a
     * gap.
     */
    public void showActionLayout(boolean visible) {
        mActionView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_ooh;
    }
}
