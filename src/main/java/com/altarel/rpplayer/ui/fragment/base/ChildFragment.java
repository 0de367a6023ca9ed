/*
 * Hosts one page of the tabbed screen: it inflates a frame layout once, reuses that view on later
 * onCreateView calls, and swaps BaseOptionFragment pages into it through its child fragment
 * manager, hiding the previous page. It also drives the activity's favorite button and a search
 * view, forwards login and logout notices to overridable hooks on the main queue, and takes back
 * the favorite button whenever its navigation entry is clicked. Subclasses supply the view setup
 * and the folder and sort option actions.
 */
package com.altarel.rpplayer.ui.fragment.base;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.library.PCLibrary;
import com.altarel.rpplayer.manager.NavigatorManager;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.ui.fragment.pc.PCVideoListFragment;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.SearchView;

public abstract class ChildFragment extends BaseFragment {
    /**
     * The page last shown by switchFragment; null until the first switch.
     */
    private BaseOptionFragment mFrom;
    private View mView;
    private String mTitle;
    protected SearchView mSearchView;

    /**
     * Found in the activity, not in this fragment's view, so other fragments of the same activity
     * can bind it too; navClicked rebinds it to this one.
     */
    private ImageButton mFavoriteButton;

    /**
     * Flipped by clicks on the favorite button and drives its checked or unchecked icon.
     */
    private boolean mInFavorite = false;

    public ChildFragment(String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }


    /**
     * mFavoriteButton is only set in onCreateView, so the favorite methods need the view to exist
     * first.
     */
    public void setFavoriteVisibility(boolean visible) {
        if (visible) {
            mFavoriteButton.setVisibility(View.VISIBLE);
        } else {
            mFavoriteButton.setVisibility(View.GONE);
        }
    }

    public void setFavoriteIcon(boolean isChecked) {
        if (isChecked) {
            mFavoriteButton.setImageResource(R.drawable.ic_favorite_checked);
        } else {
            mFavoriteButton.setImageResource(R.drawable.ic_title_favorite_unchecked);
        }
    }

    /**
     * Resets the state and icon without calling onFavoriteChange.
     */
    public void exitFavorite() {
        mInFavorite = false;
        mFavoriteButton.setImageResource(R.drawable.ic_title_favorite_unchecked);
    }


    public abstract void loadInCreateView(View view);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The login listener is registered under this fragment's identifier.
        UserManager.getInstance().setLoginNotification(getIdentifier(), myLoginNotification);
    }

    public BaseOptionFragment getCurrentFragment() {
        return mFrom;
    }

    /**
     * If a child with the page's identifier is already added, that instance is shown instead of
     * the passed one. Example: switching to B while A is current adds B under B's identifier the
     * first time, hides A, shows B and records B in mFrom. A caught IllegalStateException is only
     * logged.
     */
    public void switchFragment(BaseOptionFragment fragment) {
        if (mFrom == fragment) return;
        try {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment homeListPage = fragmentManager.findFragmentByTag(fragment.getIdentifier());
            if (homeListPage == null) {
                transaction.add(R.id.framelayout, fragment, fragment.getIdentifier());
            } else {
                fragment = (BaseOptionFragment) homeListPage;
                Log.d(getIdentifier(), "fragment existed " + homeListPage + fragment.isVisible() + fragment.isDetached());
            }

            if (mFrom != null && fragment != mFrom) {
                transaction.hide(mFrom);
            }
            transaction.show(fragment);
            transaction.commitAllowingStateLoss();
            mFrom = fragment;
            // For a PC page, the library is told which computer is now current.
            if (mFrom instanceof PCVideoListFragment) {
                PCVideoListFragment pcFragment = (PCVideoListFragment) mFrom;
                PCLibrary.getInstance().setCurrentComputerId(pcFragment.getDevicePingEntity().getInstanceId());
            }
        } catch (IllegalStateException e) {
            Log.w(getIdentifier(), "home fragment switch:" + e.getMessage());
        }
    }

    /**
     * Removes the child tagged with the given page's identifier, if one exists; nothing happens
     * when this fragment is not added or the page has no valid identifier.
     */
    public void removeHistory(BaseOptionFragment folderModeVideoListFragment) {
        if (!isAdded()) return;
        if (folderModeVideoListFragment == null || !StringUtil.isStringValid(folderModeVideoListFragment.getIdentifier())) return;
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment homeListPage = fragmentManager.findFragmentByTag(folderModeVideoListFragment.getIdentifier());
        if (homeListPage != null) {
            transaction.remove(homeListPage);
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across calls; detaching it from its old parent lets the new container
        // add it again.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
            return mView;
        }

        mView = inflater.inflate(R.layout.fragment_framelayout, container, false);
        loadInCreateView(mView);
        FragmentActivity activity = getActivity();
        mSearchView = new SearchView(activity);
        mSearchView.setOnTextChangeListener(new SearchView.OnTextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                onSearchTextChanged(text);
            }
        });

        // The button must be in the activity layout; this fragment's listener replaces any earlier
        // one and the icon is synced to mInFavorite.
        mFavoriteButton = activity.findViewById(R.id.btn_favorite);
        mFavoriteButton.setOnClickListener(clickFavoriteListener);
        updateFavoriteButton();

        // Each click on this fragment's nav entry resumes the search view and takes back the
        // favorite button before the subclass hook runs; getParentNavId defaults to -1.
        NavigatorManager.getInstance(getContext()).setNavigateListener(getParentNavId(), new NavigatorManager.NavigatorListener() {
            @Override
            public void navClicked(int navigateId) {
                mSearchView.onResume();
                mFavoriteButton.setOnClickListener(clickFavoriteListener);
                updateFavoriteButton();
                onNavClicked(navigateId);
            }
        });
        return mView;
    }

    private void updateFavoriteButton() {
        if (!mInFavorite) {
            mFavoriteButton.setImageResource(R.drawable.ic_title_favorite_unchecked);
        } else {
            mFavoriteButton.setImageResource(R.drawable.ic_favorite_checked);
        }
    }

    public void onSearchTextChanged(String searchText) {

    }

    public void onNavClicked(int navigateId) {

    }

    public int getParentNavId() {
        return -1;
    }

    /**
     * Flips the state, then updates the icon before telling the subclass; for example false
     * becomes true, the icon turns checked, and onFavoriteChange(true) is called.
     */
    View.OnClickListener clickFavoriteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mInFavorite = !mInFavorite;
            updateFavoriteButton();
            onFavoriteChange(mInFavorite);
        }
    };

    protected void onFavoriteChange(boolean isFavorite) {

    }

    /**
     * Both notices are moved to the main queue before reaching the hooks, so subclasses can touch
     * views there.
     */
    private UserManager.LoginNotification myLoginNotification = new UserManager.LoginNotification() {
        @Override
        public void loginSuccess() {
            DispatchQueue.Main.async(new Runnable() {
                @Override
                public void run() {
                    // A sign-out between the notice and this run has a notice of its own, which follows.
                    if (UserManager.getInstance().isLogin()) {
                        userLogin();
                    }
                }
            });
        }

        @Override
        public void logout() {
            DispatchQueue.Main.async(new Runnable() {
                @Override
                public void run() {
                    userLogout();
                }
            });
        }
    };

    public void userLogin() {
    }

    public void userLogout() {

    }

    public boolean showOptionFolder() {
        return false;
    }

    public abstract void clickOptionFolder(View v);

    public abstract void clickOptionSort(View v);


}
