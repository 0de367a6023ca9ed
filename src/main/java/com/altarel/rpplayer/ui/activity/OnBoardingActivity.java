/*
 * Runs a four-page tutorial in a CustomViewPager, where nextPage advances one page at a time and
 * stepping past the last page finishes the activity. The finish override opens MainActivity only
 * when the "rp_on_boarding_passed" preference is true (default false). That flag must therefore be
 * set before the final finish for the user to reach the main screen.
 */
package com.altarel.rpplayer.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.ui.activity.base.RPCompatActivity;
import com.altarel.rpplayer.ui.adapter.OnBoardingAdapter;
import com.altarel.rpplayer.ui.fragment.tutorial.Page1Fragment;
import com.altarel.rpplayer.ui.fragment.tutorial.Page2Fragment;
import com.altarel.rpplayer.ui.fragment.tutorial.Page3Fragment;
import com.altarel.rpplayer.ui.fragment.tutorial.Page4Fragment;
import com.altarel.rpplayer.view.CustomViewPager;

//欢迎界面
public class OnBoardingActivity extends RPCompatActivity {

    private static final String TAG = OnBoardingActivity.class.getSimpleName();
    private CustomViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_guide);
        viewPager = findViewById(R.id.main_vp);
        Fragment[] fragments = new Fragment[4];
        fragments[0] = new Page1Fragment();
        fragments[1] = new Page2Fragment();
        fragments[2] = new Page3Fragment();
        fragments[3] = new Page4Fragment();
        OnBoardingAdapter adapter = new OnBoardingAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // Because false is passed to canScroll, movement in this class goes through setCurrentItem
        // in nextPage.
        viewPager.canScroll(false);
        viewPager.setCurrentItem(0);

    }

    @Override
    public void finish() {
        if (AppPref.getPref("rp_on_boarding_passed", false)) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        super.finish();
    }

    /**
     * Example: on page index 3 of 0..3, index becomes 4, which equals the adapter count of 4, so
     * the activity finishes instead of moving.
     */
    public void nextPage() {
        int index = viewPager.getCurrentItem() + 1;
        if (index == viewPager.getAdapter().getCount()) {
            finish();
        } else {
            viewPager.setCurrentItem(index);
        }
    }
}
