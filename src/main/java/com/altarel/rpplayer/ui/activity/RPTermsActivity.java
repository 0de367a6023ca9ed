/*
 * Shows the terms text and turns the terms-of-service and privacy-policy phrases inside it into
 * tappable, enlarged links. Accepting stores "rp_terms_accept" as true, then opens MainActivity
 * and closes this screen. initContent writes into mTermContent, so it must run after the views are
 * found.
 */
package com.altarel.rpplayer.ui.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.ui.activity.base.RPCompatActivity;
import com.altarel.rpplayer.util.ActivityUtil;
import com.altarel.rpplayer.util.StringUtil;

public class RPTermsActivity extends RPCompatActivity implements View.OnClickListener {

    private TextView mTermContent;
    private Button mTermAccept;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        mTermContent = findViewById(R.id.content);
        mTermAccept = findViewById(R.id.accept);

        initContent();
        mTermAccept.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The preference is written before MainActivity starts, so the accepted state is already
        // stored when the next screen runs; finish drops this screen from the back stack.
        AppPref.setPref("rp_terms_accept", true);
        MainActivity.startNewActivity(this);
        finish();
    }

    /**
     * Term content with clickable links
     */
    private void initContent() {
        // One builder holds the whole text and collects every span. The TextView is given it again
        // after each change, so the shown text carries the latest spans.
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        String content = getString(R.string.term_content);
        ssb.append(content);

        // getKeyWordIndex gives the start and end offsets of the phrase in content, or null when
        // the phrase is absent, and then that link is skipped. setSpan treats the end offset as
        // exclusive.
        int[] termIndex = StringUtil.getKeyWordIndex(getString(R.string.terms_of_service), content);
        if (termIndex != null) {
            ClickableSpan terms = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ActivityUtil.showTermsOfService(RPTermsActivity.this);
                }
            };
            ssb.setSpan(terms, termIndex[0], termIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTermContent.setText(ssb);

            TextAppearanceSpan styleBottom = new TextAppearanceSpan(this, R.style.term_bigger_text);
            ssb.setSpan(styleBottom, termIndex[0], termIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod the TextView does not pass touches to ClickableSpan, and
            // the phrase would not react to taps.
            mTermContent.setMovementMethod(LinkMovementMethod.getInstance());
            mTermContent.setText(ssb);
        }

        // The same steps as for the terms phrase, applied to the privacy-policy phrase and leading
        // to the privacy page.
        int[] privacyIndex = StringUtil.getKeyWordIndex(getString(R.string.privacy_policy), content);
        if (privacyIndex != null) {
            ClickableSpan privacy = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ActivityUtil.showPrivacy(RPTermsActivity.this);
                }
            };
            ssb.setSpan(privacy, privacyIndex[0], privacyIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTermContent.setText(ssb);

            TextAppearanceSpan styleBottom = new TextAppearanceSpan(this, R.style.term_bigger_text);
            ssb.setSpan(styleBottom, privacyIndex[0], privacyIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mTermContent.setMovementMethod(LinkMovementMethod.getInstance());
            mTermContent.setText(ssb);
        }
    }

}
