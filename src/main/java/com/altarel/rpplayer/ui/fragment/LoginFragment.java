/*
 * Shows a login prompt whose comment text comes from a string resource given to the constructor,
 * plus a login button and a create-account link. The resource id is kept in the fragment
 * arguments, so it comes back when the framework rebuilds the fragment. onCreateView reads it back
 * and routes both clicks to this fragment's onClick, which opens LoginActivity or SignUpActivity.
 * onViewCreated then writes the text into the comment view.
 */
package com.altarel.rpplayer.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.ui.activity.LoginActivity;
import com.altarel.rpplayer.ui.activity.SignUpActivity;
import com.altarel.rpplayer.ui.fragment.base.BaseOptionFragment;

public class LoginFragment extends BaseOptionFragment implements View.OnClickListener {
    private static final String TAG = "LoginFragment";
    /**
     * Argument key for the comment's string resource id, written by the one-argument constructor
     * and read in onCreateView.
     */
    private static final String KEY_COMMENT_RES_ID = "comment_res_id";
    private TextView mComment;
    private Button mLoginBtn;
    private TextView mCreateAccount;
    private int mCommentResId;

    /**
     * The framework rebuilds the fragment through this one; the comment's resource id comes back
     * with the arguments that the constructor below sets.
     */
    public LoginFragment() {

    }

    public LoginFragment(int commentResId) {
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_COMMENT_RES_ID, commentResId);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            Bundle savedInstanceState) {
        // requireArguments throws when no arguments are set, so a fragment made with the empty
        // constructor needs the bundle supplied before it is shown.
        mCommentResId = requireArguments().getInt(KEY_COMMENT_RES_ID);
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        mComment = rootView.findViewById(R.id.comment);
        mLoginBtn = rootView.findViewById(R.id.btn_login);
        mCreateAccount = rootView.findViewById(R.id.create_account);
        mLoginBtn.setOnClickListener(this);
        mCreateAccount.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        updateComment();
    }

    @Override
    public void onClick(View view) {
        // Both listeners point here, so the clicked view's id picks which screen to open; any
        // other id does nothing.
        switch (view.getId()) {
            case R.id.btn_login:
                startActivity(new Intent(getContext(), LoginActivity.class));
                break;
            case R.id.create_account:
                startActivity(new Intent(getContext(), SignUpActivity.class));
                break;
        }
    }

    @Override
    public String getIdentifier() {
        return TAG;
    }

    private void updateComment() {
        // Guards against a call made before onCreateView has found the comment view.
        if (mComment == null) {
            return;
        }
        mComment.setText(mCommentResId);
    }
}
