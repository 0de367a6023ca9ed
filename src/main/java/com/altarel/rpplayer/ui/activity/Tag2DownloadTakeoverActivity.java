/*
 * Shows a small takeover screen for the tag-to-download feature with two choices. Cancel simply
 * closes it, while learn more opens the explanation page through ActivityUtil and then closes it.
 * It extends the plain Activity rather than RPCompatActivity.
 */
package com.altarel.rpplayer.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.util.ActivityUtil;

/**
 * The takeover window for tag2download
 */
public class Tag2DownloadTakeoverActivity extends Activity {

    private View mCancelButton;
    private Button mLearnMoreButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_takeover_tag2download);
        mCancelButton = findViewById(R.id.item_cancel);
        mLearnMoreButton = findViewById(R.id.item_learn_more);

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mLearnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtil.showTag2DownloadLearnMore(Tag2DownloadTakeoverActivity.this);
                // Finishing after the launch keeps the takeover out of the back stack, so pressing
                // back from the learn-more page does not return here.
                finish();
            }
        });

    }
}
