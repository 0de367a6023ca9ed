/*
 * Share chooser offering two radio options. The chosen radio id is remembered under
 * PREF_DEFAULT_ACTION and the always-ask checkbox under PREF_ALWAYS_ASK; both, and the user's
 * premium status, are read in the constructor. show() skips the dialog and runs the saved action
 * at once when always-ask is off and the dialog was not opened from settings. runAction passes
 * through the cellular check first. It then opens ShareDeviceDialog for radio_1, or queues a cloud
 * download for radio_2 for premium users. Non-premium users choosing radio_2 are sent to the price
 * plan screen instead.
 */
package com.altarel.rpplayer.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.library.provider.DownloadMIProvider;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.ui.activity.NotificationActivity;
import com.altarel.rpplayer.ui.activity.PricePlanActivity;
import com.altarel.rpplayer.ui.common.RPSourceType;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.StringUtil;

public class MainShareDialog extends Dialog {
    public static final String PREF_ALWAYS_ASK = "share.always.ask";
    public static final String PREF_DEFAULT_ACTION = "share.default.action";
    private static String TAG = MainShareDialog.class.getSimpleName();

    private AppCompatCheckBox mCheckBox;
    private RadioGroup mRadioGroup;
    private Button mPositiveButton;

    private long mAction;
    private boolean mAlwaysAsk;
    private boolean mFromSettings;

    private Context mContext;
    private String mTitle;
    private String mShareURL;
    /**
     * Captured once, at construction; an upgrade is not seen until a new dialog is created.
     */
    private boolean isPremiumUser;

    public MainShareDialog(@NonNull Context context) {
        super(context);
        mContext = context;

        mAlwaysAsk = AppPref.getPref(PREF_ALWAYS_ASK, true);
        mAction = AppPref.getPref(PREF_DEFAULT_ACTION, -1L); // view ids are positive, -1 means no action chosen yet

        UserEntity user = UserManager.getInstance().getUser();
        if (user != null && user.isPremium()) {
            isPremiumUser = true;
        } else {
            isPremiumUser = false;
        }
    }

    private RadioGroup.OnCheckedChangeListener mRadioGroupCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // A non-premium user choosing radio_2 goes to the price plan screen, and the selection
            // is forced back to radio_1. That check call re-enters this listener with radio_1,
            // which is what saves radio_1; the return keeps radio_2 from being stored. The cast
            // requires the context to be an Activity.
            if (!isPremiumUser && checkedId == R.id.radio_2) {
                PricePlanActivity.startActivity((Activity) mContext, 7);
                mRadioGroup.check(R.id.radio_1);
                return;
            }
            // Each accepted choice is saved at once, so it persists even if the dialog is
            // dismissed without the positive button.
            MainShareDialog.this.mAction = checkedId;
            AppPref.setPref(PREF_DEFAULT_ACTION, mAction);
        }
    };

    private CompoundButton.OnCheckedChangeListener mCheckBoxCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking means later show() calls outside settings skip the dialog and run the
            // action directly.
            AppPref.setPref(PREF_ALWAYS_ASK, isChecked);
        }
    };

    private View.OnClickListener mPositiveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opened from settings, the dialog only edits the preferences; otherwise the positive
            // button also runs the selected action.
            if (!MainShareDialog.this.mFromSettings) {
                MainShareDialog.this.runAction();
            }
            MainShareDialog.this.dismiss();
        }
    };

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setShareURL(String url) {
        // Uses the web form of the URL when StringUtil returns a valid one; otherwise it keeps the
        // URL as given.
        String webURL = StringUtil.getWebURL(url);
        mShareURL = StringUtil.isStringValid(webURL) ? webURL : url;
    }

    public void setFromSettings(boolean used) {
        mFromSettings = used;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share_main);

        mRadioGroup = (RadioGroup) findViewById(R.id.radio_group);
        mCheckBox = (AppCompatCheckBox) findViewById(R.id.always_ask);
        mPositiveButton = (Button) findViewById(R.id.dialog_btn_positive);

        mRadioGroup.setOnCheckedChangeListener(mRadioGroupCheckListener);
        mCheckBox.setOnCheckedChangeListener(mCheckBoxCheckListener);
        mPositiveButton.setOnClickListener(mPositiveListener);

        // A stored -1 is treated as radio_1. The listener is already attached, so a selection
        // change here passes the same premium check and is saved again.
        if (mAction == R.id.radio_1 || mAction == -1) {
            mRadioGroup.check(R.id.radio_1);
        } else if (mAction == R.id.radio_2) {
            mRadioGroup.check(R.id.radio_2);
        }
        mCheckBox.setChecked(mAlwaysAsk);

    }

    @Override
    public void show() {
        // With always-ask off, the dialog never appears outside settings. If mAction is still -1,
        // neither branch in allow() matches and nothing happens.
        if (!mAlwaysAsk && !mFromSettings) {
            runAction();
        } else {
            super.show();
        }
    }

    private void runAction() {
        // The trailing true selects the download wording for the cellular prompt.
        CheckCellularDialog.checkCellularTransferPermission(
                this.getContext(),
                new CheckCellularDialog.PromptCallback() {
                    @Override
                    public void allow() {
                        if (mAction == R.id.radio_1) {
                            ShareDeviceDialog dialog = new ShareDeviceDialog(getContext());
                            dialog.setTitle(getContext().getString(R.string.download_to_pc_realplayer));
                            dialog.setMessage(getContext().getString(R.string.download_to_pc_hint));
                            dialog.setShareURL(mShareURL);
                            dialog.show();
                        } else if (mAction == R.id.radio_2) {
                            // Checked again because a stored radio_2 can reach this point without
                            // passing the radio listener, for example when show() runs the action
                            // directly.
                            if (!isPremiumUser) {
                                PricePlanActivity.startActivity((Activity) mContext, 7);
                                return;
                            }
                            startCloudTag2Download();
                        }
                    }

                    @Override
                    public void deny() {

                    }
                },
                true
        );
    }

    private void startCloudTag2Download() {
        // Inserts a sync-up entry for the share URL through DownloadMIProvider, then reports the
        // tag-to-download event with the cloud source type.
        DownloadMIProvider.getInstance(getContext()).insertforSyncUp("1", mShareURL, "rpcloudt2d",
                getContext().getString(R.string.realplayer_cloud), mShareURL, Integer.toString(8000), "1", null);
        EventTracker.getInstance().reportTagToDownload(mShareURL, RPSourceType.CLOUD);
        // The confirmation prompt is posted to the main queue. Its button opens
        // NotificationActivity and then dismisses the prompt.
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                RPPromptCenterDialog dialog = new RPPromptCenterDialog(mContext);
                dialog.setPositiveButton(mContext.getString(R.string.go_to_activity_center), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.setClass(getContext(), NotificationActivity.class);
                        mContext.startActivity(i);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

}
