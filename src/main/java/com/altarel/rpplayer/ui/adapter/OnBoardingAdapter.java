/*
 * Gives a ViewPager the tutorial pages from a fixed Fragment array, in array order. The page count
 * is the array's length, and only the page on screen is resumed.
 */
package com.altarel.rpplayer.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages of the onboarding tutorial, in the order given.
 */
public class OnBoardingAdapter extends FragmentPagerAdapter {

    private final Fragment[] mPages;

    public OnBoardingAdapter(FragmentManager fm, Fragment[] pages) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mPages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        return mPages[position];
    }

    @Override
    public int getCount() {
        return mPages.length;
    }
}
