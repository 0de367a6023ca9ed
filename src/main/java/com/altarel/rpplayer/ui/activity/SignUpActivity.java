/*
 * Collects first name, last name, email and password, validates them as they are typed and again
 * on submit, and then posts a SignUpRequest. Text watchers keep the email and password error
 * states current, and signupAction refuses to send while either shows an error before checking
 * each field in turn. A 200 or 201 reply is parsed into a UserEntity and logged in through
 * UserManager, and the activity finishes. Failures appear as a toast or as an error under the
 * email field.
 */
package com.altarel.rpplayer.ui.activity;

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

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.http.action.cloud.SignUpRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.ui.activity.base.RPCompatActivity;
import com.altarel.rpplayer.util.ActivityUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.RPDialog;

public class SignUpActivity extends RPCompatActivity {
    public static final int RESULT_LOGIN_SUCCESS = 18644;

    private static final String TAG = SignUpActivity.class.getSimpleName();

    private ImageView pswVisibilityImageView;
    private ProgressBar loadingProgressBar;

    private TextInputEditText usernameEditText;
    private TextInputEditText passwordEditText;
    private TextInputEditText firstnameEditText;
    private TextInputEditText lastnameEditText;

    private TextInputLayout mUsernameLayout;
    private TextInputLayout mPasswordLayout;
    private TextInputLayout mFirstnameLayout;
    private TextInputLayout mLastmameLayout;
    private ViewGroup mSkipView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        mUsernameLayout = findViewById(R.id.layout_email);
        mPasswordLayout = findViewById(R.id.layout_password);
        usernameEditText = findViewById(R.id.et_email);
        passwordEditText = findViewById(R.id.et_password);
        firstnameEditText = findViewById(R.id.et_firstname);
        lastnameEditText = findViewById(R.id.et_lastname);
        mFirstnameLayout = findViewById(R.id.layout_firstname);
        mLastmameLayout = findViewById(R.id.layout_lastname);
        mSkipView = findViewById(R.id.layout_skip);

        // The "Skip" extra defaults to false, so the skip option is hidden unless the caller asks
        // for it; INVISIBLE keeps its space in the layout.
        boolean skip = getIntent().getBooleanExtra("Skip", false);
        if (!skip) {
            mSkipView.setVisibility(View.INVISIBLE);
        }

        usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so the email error appears as soon as the text stops being a
                // valid address and clears when it becomes one.
                if (StringUtil.isEmailValid(s.toString())) {
                    mUsernameLayout.setErrorEnabled(false);
                } else {
                    mUsernameLayout.setErrorEnabled(true);
                    mUsernameLayout.setError(getString(R.string.error_email));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Passwords of at least 6 characters clear the error: "abc12" (5) keeps it and
                // "abc123" (6) clears it. The email is checked again here, so a stale email error
                // goes away once the address is valid.
                if (s.length() >= 6) {
                    mPasswordLayout.setErrorEnabled(false);

                    if (StringUtil.isEmailValid(usernameEditText.getText().toString())) {
                        if (mUsernameLayout.isErrorEnabled()) {
                            mUsernameLayout.setErrorEnabled(false);
                        }
                    }
                } else {
                    mPasswordLayout.setErrorEnabled(true);
                    mPasswordLayout.setError(getString(R.string.error_password_length));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hides the keyboard on the Done key; returning false lets the default Done
                // handling run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ActivityUtil.hideSoftKeyboard(SignUpActivity.this);
                }
                return false;
            }
        });
    }

    /**
     * Dispatches any clicked view by id and hides the keyboard first for every click. No listener
     * is set in this class, so clicks reach it only if the views are bound to this method.
     */
    public void onClick(View v) {
        ActivityUtil.hideSoftKeyboard(this);
        switch (v.getId()) {
            case R.id.btn_login: {
                signupAction();
                break;
            }
            case R.id.create_account: {
                Toast.makeText(this, "create new account", Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.back: {
                onBackPressed();
                break;
            }
            // Replaces this screen with the login screen instead of stacking on it, so pressing
            // back from login does not return here.
            case R.id.sign_in: {
                Intent intent = new Intent ( this , LoginActivity.class) ;
                startActivity(intent);
                finish();
                break;
            }
            case R.id.layout_skip: {
                finish();
                break;
            }
            default:
                break;
        }
    }

    private void signupAction() {
        // getError is null while a layout's error display is disabled. A non-null value here means
        // a watcher or an earlier submit left an error showing, and the request is not sent.
        CharSequence usernameError = mUsernameLayout.getError();
        CharSequence passwordError = mPasswordLayout.getError();
        String username = usernameEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String firstname = firstnameEditText.getText().toString();
        String lastname = lastnameEditText.getText().toString();
        if (usernameError != null || passwordError != null) {
            return;
        }
        // The checks stop at the first failure, in the order first name, last name, email,
        // password, and mark only that field.
        if (!StringUtil.isStringValid(firstname)) {
            mFirstnameLayout.setErrorEnabled(true);
            mFirstnameLayout.setError(getString(R.string.invalid_firstname));
            return;
        }
        if (!StringUtil.isStringValid(lastname)) {
            mLastmameLayout.setErrorEnabled(true);
            mLastmameLayout.setError(getString(R.string.invalid_lastname));
            return;
        }
        if (!StringUtil.isStringValid(username)) {
            mUsernameLayout.setErrorEnabled(true);
            mUsernameLayout.setError(getString(R.string.error_email));
            return;
        }
        if (!StringUtil.isStringValid(password)) {
            mPasswordLayout.setErrorEnabled(true);
            mPasswordLayout.setError(getString(R.string.error_password_length));
            return;
        }
        // The loading dialog stays up until one of the two callbacks dismisses it.
        ProgressDialog progressDialog = RPDialog.createLoadingDialog(this);
        progressDialog.show();
        new SignUpRequest(firstname, lastname, username, password)
                .fetchDataByPost(new RPCoreRequest.Executor() {
                    @Override
                    public void response(final String body, final int code) {
                        // The callback may arrive off the main thread, so all view, dialog and
                        // finish work is posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            // Only 200 and 201 count as success. Any other code, for example 409,
                            // shows the generic toast and leaves the form as it is.
                            if (code == 201 || code == 200) {
                                UserEntity user = new Gson().fromJson(body, UserEntity.class);
                                // The user is logged in before refresh, so refresh works on the
                                // new session; finish closes the form after the result code is
                                // set.
                                UserManager.getInstance().loginSuccess(user, UserManager.UserType.SIGNUP_USER);
                                setResult(18646);
                                UserManager.getInstance().refresh();
                                finish();
                            } else {
                                Toast.makeText(SignUpActivity.this, "Create Account Failed", Toast.LENGTH_LONG).show();
                            }
                            progressDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void error(final String msg, int code) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            // The request's message is shown under the email field. Because the
                            // error is then enabled, the next submit is blocked until a watcher
                            // clears it.
                            mUsernameLayout.setErrorEnabled(true);
                            mUsernameLayout.setError(msg);
                            progressDialog.dismiss();
                            }
                        });
                        // Reported on the callback's thread, outside the UI-thread block.
                        EventTracker.getInstance().reportSignUpFail(msg);
                    }
                });
    }
}
