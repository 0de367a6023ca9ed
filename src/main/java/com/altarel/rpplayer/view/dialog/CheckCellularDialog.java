/*
 * Gate for transfers over mobile data. checkCellularTransferPermission calls allow at once when
 * the device is not on a mobile connection or when the UPDW_PROMPT_WHEN_ON_CELLULAR preference
 * (default true) is off. Otherwise it shows a yes/no alert worded for download or upload according
 * to forDownload. The answer maps onto the callback: yes calls allow; no, the close button and the
 * back key call deny.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.view.KeyEvent;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.util.Connectivity;
import com.altarel.rpplayer.util.LogUtil;

public class CheckCellularDialog {

    private static final String TAG = CheckCellularDialog.class.getSimpleName();

    public interface PromptCallback {
        public void allow();
        public void deny();
    }

    public static void checkCellularTransferPermission(final Context context, final PromptCallback callback, boolean forDownload) {

        if (!Connectivity.isConnectedToMobile(context)) {
            callback.allow();
            return;
        }

        // Reached only when on mobile data; from here the preference decides whether the user is
        // asked.
        LogUtil.d(TAG, "transfer in cellar data, verify permission");
        boolean promptUpDown = AppPref.getPref("UPDW_PROMPT_WHEN_ON_CELLULAR", true);
        if (!promptUpDown) {
            callback.allow();
        } else {
            final RPAlertDialog promptDialog = new RPAlertDialog(context);
            int strId = forDownload ? R.string.usingcellular4download : R.string.usingcellular4upload;
            promptDialog.setMessage(context.getResources().getString(strId));
            promptDialog.setTitle(context.getResources().getString(R.string.networkchanged));
            // The positive path dismisses before allowing; the negative handler below calls deny
            // without a dismiss of its own.
            promptDialog.setPositiveButton(context.getResources().getString(R.string.yes), v -> {
                LogUtil.d(TAG, "checkCellularTransferPermission positive");
                promptDialog.dismiss();
                callback.allow();
            });
            promptDialog.setNegativeButton(context.getResources().getString(R.string.no), v -> {
                LogUtil.d(TAG, "checkCellularTransferPermission negative");
                callback.deny();
            });
            promptDialog.setOnCloseButtonListener(v -> {
                LogUtil.d(TAG, "checkCellularTransferPermission close");
                promptDialog.dismiss();
                callback.deny();
            });
            promptDialog.setOnKeyListener((dialog, keyCode, event) -> {
                // A repeat count of 0 skips auto-repeated events from a held back key. Returning
                // false leaves the key to the dialog's default handling as well.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    LogUtil.d(TAG, "checkCellularTransferPermission keyback");
                    promptDialog.dismiss();
                    callback.deny();
                }
                return false;
            });
            promptDialog.show();
        }

    }
}
