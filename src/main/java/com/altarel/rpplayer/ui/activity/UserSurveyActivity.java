/*
 * Asks users how they find the app and routes the answer. "Great" opens the store listing,
 * "better" opens a survey web page, and cancel or later just close. Each choice is reported to
 * EventTracker before the screen finishes.
 */
package com.altarel.rpplayer.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.ui.activity.base.RPCompatActivity;
import com.altarel.rpplayer.util.ActivityUtil;

/**
 * After a period of user usage , user can make a comment about our apps
 */
public class UserSurveyActivity extends RPCompatActivity {
    private static final String TAG = UserSurveyActivity.class.getSimpleName();

    private AppCompatTextView mSubjectTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_survey);


        mSubjectTV = findViewById(R.id.subject);
        // The string resource holds HTML markup, so it is parsed with Html.fromHtml to display
        // styled text.
        mSubjectTV.setText(Html.fromHtml(getString(R.string.how_is_realplayer_experience)));
    }

    /**
     * Dispatches by view id; no listener is set in this class, so the buttons must be bound to
     * this method. Unknown ids are ignored and leave the screen open.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_great: {
                // Start the market app and rate us
                startRating();
                EventTracker.getInstance().reportSurveyEventGreat();
                finish();
                break;
            }
            case R.id.btn_better: {
                // Open the survey web page
                ActivityUtil.showUserSurveyWebPage(UserSurveyActivity.this);
                EventTracker.getInstance().reportSurveyEventDoBetter();

                finish();
                break;
            }
            case R.id.cancel: {
                EventTracker.getInstance().reportSurveyEventLater();
                finish();
                break;
            }
            case R.id.later: {
                // Only "later" resets the doneSurvey preference to false; cancel reports the same
                // later event but leaves the preference as it was.
                AppPref.setPref("doneSurvey", false);
                EventTracker.getInstance().reportSurveyEventLater();
                finish();
                break;
            }
            default:
                break;
        }
    }

    private void startRating() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the store app open in its own task rather than on top of this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));

        // resolveActivity returns null when no installed app handles market links. The store web
        // page is opened instead, so startActivity is never given an intent that nothing can
        // handle.
        boolean marketFound = intent.resolveActivity(getPackageManager()) != null;
        if (marketFound) {
            startActivity(intent);
        } else {
            ActivityUtil.showAppGoogleStoreWebPage(UserSurveyActivity.this);
        }
    }
}
