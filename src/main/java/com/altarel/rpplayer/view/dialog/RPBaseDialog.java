/*
 * Shared frame for the app's dialogs. The constructor inflates the subclass layout from
 * createResView at three quarters of the screen width and calls the subclass's loadAction to bind
 * its own views. It then looks up the optional close, title, positive and negative views by fixed
 * ids. Every lookup tolerates a missing view, so a layout includes only the parts it needs, and
 * the setters silently do nothing for absent ones.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.util.DisplayUtil;

public abstract class RPBaseDialog extends AppCompatDialog {

    private TextView mTVTitle;
    private View     mCloseBtn;
    private Button   mPositiveBtn;
    private Button   mNegativeBtn;

    public RPBaseDialog(@NonNull Context context) {
        super(context);
        initView();
    }

    public RPBaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    protected RPBaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    private void initView() {
        // Integer arithmetic: a 1080-pixel-wide screen gives 1080 * 3 / 4 = 810 pixels; the height
        // wraps the content.
        int w = DisplayUtil.getScreenWidth(getContext()) * 3 / 4;
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(LayoutInflater.from(getContext()).inflate(createResView(), null), layoutParams);
        // ColorDrawable takes an ARGB int, and 0x000000 has alpha 0, so the window background is
        // fully transparent and only the inflated layout draws.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x000000));

        // Runs inside the superclass constructor, before subclass field initializers and
        // constructor bodies. Subclass fields assigned here keep their values only if they have no
        // initializer, and subclass constructor arguments are not yet stored.
        this.loadAction();

        // The close view starts with a plain dismiss; setOnCloseButtonListener can replace that
        // behaviour later.
        mCloseBtn = findViewById(R.id.dialog_cancel);
        if (mCloseBtn != null) {
            mCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RPBaseDialog.this.dismiss();
                }
            });
        }

        // These lookups run after loadAction, so setTitle and the button setters do nothing if a
        // subclass calls them from inside loadAction.
        mTVTitle        = findViewById(R.id.dialog_title);
        mPositiveBtn    = findViewById(R.id.dialog_btn_positive);
        mNegativeBtn    = findViewById(R.id.dialog_btn_negative);
    }

    public void setTitle(String text) {
        if (mTVTitle == null)
            return;

        // A null title hides the view with GONE; any non-null text, even an empty one, shows it.
        mTVTitle.setVisibility(text == null ? View.GONE : View.VISIBLE);
        mTVTitle.setText(text);
    }

    /**
     * The new listener replaces the default dismiss, so it must close the dialog itself if that is
     * wanted. A null listener leaves the current one in place.
     */
    public void setOnCloseButtonListener(View.OnClickListener listener) {
        if (mCloseBtn != null && listener != null)
            mCloseBtn.setOnClickListener(listener);
    }

    public void setPositiveButton(String text, final View.OnClickListener listener) {
        if (mPositiveBtn == null)
            return;

        mPositiveBtn.setVisibility(text == null ? View.GONE : View.VISIBLE);
        mPositiveBtn.setText(text);
        // The positive listener is attached as given, so a positive click does not dismiss the
        // dialog unless the listener does.
        if (listener != null)
            mPositiveBtn.setOnClickListener(listener);
    }

    public void setNegativeButton(String text, final View.OnClickListener onClickListener) {
        if (mNegativeBtn == null)
            return;

        mNegativeBtn.setVisibility(text == null ? View.GONE : View.VISIBLE);
        mNegativeBtn.setText(text);
        if (onClickListener != null) {
            // Negative clicks always dismiss first and then call the listener with the negative
            // button as the view.
            mNegativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    onClickListener.onClick(mNegativeBtn);
                }
            });
        }
    }

    public void setCancelButtonVisible(boolean visible) {
        if (mCloseBtn != null)
            mCloseBtn.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Called once from the base constructor after the content view is set; subclasses find their
     * views here.
     */
    public abstract void loadAction();
    public abstract int  createResView();
}
