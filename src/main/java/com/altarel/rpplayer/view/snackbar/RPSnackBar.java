/*
 * Builds a custom bottom bar from the view_snackbar layout and attaches it to the content view of
 * the activity that RPActivityManager returns. The constructor hides the label image, action
 * layout, cancel image and button. The chained setters then reveal only the parts a caller
 * configures. The button and cancel listeners run the caller's listener and then dismiss the bar.
 * Content grows in by scaling vertically from zero and is hidden at once on the way out.
 */
package com.altarel.rpplayer.view.snackbar;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.manager.RPActivityManager;
import com.altarel.rpplayer.util.DisplayUtil;

public class RPSnackBar extends BaseTransientBottomBar<RPSnackBar> {

    private AppCompatButton mActionButton;
    private TextView mTextView;
    private ImageView mLabelImage;
    private ImageView mCancelImage;
    private LinearLayout mActionLayout;

    /**
     * Every optional part starts hidden, so a bar given no setters shows only its text.
     */
    private RPSnackBar(ViewGroup parent, View content, ContentViewCallback contentViewCallback) {
        super(parent, content, contentViewCallback);
        mActionButton = getView().findViewById(R.id.item_button);
        mTextView = getView().findViewById(R.id.item_text);
        mLabelImage = getView().findViewById(R.id.item_label_image);
        mCancelImage = getView().findViewById(R.id.item_cancel);
        mActionLayout = getView().findViewById(R.id.item_action_layout);

        mLabelImage.setVisibility(View.GONE);
        mActionLayout.setVisibility(View.GONE);
        mCancelImage.setVisibility(View.GONE);
        mActionButton.setVisibility(View.GONE);
    }

    public static RPSnackBar make(int duration){
        Activity activity = RPActivityManager.getInstance().getActivity();
        // Returns null when the manager has no activity, so callers must check before chaining
        // setters.
        if(activity == null) return null;
        ViewGroup contentParent = activity.getWindow().getDecorView().findViewById(android.R.id.content);

        // Inflating against the content parent with attachToRoot false takes that parent's layout
        // params but leaves attaching the view to the base bar.
        final View content = LayoutInflater.from(activity.getWindow().getDecorView().getContext()).inflate(R.layout.view_snackbar, contentParent, false);

        final ContentViewCallback contentViewCallback = new ContentViewCallback(content);
        RPSnackBar snackBar = new RPSnackBar(contentParent, content, contentViewCallback);
        snackBar.getView().setBackgroundColor(Color.TRANSPARENT);
        // The 60dp bottom padding lifts the content above the screen's bottom edge; the side
        // padding of 80 is in raw pixels, not dp.
        int bansBarMarginBottom = DisplayUtil.dip2px(activity, 60);
        snackBar.getView().setPadding(80, 0, 80, bansBarMarginBottom);
        snackBar.setDuration(duration);
        return snackBar;
    }

    public RPSnackBar setLabelImage(int resourceId){
        mLabelImage.setVisibility(View.VISIBLE);
        mLabelImage.setImageResource(resourceId);
        return this;
    }

    public RPSnackBar setText(CharSequence text){
        TextView textView = getView().findViewById(R.id.item_text);
        textView.setText(text);
        return this;
    }

    /**
     * Reveals the action layout and the button, then wraps the listener so that each click runs it
     * first and then dismisses the bar.
     */
    public RPSnackBar setButtonAction(CharSequence text, final View.OnClickListener listener){
        mActionLayout.setVisibility(View.VISIBLE);
        mActionButton.setText(text);
        mActionButton.setVisibility(View.VISIBLE);
        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss();
            }
        });
        return this;
    }

    public RPSnackBar setCancelAction(final View.OnClickListener listener){
        mActionLayout.setVisibility(View.VISIBLE);
        mCancelImage.setVisibility(View.VISIBLE);
        mActionLayout.invalidate();
        // The listener is set on the whole action layout rather than on the cancel image, so it
        // also reacts to taps on that layout outside the button.
        mActionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss();
            }
        });
        return this;
    }


    /**
     * Supplies the enter and exit animations that the base bar calls for the inflated content.
     */
    private static class ContentViewCallback implements BaseTransientBottomBar.ContentViewCallback {

        private View content;

        public ContentViewCallback(View content) {
            this.content = content;
        }

        @Override
        public void animateContentIn(int delay, int duration) {
            // Starting at scale 0 makes the content grow from a flat line to full height once the
            // start delay has passed.
            ViewCompat.setScaleY(content, 0f);
            ViewCompat.animate(content)
                    .scaleY(1f)
                    .setDuration(duration)
                    .setStartDelay(delay);
        }

        @Override
        public void animateContentOut(int delay, int duration) {
            // There is no exit animation: the content is hidden immediately, and the delay and
            // duration are ignored.
            content.setVisibility(View.GONE);
        }
    }
}
