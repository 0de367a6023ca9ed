/*
 * Holds one loading dialog per fragment, built in onViewCreated with the sync-to-server message,
 * and lets subclasses show or hide it; each subclass must supply an identifier string.
 */
package com.altarel.rpplayer.ui.fragment.base;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.view.dialog.RPLoadingDialog;

public abstract class BaseFragment extends Fragment {
    public final static int REQUEST_BACKGROUND = 0x1001;
    private RPLoadingDialog mLoadingDialog;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingDialog = new RPLoadingDialog(getActivity());
        mLoadingDialog.setMessage(getString(R.string.sync_data_to_server));
    }

    public void showLoadingDialog() {
        // The dialog is null until onViewCreated runs, so an early call does nothing, and the
        // showing check makes repeated calls harmless.
        if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    public void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    public abstract String getIdentifier();
}
