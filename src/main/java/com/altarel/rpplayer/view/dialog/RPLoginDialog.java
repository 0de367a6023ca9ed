/*
 * Dialog prompting sign-in that cannot be closed by an outside tap. Its link opens the sign-up
 * screen and then dismisses the dialog. With the default request code of -1 the screen is started
 * plainly. Any other code launches it for a result through the context, which then must be a
 * MainActivity.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.ui.activity.MainActivity;
import com.altarel.rpplayer.ui.activity.SignUpActivity;

public class RPLoginDialog extends RPBaseDialog {

    private TextView        mTVLink;
    private Context         mContext;
    /**
     * -1 means no result is expected. Both constructors assign it again after the base
     * constructor, so the value read at click time is the one passed in.
     */
    private int             mRequestCode = -1;

    public RPLoginDialog(@NonNull Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
        mRequestCode = -1;
        mContext    = context;
    }

    public RPLoginDialog(@NonNull Context context, int requestCode) {
        super(context);
        mRequestCode = requestCode;
        setCanceledOnTouchOutside(false);
        mContext    = context;
    }

    @Override
    public void loadAction() {
        mTVLink = findViewById(R.id.dialog_link);
        // The listener is attached during the base constructor, before mRequestCode and mContext
        // are stored; it reads them only when clicked, by which time both are set.
        mTVLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), SignUpActivity.class);

                // A request code other than -1 casts mContext to MainActivity, so building the
                // dialog with any other context throws ClassCastException on click.
                if (-1 == mRequestCode) {
                    getContext().startActivity(intent);
                } else {
                    ((MainActivity) mContext).startActivityForResult(intent, mRequestCode);
                }
                // Dismisses after the activity launch is requested, in both branches.
                dismiss();
            }
        });
    }

    /**
     * Overwrites the title and message views with fixed string resources; both ids must exist in
     * the login layout or this throws a NullPointerException.
     */
    public void updateTagText() {
        TextView title      = findViewById(R.id.dialog_title);
        title.setText(R.string.tag_add_to_realplayer);

        TextView message    = findViewById(R.id.dialog_message);
        message.setText(R.string.tag_login_in_dialog);
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_login;
    }
}
