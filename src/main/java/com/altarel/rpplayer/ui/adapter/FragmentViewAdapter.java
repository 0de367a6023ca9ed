/*
 * Gives a ViewPager a fixed array of ChildFragment pages and uses each fragment's getTitle as its
 * tab label. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches the
 * resumed state; the others are held at started.
 */
package com.altarel.rpplayer.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.altarel.rpplayer.ui.fragment.base.ChildFragment;

/**
 * Pages of a library tab host; each page's tab shows the fragment's title.
 */
public class FragmentViewAdapter extends FragmentPagerAdapter {

    private final ChildFragment[] mFragments;

    public FragmentViewAdapter(FragmentManager fm, ChildFragment[] fragments) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments[position];
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragments[position].getTitle();
    }
}
