/*
 * Dialog with a progress bar, a percent label and a tip message that ignores outside taps.
 * loadAction binds the three views during construction. Callers can read the bar directly or push
 * percentages through setProgress, which routes the update through the dispatch queue.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.util.DispatchQueue;

public class RPProgressBarDialog extends RPBaseDialog {

    private ProgressBar mProgressBar;
    private TextView    mProgressValue;
    private TextView    mMsgTV;

    public RPProgressBarDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void loadAction() {
        mProgressBar    = findViewById(R.id.progressbar);
        mProgressValue  = findViewById(R.id.progress_value);
        mMsgTV          = findViewById(R.id.dialog_tip);
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    public void setProgress(final int progress) {
        // The bar and label are updated inside a Runnable given to DispatchQueue.Main.async, not
        // directly on the caller's stack, so the change appears only when that queue runs it.
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setProgress(progress);
                // The label is the raw integer plus a percent sign, for example 42 gives "42%"; no
                // clamping is applied.
                mProgressValue.setText(progress +"%");
            }
        });
    }

    public void setMessage(String message) {
        mMsgTV.setText(message);
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_progressbar;
    }
}
