/*
 * Shows the settings page with rows for editing the name, editing the password, opening network
 * preferences and signing out, and opens the matching screen when a row is tapped. onResume reads
 * UserManager's signed-in state again and shows or hides the three account rows to match. Sign-out
 * keeps a loading dialog up while a LogoutRequest runs. Its success and error callbacks both
 * return to the UI thread and run the same local logout, which clears the session and refreshes
 * the rows.
 */
package com.altarel.rpplayer.ui.activity.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.http.action.cloud.LogoutRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.view.ItemSettings;
import com.altarel.rpplayer.view.RPDialog;

/**
 * Settings hub: the account pages and sign-out while signed in, and the network preferences.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    private ItemSettings mEditName;
    private ItemSettings mEditPassword;
    private ItemSettings mSignOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_main_page);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings_title);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back, null));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        mEditName = findViewById(R.id.settings_edit_name);
        mEditName.setTitle(R.string.editname);
        mEditName.setOnClickListener(this);
        mEditPassword = findViewById(R.id.settings_edit_password);
        mEditPassword.setTitle(R.string.user_account_edit_password);
        mEditPassword.setOnClickListener(this);
        ItemSettings preferences = findViewById(R.id.settings_preferences);
        preferences.setTitle(R.string.preferences);
        preferences.setOnClickListener(this);
        mSignOut = findViewById(R.id.settings_sign_out);
        mSignOut.setTitle(R.string.settings_sign_out);
        // The sign-out row acts in place instead of opening another page, so its arrow_right
        // indicator is hidden.
        mSignOut.findViewById(R.id.arrow_right).setVisibility(View.GONE);
        mSignOut.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Visibility is worked out on every resume, not once in onCreate, so a sign-in or sign-out
        // made on another screen shows here when this page comes back.
        updateAccountItems();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.settings_edit_name) {
            startActivity(new Intent(this, EditNameActivity.class));
        } else if (id == R.id.settings_edit_password) {
            startActivity(new Intent(this, EditPasswordActivity.class));
        } else if (id == R.id.settings_preferences) {
            startActivity(new Intent(this, NetworkSettingsActivity.class));
        } else if (id == R.id.settings_sign_out) {
            signOut();
        }
    }

    /**
     * The account pages need a signed-in user, so they show only while there is one.
     */
    private void updateAccountItems() {
        int visibility = UserManager.getInstance(this).isLogin() ? View.VISIBLE : View.GONE;
        mEditName.setVisibility(visibility);
        mEditPassword.setVisibility(visibility);
        mSignOut.setVisibility(visibility);
    }

    /**
     * Tells the server first, because the local sign-out cancels every pending request and drops
     * the token; the local sign-out follows whatever the server answers.
     */
    private void signOut() {
        UserManager userManager = UserManager.getInstance(this);
        // With nobody signed in there is nothing to send, and getUser().getId() below is only
        // reached while a user is present.
        if (!userManager.isLogin()) {
            return;
        }
        final ProgressDialog progressDialog = RPDialog.createLoadingDialog(this);
        progressDialog.show();
        new LogoutRequest(userManager.getUser().getId()).fetchDataByPost(new RPCoreRequest.Executor() {
            @Override
            public void response(String response, int responseCode) {
                LogUtil.d(TAG, "logout response code=" + responseCode);
                // The callback is not assumed to run on the UI thread, so the dialog and view work
                // is moved there with runOnUiThread.
                runOnUiThread(() -> finishSignOut(progressDialog));
            }

            @Override
            public void error(String msg, int code) {
                LogUtil.w(TAG, "logout request failed code=" + code + " msg=" + msg);
                runOnUiThread(() -> finishSignOut(progressDialog));
            }
        });
    }

    private void finishSignOut(ProgressDialog progressDialog) {
        // The local logout runs even if the activity was destroyed while the request was pending,
        // so the account state is still cleared. The dialog and rows belong to this activity's
        // window, so they are touched only while it exists.
        UserManager.getInstance(this).logout();
        if (!isDestroyed()) {
            progressDialog.dismiss();
            updateAccountItems();
        }
    }
}
