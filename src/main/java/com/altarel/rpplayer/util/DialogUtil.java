/*
 * Shows the app's one-off dialogs: check-mark confirmations, a share-failure alert, an upgrade
 * prompt and a warning. All but showDialogWarning post their work through
 * DispatchQueue.Main.async, so they can be called from any thread and the dialog appears later on
 * the main thread. The Context or Activity they capture must still be able to show a dialog when
 * the posted runnable runs.
 */
package com.altarel.rpplayer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.ui.activity.PricePlanActivity;
import com.altarel.rpplayer.view.dialog.RPAlertDialog;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;

public class DialogUtil {

    public static void showUploadDoneDialog(final Context context) {
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                RPCheckMarkDialog dialog = new RPCheckMarkDialog(context, 9);
                dialog.setMessage(context.getString(R.string.uploadsucc));
                dialog.show();
            }
        });
    }

    public static void showDownloadDialog(final Context context) {
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                RPCheckMarkDialog dialog = new RPCheckMarkDialog(context, 9);
                dialog.setMessage(context.getString(R.string.downloadsucc));
                dialog.show();
            }
        });
    }

    public static void showShareEror(final Context context) {
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                // Title and message are literal strings rather than string resources, so they are
                // not localised.
                new AlertDialog.Builder(context)
                        .setTitle("Failed to share")
                        .setIcon(R.drawable.ic_checkmark_warning)
                        .setMessage("Download failed, please try again.")
                        .create()
                        .show();
            }
        });
    }

    public static void showUpgradePremium(final Activity activity, final boolean isUpgrade) {
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                final RPAlertDialog dialog = new RPAlertDialog(activity);
                dialog.setMessage(activity.getString(R.string.dialog_upgrade_premium));

                dialog.setNegativeButton(null, null);

                // The click handler starts the price plan screen first and then dismisses the
                // dialog.
                dialog.setPositiveButton(activity.getString(R.string.upgrade_text), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PricePlanActivity.startActivity(activity, 5);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Shows the dialog at once without posting, so the caller must already be on the main thread.
     */
    public static void showDialogWarning(Activity activity, String message){
        RPCheckMarkDialog dialog = new RPCheckMarkDialog(activity, 1);
        dialog.setMessage(message);
        dialog.show();
    }
}
