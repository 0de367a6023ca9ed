/*
 * Lets the signed-in user change their password after local checks. changePassword runs the checks
 * in order: all three fields non-empty, then new and repeated password equal, then the new one at
 * least MIN_NUMBER_OF_LETTER_FOR_PASSWORD long. Only input that passes every check reaches the
 * network. The current and new passwords are posted with UpdateUserPasswordRequest, and the
 * callbacks switch to the main thread through DispatchQueue.Main to hide the progress bar, show a
 * toast, and close the screen on success. mSucc carries a 2xx result from response() to that
 * main-thread runnable. A separate button opens the forgotten-password page through ActivityUtil.
 */
package com.altarel.rpplayer.ui.activity.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.http.action.UpdateUserPasswordRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.util.ActivityUtil;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.view.FadingProgressBar;

public class EditPasswordActivity extends AppCompatActivity {

    private static final String TAG = "EditPasswordActivity";
    /**
     * This is an inclusive minimum: a new password of 6 characters is accepted and one of 5 is
     * rejected.
     */
    public final int MIN_NUMBER_OF_LETTER_FOR_PASSWORD = 6;
    private FadingProgressBar mFadingProgressBar;
    private Toolbar mToolbar;
    private EditText mEditTextCurrentPassword;
    private EditText mEditTextNewPassword;
    private EditText mEditTextNewPasswordRepeated;
    private Button mBtnConfirm;
    /**
     * Becomes true only on a 2xx status in response(), and is read inside the runnable posted to
     * the main thread.
     */
    private boolean mSucc = false;
    private UserEntity mLoggedInUser;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_edit_password_page);
        mFadingProgressBar = findViewById(R.id.fading_progress_bar);
        mLoggedInUser = UserManager.getInstance().getUser();

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.user_account_edit_password);
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back, null));
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        View forgotPasswordButton = findViewById(R.id.button_forgot_pwd);
        // Opens the forgotten-password page with this activity as the context, without running any
        // of the checks below.
        forgotPasswordButton.setOnClickListener(view -> ActivityUtil.showForgetPasswordWebPage(EditPasswordActivity.this));

        mEditTextCurrentPassword = findViewById(R.id.edit_current_password);
        mEditTextNewPassword = findViewById(R.id.edit_new_password);
        mEditTextNewPasswordRepeated = findViewById(R.id.edit_new_password_confirm);

        mBtnConfirm = findViewById(R.id.button_confirm);
        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });
    }

    private void changePassword() {
        String currentPassword = mEditTextCurrentPassword.getText().toString();
        String newPassword = mEditTextNewPassword.getText().toString();
        String newPasswordRepeated = mEditTextNewPasswordRepeated.getText().toString();

        // If any one of the three fields is empty, the code drops to the else branch at the end
        // and shows the empty-password message.
        if (!TextUtils.isEmpty(currentPassword) &&
                !TextUtils.isEmpty(newPassword) &&
                !TextUtils.isEmpty(newPasswordRepeated)) {

            // The mismatch check runs before the length check. With "abc" and "abd" the user sees
            // the mismatch message, not the length one.
            if (!newPassword.equals(newPasswordRepeated)) {
                Toast.makeText(this,
                        R.string.user_account_edit_password_failed_content_password_missmatch,
                        Toast.LENGTH_SHORT).show();
            } else if (MIN_NUMBER_OF_LETTER_FOR_PASSWORD > newPassword.length()) {
                // The limit is compared with String.length(). For example, "abc12" has length 5,
                // which is less than 6, so this message is shown; "abc123" passes on to the
                // request.
                Toast.makeText(this, R.string.error_password_length,
                        Toast.LENGTH_SHORT).show();
            } else {
                mFadingProgressBar.show();
                // Only the current and new passwords are sent. The repeated entry serves only the
                // local equality check.
                new UpdateUserPasswordRequest(currentPassword, newPassword).fetchDataByPost(new RPCoreRequest.Executor() {
                    @Override
                    public void response(String data, int code) {
                        Log.d(TAG, "changePassword: response " + data + " code=" + code);
                        // A 200 or 204 marks success. Any other status leaves mSucc unchanged, so
                        // the generic server failure toast follows.
                        if (code >= 200 && code < 300) {
                            mSucc = true;
                        }
                        DispatchQueue.Main.async(new Runnable() {
                            @Override
                            public void run() {
                                mFadingProgressBar.hide();
                                if (mSucc) {
                                    Toast.makeText(EditPasswordActivity.this,
                                            R.string.user_account_edit_password_success_content,
                                            Toast.LENGTH_LONG).show();
                                    // On success the screen just closes, and no stored user data
                                    // is changed here.
                                    finish();
                                } else {
                                    Toast.makeText(EditPasswordActivity.this,
                                            R.string.user_account_edit_password_failed_content_server_generic,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }

                    @Override
                    public void error(final String data, final int code) {
                        // Handles failures that do not come through response(). It shows the same
                        // generic failure message, and the screen stays open for another try.
                        Log.d(TAG, "changePassword: response error " + data + " code=" + code);
                        DispatchQueue.Main.async(new Runnable() {
                            @Override
                            public void run() {
                                mFadingProgressBar.hide();
                                Toast.makeText(EditPasswordActivity.this,
                                        R.string.user_account_edit_password_failed_content_server_generic,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        } else {
            // This is reached when any of the three password fields is blank, before any request
            // is made.
            Toast.makeText(this,
                    R.string.cloud_create_account_password_empty_message,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
