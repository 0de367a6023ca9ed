/*
 * Signs a user in with an email and password. Text watchers flag invalid input as it is typed, and
 * the login button sends a POST request whose callbacks move onto the UI thread. A 200 or 201
 * reply is parsed into a user entity and handed to the user manager before the activity reports
 * success and, for non-premium users, closes. Other replies show a toast, and errors show a field
 * error or a device-limit dialog. Intent extras decide whether the skip option is shown and
 * whether the price plan screen follows on first run.
 */
package com.altarel.rpplayer.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.http.action.cloud.LoginRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.util.ActivityUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.RPDialog;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;

import java.net.HttpURLConnection;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Used as an activity result. RESULT_SIGNUP_SUCCESS is also used as the request code when
     * starting sign-up, and it is matched as a result code in onActivityResult.
     */
    public static final int RESULT_LOGIN_SUCCESS = 18644;
    public static final int RESULT_SIGNUP_SUCCESS = 18646;

    private TextInputLayout mUsernameLayout;
    private TextInputLayout mPasswordLayout;

    private TextInputEditText passwordEditText;
    private TextInputEditText usernameEditText;
    private ProgressBar loadingProgressBar;

    private ImageView pswVisibilityImageView;
    private ViewGroup mSkipView;

    /**
     * mNeedSkip comes from the "Skip" extra and is passed on to sign-up. mFirstRun comes from
     * "FirstRun" and makes the skip, sign-up and non-premium login paths open the price plan
     * screen.
     */
    private boolean mNeedSkip = false;
    private boolean mFirstRun = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mUsernameLayout = findViewById(R.id.layout_username);
        mPasswordLayout = findViewById(R.id.layout_password);

        usernameEditText = findViewById(R.id.et_username);
        passwordEditText = findViewById(R.id.et_password);

        usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-checked on every keystroke. Text that StringUtil does not accept as an email
                // shows the error, and valid text clears it.
                if (StringUtil.isEmailValid(s.toString())) {
                    mUsernameLayout.setErrorEnabled(false);
                } else {
                    mUsernameLayout.setErrorEnabled(true);
                    mUsernameLayout.setError(getString(R.string.error_email));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Passwords under six characters show the length error. Reaching six also clears a
                // username error left in place, such as a server message, when the username is now
                // a valid email.
                if (s.length() >= 6) {
                    mPasswordLayout.setErrorEnabled(false);
                    if (StringUtil.isEmailValid(usernameEditText.getText().toString()) && mUsernameLayout.isErrorEnabled()) {
                        mUsernameLayout.setErrorEnabled(false);
                    }

                } else {
                    mPasswordLayout.setErrorEnabled(true);
                    mPasswordLayout.setError(getString(R.string.error_password_length));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ActivityUtil.hideSoftKeyboard(LoginActivity.this);
                }
                // Returning false lets the default done action run after the keyboard is hidden.
                return false;
            }
        });


        mSkipView = findViewById(R.id.layout_skip);

        mNeedSkip = getIntent().getBooleanExtra("Skip", false);
        if (!mNeedSkip) {
            // INVISIBLE hides the skip view but keeps its space in the layout.
            mSkipView.setVisibility(View.INVISIBLE);
        }

        mFirstRun = getIntent().getBooleanExtra("FirstRun", false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mFirstRun) {
            // On first run, the stored flag is cleared whenever this screen pauses, including when
            // it opens sign-up or the price plan screen.
            AppPref.setPref("is.frest.inlogin", false);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    public void onClick(View v) {
        ActivityUtil.hideSoftKeyboard(this);
        switch (v.getId()) {
            case R.id.back:
                this.setResult(Activity.RESULT_CANCELED);
                // RESULT_CANCELED is set before going back, so the caller sees a cancel rather
                // than a login.
                this.onBackPressed();
                break;
            case R.id.create_account: {
                Intent other = new Intent(this, SignUpActivity.class);
                if (mNeedSkip) {
                    other.putExtra("Skip", true);
                }
                startActivityForResult(other, RESULT_SIGNUP_SUCCESS);
            }
            break;
            case R.id.btn_login:
                loginAction();
                break;
            case R.id.text_forgot_psw:
                ActivityUtil.showForgetPasswordWebPage(this);
                break;
            // Skipping also reports a cancel. On first run, the price plan screen is opened before
            // this one closes.
            case R.id.layout_skip:
                this.setResult(Activity.RESULT_CANCELED);
                if (mFirstRun) {
                    PricePlanActivity.startActivity(this, 1);
                }
                this.finish();
                break;
            default:
                break;
        }
    }

    private void loginAction() {
        mUsernameLayout.getError();
        mPasswordLayout.getError();
        String userName = usernameEditText.getText().toString();
        String psw = passwordEditText.getText().toString();
        // This step only rejects values that StringUtil.isStringValid refuses. The email-format
        // and length errors come from the watchers.
        if (!StringUtil.isStringValid(userName)) {
            mUsernameLayout.setErrorEnabled(true);
            mUsernameLayout.setError(getString(R.string.error_email));
            return;
        } else if (!StringUtil.isStringValid(psw)) {
            mPasswordLayout.setErrorEnabled(true);
            mPasswordLayout.setError(getString(R.string.error_password_length));
            return;
        }

        // The loading dialog is dismissed in both the response callback and the error callback,
        // each checking isShowing first.
        final ProgressDialog progressDialog = RPDialog.createLoadingDialog(this);
        progressDialog.show();

        LoginRequest loginRequest = new LoginRequest(userName, psw);
        loginRequest.fetchDataByPost(new RPCoreRequest.Executor() {
            @Override
            public void response(final String responseString, final int code) {
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both 201 and 200 count as success. Any other code, such as 401, leads to
                        // the toast and a tracked failure with the code in its text.
                        if (code == HttpURLConnection.HTTP_CREATED /*201*/ ||
                                code == HttpURLConnection.HTTP_OK) {
                            UserEntity me = new Gson().fromJson(responseString, UserEntity.class);

                            // The user manager is updated and the success result is set before any
                            // dialog or finish, so the caller sees RESULT_LOGIN_SUCCESS even on
                            // the premium path.
                            UserManager.getInstance().loginSuccess(me, UserManager.UserType.SIGNIN_USER);
                            LoginActivity.this.setResult(RESULT_LOGIN_SUCCESS);
                            UserManager.getInstance().refresh();
                            // A premium user gets the already-premium dialog, and the activity is
                            // not finished here. Other users finish, after the price plan screen
                            // opens on first run.
                            if (me.isPremium()) {
                                PricePlanActivity.showAlreadyPremiumDialog(LoginActivity.this);
                            } else {
                                if (mFirstRun) {
                                    PricePlanActivity.startActivity(LoginActivity.this, 1);
                                }
                                LoginActivity.this.finish();
                            }
                        } else {
                            String message = getString(R.string.sign_in_fail);
                            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
                            EventTracker.getInstance().reportSignInFail("code is " + code);
                        }
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void error(final String errorMsg, int code) {
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUsernameLayout.setErrorEnabled(true);
                        // The server message is shown under the username field for every error
                        // callback.
                        mUsernameLayout.setError(errorMsg);
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // A message containing this text opens the device-limit dialog, whose
                        // title uses deviceLimitation.
                        if (errorMsg.contains("Maximum allowed device")) {
                            showTipsDialog();
                        }
                    }

                    void showTipsDialog() {
                        final RPCheckMarkDialog dialog = new RPCheckMarkDialog(LoginActivity.this, -1);
                        dialog.setTitle(getString(R.string.device_limitation_title, String.valueOf(deviceLimitation)));
                        dialog.setMessage(getString(R.string.device_limitation_text));
                        dialog.setPositiveButton(getString(R.string.ok), view -> dialog.dismiss());
                        dialog.setNegativeButton(getString(R.string.learn_more_no_underline), view -> {
                            ActivityUtil.showMaxDeviceLearnMore(LoginActivity.this);
                            dialog.dismiss();
                        });
                        // The dialog is shown only while the activity is still alive, since the
                        // callback may arrive after it has closed.
                        if (!isFinishing() && !isDestroyed()) {
                            dialog.show();
                        }
                    }
                });
                // This is reported from the callback's own thread, not inside the posted Runnable.
                EventTracker.getInstance().reportSignInFail(errorMsg);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, so any child activity returning RESULT_SIGNUP_SUCCESS
        // closes this screen, after the price plan screen opens on first run.
        switch (resultCode) {
            case RESULT_SIGNUP_SUCCESS:
                if (mFirstRun) {
                    PricePlanActivity.startActivity(this, 1);
                }
                this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Defaults to 10. setDeviceLimitation ignores zero or negative values, so
     * setDeviceLimitation(0) or setDeviceLimitation(-3) leaves the current value unchanged.
     */
    private static int deviceLimitation = 10;

    public static void setDeviceLimitation(int limitation) {
        if (limitation > 0) {
            deviceLimitation = limitation;
        }
    }
}
