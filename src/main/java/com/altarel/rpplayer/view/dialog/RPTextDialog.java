/*
 * Text dialog with a message and a link view that ignores outside taps. loadAction binds both
 * views, and callers supply the message as a string resource and attach their own click handling
 * to the link.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.altarel.RealPlayerMobile.R;

public class RPTextDialog extends RPBaseDialog {

    private TextView mTVMessage;
    private TextView mTVLink;

    public RPTextDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void loadAction() {
        mTVMessage  = findViewById(R.id.dialog_message);
        mTVLink     = findViewById(R.id.dialog_link);
    }

    /**
     * Takes a string resource id rather than a String, so the text is resolved from resources.
     */
    public void setMessage(int resId) {
        mTVMessage.setText(resId);
    }

    /**
     * The link has no handler until this is called, and passing null removes the current one.
     */
    public void setLinkClickListener(View.OnClickListener listener) {
        mTVLink.setOnClickListener(listener);
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_text;
    }
}
