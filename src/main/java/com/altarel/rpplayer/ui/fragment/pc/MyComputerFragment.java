/*
 * Shows whether the signed-in user has a computer linked and lets them rerun the computer device
 * sync. On view creation it registers a login listener with UserManager under TAG and calls retry
 * at once; retry shows the spinner and starts a PCDeviceSyncHandler refresh with this fragment as
 * the listener. When the sync reports jobDone, the spinner is hidden on the main thread and
 * checkHasPCDevice rewrites the two text lines from UserManager's device list. The try button
 * reads "sign in" while logged out, but its click still goes to retry, which returns at once
 * unless a user is logged in.
 */
package com.altarel.rpplayer.ui.fragment.pc;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.http.action.cloud.StartRelayRequest;
import com.altarel.rpplayer.http.pojo.pc.DeviceEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.PCDeviceSyncHandler;
import com.altarel.rpplayer.sync.core.SyncJob;
import com.altarel.rpplayer.ui.fragment.base.BaseOptionFragment;
import com.altarel.rpplayer.util.ActivityUtil;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;
import com.altarel.rpplayer.view.dialog.RPOOHDialog;

import java.io.IOException;
import java.util.List;

public class MyComputerFragment extends BaseOptionFragment implements View.OnClickListener, SyncJob.OnUpdateListener {

    private static final String TAG = "MyComputerFragment";

    private View mProgressCircular;
    private TextView mContentPH1;
    private TextView mContentPH2;
    private TextView mLearnMore;
    private Button mBtnTry;
    private RPOOHDialog mOOHDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_computer, null);
        mProgressCircular = view.findViewById(R.id.progress_circular);
        mContentPH1 = view.findViewById(R.id.content_ph_1);
        mContentPH2 = view.findViewById(R.id.content_ph_2);
        mLearnMore = view.findViewById(R.id.learn_more);
        mBtnTry = view.findViewById(R.id.btn_try);
        mBtnTry.setOnClickListener(this);
        mLearnMore.setOnClickListener(this);
        // This runs after all the findViewById calls because updateLoginBtn writes to
        // mProgressCircular, mBtnTry and both content texts.
        updateLoginBtn();
        LogUtil.i(TAG, "onCreateView");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.i(TAG, "onViewCreated");
        // The listener is keyed by TAG, the same string getIdentifier returns. Every view change
        // is posted to DispatchQueue.Main, so views are touched on the main thread whichever
        // thread delivers the callback.
        UserManager.getInstance().setLoginNotification(TAG, new UserManager.LoginNotification() {
            @Override
            public void loginSuccess() {
                updateUI();
                // This is posted after updateUI's runnable, so updateLoginBtn runs first. For a
                // logged-in user that method leaves the spinner alone, and this runnable then
                // makes it visible.
                DispatchQueue.Main.async(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgressCircular != null) {
                            mProgressCircular.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void logout() {
                updateUI();
            }

            private void updateUI(){
                // checkHasPCDevice, reached through updateLoginBtn, reads string resources.
                // Skipping the post while the fragment is detached avoids touching a fragment that
                // has no host.
                if(!isAdded()){
                    return;
                }
                DispatchQueue.Main.async(new Runnable() {
                    @Override
                    public void run() {
                        updateLoginBtn();
                    }
                });
            }
        });
        // When nobody is logged in this does nothing, and the texts set by updateLoginBtn in
        // onCreateView stay as they are.
        retry(); // auto retry
        LogUtil.d(TAG, "Auto retry");
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_try) {
            retry();
        } else if (viewId == R.id.learn_more) {
            ActivityUtil.showMyComputerLearnMore(getContext());
        }
    }

    /**
     * Both the try button and onViewCreated land here. The spinner and the "attempting" text are
     * the only feedback until jobDone clears the spinner and replaces the text.
     */
    public void retry() {
        if (!UserManager.getInstance().isLogin()) {
            return;
        }
        if (mProgressCircular != null) {
            mProgressCircular.setVisibility(View.VISIBLE);
        }

        if (mContentPH1 != null) {
            mContentPH1.setText(R.string.your_computer_attempt);
        }

        // The listener is attached before refresh, so a jobDone from this refresh reaches this
        // fragment.
        PCDeviceSyncHandler.getInstance(null).setOnSyncDateUpdateListener(this);
        PCDeviceSyncHandler.getInstance(null).refresh();
    }


    @Override
    public void notifyData(String uid, Object obj) {

    }

    @Override
    public void jobDone(String uid) {
        // The callback is posted to the main thread because it changes views. The spinner is
        // hidden only while the fragment is visible, and checkHasPCDevice does its own isAdded
        // check.
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                if (isVisible()) {
                    mProgressCircular.setVisibility(View.INVISIBLE);
                }
                checkHasPCDevice();
            }
        });
    }

    @Override
    public void error(String uid, String s) {

    }

    /**
     * Precondition: the views must already be bound, since every branch dereferences them without
     * a null check.
     */
    private void updateLoginBtn() {
        if (!UserManager.getInstance().isLogin()) {
            mProgressCircular.setVisibility(View.INVISIBLE);
            mBtnTry.setText(R.string.action_sign_in);
        } else {
            mBtnTry.setText(R.string.try_again);
        }
        // The device text is re-evaluated even when logged out, from whatever list UserManager
        // currently holds.
        checkHasPCDevice();
    }

    /**
     * Only the first device is named. For example, with devices "A" and "B" the first line is
     * formatted with "A" and "B" is not mentioned; with an empty list both not-found texts are
     * shown instead.
     */
    private void checkHasPCDevice() {
        List<DeviceEntity> devices = UserManager.getInstance().getAllPCDevicesIgnoreStatus();
        if(!isAdded()){
            return;
        }
        if (devices.size() > 0) {
            DeviceEntity device = devices.get(0);
            mContentPH1.setText(getString(R.string.your_computer_list_empty_1, device.getDeviceName()));
            mContentPH2.setText(R.string.your_computer_list_empty_2);
        } else {
            mContentPH1.setText(R.string.your_computer_not_found_1);
            mContentPH2.setText(R.string.your_computer_not_found_2);
        }
    }

    private void attemptToOOH(){
        if(!AppPref.getPref("is.first.ooh", true)){
            return;
        }
        mOOHDialog = new RPOOHDialog(getContext());
        mOOHDialog.showActionLayout(true);
        mOOHDialog.setPositiveButton(getString(R.string.ooh_positive_btn_text), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOOHDialog.showActionLayout(false);
                mOOHDialog.showLoadingView(true);
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        List<DeviceEntity> devices = UserManager.getInstance().getAllPCDevicesIgnoreStatus();
                        for (int i = 0; devices != null && i < devices.size(); i++) {
                            DeviceEntity e = devices.get(i);
                            try {
                                final StartRelayRequest request = new StartRelayRequest(e.getId());
                                request.fetchDataPostResponse();
                            } catch (IOException exception) {
                                LogUtil.w(TAG, exception.getMessage());
                            }
                        }
                        DispatchQueue.Main.async(new Runnable() {
                            @Override
                            public void run() {
                                mOOHDialog.dismiss();
                                RPCheckMarkDialog dialog = new RPCheckMarkDialog(getContext(), 9);
                                dialog.setTitle(getString(R.string.success));
                                dialog.setMessage(getString(R.string.ooh_success_text));
                                dialog.show();
                            }
                        });
                    }
                });
            }
        });
        mOOHDialog.setNegativeButton(getString(R.string.ooh_negative_btn_text), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mOOHDialog.show();
        AppPref.setPref("is.first.ooh", false);
    }

    /**
     * This value also serves as the key of the login notification registered in onViewCreated.
     */
    @Override
    public String getIdentifier() {
        return TAG;
    }

    @Override
    public void start(String uid) {

    }

}
