/*
 * Lets the signed-in user change their first and last name and send the change to the server.
 * onCreate fills the two text fields from the user held by UserManager, and the confirm button
 * calls changeUserName, which posts both names with UpdateUserNamesRequest. The request's
 * callbacks do their UI work on the main thread through DispatchQueue.Main: they hide the progress
 * bar and show a toast. On a 2xx response the local user gets the new names, is saved through
 * AppPref under PREF_USER_KEY, and the screen closes. The mSucc flag carries the outcome from the
 * response callback to the main-thread runnable.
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
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.http.action.UpdateUserNamesRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.view.FadingProgressBar;

public class EditNameActivity extends AppCompatActivity {

    private static final String TAG = "EditNameActivity";
    /**
     * Built from UserManager's canonical class name plus ".User", which gives
     * "com.altarel.rpplayer.manager.UserManager.User". The edited user object is written under
     * this key.
     */
    private static final String PREF_USER_KEY = UserManager.class.getCanonicalName() + ".User";
    private FadingProgressBar mFadingProgressBar;
    private UserEntity mLoggedInUser;
    private Toolbar mToolbar;
    private EditText mEditTextName;
    private EditText mEditTextLastName;
    private Button mBtnConfirm;
    /**
     * Set to true only when response() sees a 2xx status, and read later in the runnable posted to
     * the main thread.
     */
    private boolean mSucc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_edit_name_page);
        mFadingProgressBar = findViewById(R.id.fading_progress_bar);
        mLoggedInUser = UserManager.getInstance().getUser();

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.editname);
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back, null));
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mEditTextName = findViewById(R.id.edit_first_name);
        mEditTextLastName = findViewById(R.id.edit_last_name);

        // The fields are prefilled only when a user is present; if not, they keep whatever the
        // layout gives them.
        if (mLoggedInUser != null) {
            mEditTextName.setText(mLoggedInUser.getFirstName());
            mEditTextLastName.setText(mLoggedInUser.getLastName());
        }

        mBtnConfirm = findViewById(R.id.button_confirm);
        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeUserName();
            }
        });
    }

    private void changeUserName() {
        String firstName = mEditTextName.getText().toString();
        String lastName = mEditTextLastName.getText().toString();
        // Rejected only when both names are empty; one name is enough. For example, first "Ann"
        // with last "" passes and sends an empty last name.
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            Toast.makeText(this,
                    R.string.cloud_create_account_first_name_empty_message,
                    Toast.LENGTH_SHORT).show();
        } else {
            // The progress bar stays visible until one of the two callbacks below hides it.
            mFadingProgressBar.show();
            new UpdateUserNamesRequest(firstName, lastName).fetchDataByPost(new RPCoreRequest.Executor() {
                @Override
                public void response(String data, int code) {
                    Log.d(TAG, "changeUserName: response " + data + " code=" + code);
                    // Any 2xx counts as success: 200 or 204 sets mSucc, while 302 or 401 leaves it
                    // unchanged and leads to the failure toast.
                    if (code >= 200 && code < 300) {
                        mSucc = true;
                    }
                    DispatchQueue.Main.async(new Runnable() {
                        @Override
                        public void run() {
                            mFadingProgressBar.hide();
                            if (mSucc) {
                                Toast.makeText(EditNameActivity.this,
                                        R.string.user_account_edit_name_success_content,
                                        Toast.LENGTH_LONG).show();
                                // The names are read from the fields again at this point rather
                                // than taken from the strings that were sent.
                                mLoggedInUser.setFirstName(mEditTextName.getText().toString());
                                mLoggedInUser.setLastName(mEditTextLastName.getText().toString());
                                // Writes the updated user to preferences so the new names are
                                // stored beyond this screen.
                                AppPref.setPrefObject(PREF_USER_KEY, mLoggedInUser);
                                // The screen closes only on success. On failure it stays open so
                                // the user can try again.
                                finish();
                            } else {
                                Toast.makeText(EditNameActivity.this,
                                        R.string.alert_user_account_edit_name_failed_content,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                @Override
                public void error(final String data, final int code) {
                    // Covers request failures that never reach response(). mSucc is not touched,
                    // and the same failure toast is shown.
                    Log.d(TAG, "changeUserName: response error " + data + " code=" + code);
                    DispatchQueue.Main.async(new Runnable() {
                        @Override
                        public void run() {
                            mFadingProgressBar.hide();
                            Toast.makeText(EditNameActivity.this,
                                    R.string.alert_user_account_edit_name_failed_content,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }
}
