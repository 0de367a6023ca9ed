/*
 * Shows a tab strip over a ViewPager whose pages are the ChildFragments a subclass returns from
 * onCreateFragment, and routes the folder and sort option controls to whichever page is current.
 * The view is built once and returned again on later calls. On each page change the folder option
 * is shown only if the current page asks for it. setLabelName and setFolderIcon let callers
 * retitle the selected tab and change the folder icon.
 */
package com.altarel.rpplayer.ui.fragment.base;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.ui.adapter.FragmentViewAdapter;

public abstract class MainFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private static final String TAG = MainFragment.class.getSimpleName();

    private TabLayout mTabLayout;

    private ViewPager mViewPager;
    private ImageButton mOptionFolder;

    private TextView mOptionSort;
    private View mView = null;

    /**
     * The same array the adapter gets, so tab index i maps to mModels[i]; it needs at least one
     * entry because entry 0 sets the folder option at creation.
     */
    private ChildFragment mModels[];

    public abstract ChildFragment[] onCreateFragment();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
            Log.d(TAG, "library onCreateView re-enter");
            return mView;
        }
        mView = inflater.inflate(R.layout.fragment_library, container, false);

        mTabLayout = mView.findViewById(R.id.tab_layout);
        mViewPager = mView.findViewById(R.id.view_pager);
        mOptionFolder = mView.findViewById(R.id.option_folder);
        mOptionSort = mView.findViewById(R.id.option_sort);
        mOptionFolder.setOnClickListener(this);
        mOptionSort.setOnClickListener(this);
        mModels = onCreateFragment();
        mViewPager.setAdapter(new FragmentViewAdapter(getChildFragmentManager(), mModels));
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(this);
        mOptionFolder.setVisibility(mModels[0].showOptionFolder() ? View.VISIBLE : View.GONE);
        return mView;
    }


    /**
     * Both controls go to the page at the pager's current index; clicks from other ids are
     * ignored.
     */
    public void onClick(View v) {
        int tabIndex = mViewPager.getCurrentItem();
        ChildFragment fragment = mModels[tabIndex];
        switch (v.getId()) {
            case R.id.option_folder: {
                fragment.clickOptionFolder(v);
                break;
            }
            case R.id.option_sort: {
                fragment.clickOptionSort(v);
                break;
            }
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Reads the pager's current item to pick the page whose folder setting applies.
        int tabIndex = mViewPager.getCurrentItem();
        ChildFragment fragment = mModels[tabIndex];
        mOptionFolder.setVisibility(fragment.showOptionFolder() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Renames the selected tab and sets its view width to wrap content so the new text is not held
     * to the old width; a tab must be selected.
     */
    public void setLabelName(int resid) {
        TabLayout.Tab tab = mTabLayout.getTabAt(mTabLayout.getSelectedTabPosition());
        TabLayout.TabView tv = tab.view;
        ViewGroup.LayoutParams lp = tv.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        tv.setLayoutParams(lp);
        tv.getTab().setText(resid);
    }

    public void setFolderIcon(int resid) {
        mOptionFolder.setImageResource(resid);
    }

}
