package com.altarel.rpplayer.view;

import android.app.ProgressDialog;
import android.content.Context;

import com.altarel.RealPlayerMobile.R;

/**
 * Factory for the app's plain progress dialogs.
 */
public class RPDialog {

    /**
     * An indeterminate "please wait" dialog that Back and outside taps cannot dismiss; the caller
     * shows and dismisses it.
     */
    public static ProgressDialog createLoadingDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.rp_dialog_loading));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }
}
