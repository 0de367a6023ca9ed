/*
 * Shows a splash logo with a two-second landing animation and, while it runs, starts app-wide
 * set-up: logging, the user manager, the download provider and a library scan. When the animation
 * ends, it opens the main screen if onboarding was completed, otherwise the onboarding screen, and
 * then closes itself.
 */
package com.altarel.rpplayer.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.library.provider.DownloadMIProvider;
import com.altarel.rpplayer.library.LibraryFactory;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.ui.activity.base.RPCompatActivity;
import com.altarel.rpplayer.util.LogUtil;

public class LauncherActivity extends RPCompatActivity implements Animator.AnimatorListener {

    private static final String TAG = LauncherActivity.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        ImageView logo = (ImageView) findViewById(R.id.image_logo);
        YoYo.with(Techniques.Landing).withListener(this).duration(2000).playOn(logo);

        // The stored preference can only turn the pro flag off. When the flag is already false it
        // is left as is, and a missing preference keeps it true.
        if (Constants.IS_PRO_BUILD) {
            Constants.IS_PRO_BUILD = AppPref.getPref(this, "ENABLE_PROD_VERSION", true);
        }
        LogUtil.init();
        UserManager.getInstance(this).open();
        DownloadMIProvider.getInstance(getApplicationContext());
        LibraryFactory.getInstance(getApplicationContext()).startScan();
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        startNextActivity();
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }


    private void startNextActivity() {
        boolean onBoardingPassed = AppPref.getPref("rp_on_boarding_passed", false);
        if (onBoardingPassed) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, OnBoardingActivity.class);
            startActivity(intent);
        }
        // Finishing removes the splash from the back stack, so pressing back on the next screen
        // does not return here.
        finish();
    }
}
