/*
 * Hosts the cloud tab's content area and switches it between a login screen, a premium upgrade
 * screen and the cloud video list, based on the login and premium state in UserManager.
 * loadInCreateView builds these child fragments. onViewCreated then finds the sort label in the
 * parent's view and runs userLogout or userLogin. The label must be found first because userLogout
 * writes to it. Search text, the favorite toggle and sort choices are passed on to the list
 * fragment, which is dropped on logout and rebuilt lazily by getVideoListFragment.
 */
package com.altarel.rpplayer.ui.fragment.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.ui.fragment.LoginFragment;
import com.altarel.rpplayer.ui.fragment.UpgradePremiumFragment;
import com.altarel.rpplayer.ui.fragment.base.ChildFragment;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.RPPopupMenu;

public class CloudFragment extends ChildFragment
{
  private static final String TAG = "CloudFragment";

  /**
   * Screen shown while signed out, built with the cloud-specific login text in loadInCreateView.
   */
  private LoginFragment mLoginFragment;

  private UpgradePremiumFragment mPremiumFragment;

  /**
   * Sort label owned by the parent fragment's view. userLogout resets it to the date entry,
   * matching the default order of a fresh list.
   */
  private TextView mSortTextView = null;

  @Override
  public String getIdentifier() {
    return CloudFragment.TAG;
  }

  /**
   * Current list child. It is null from logout until getVideoListFragment creates a new one, which
   * is why the search and favorite handlers check for null.
   */
  private CloudVideoListFragment mVideoListFragment;

  public CloudFragment() {
    this("");
  }

  public CloudFragment(String title) {
    super(title);
  }

  @Override
  public void loadInCreateView(View view) {

    mVideoListFragment = getVideoListFragment();

    mLoginFragment = new LoginFragment(R.string.login_cloud_content);

    mPremiumFragment = new UpgradePremiumFragment();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // This lookup must come before the login branch below, since userLogout sets this label's
    // text.
    mSortTextView = getParentFragment().getView().findViewById(R.id.option_sort);

    // Picks the first child to show: the login screen when signed out, otherwise the list or the
    // upgrade screen.
    if (!UserManager.getInstance().isLogin()) {
      userLogout();
    } else {
      userLogin();
    }

    mSearchView.setHint(R.string.search_in_cloud_library);

    setFavoriteVisibility(true);
  }

  @Override
  public void onNavClicked(int item) {
    super.onNavClicked(item);

    // Re-applies the same hint and favorite toggle as onViewCreated each time the navigation item
    // is clicked.
    mSearchView.setHint(R.string.search_in_cloud_library);

    setFavoriteVisibility(true);
  }

  @Override
  public void clickOptionFolder(View view) {

  }

  @Override
  public void clickOptionSort(View view) {
    TextView tvSort = (TextView) view;
    RPPopupMenu menu = new RPPopupMenu(getContext(), view, R.menu.library_menu_sort);
    menu.setOnMenuItemClickListener(new RPPopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // With no connection the choice is dropped: the label keeps its old text and no sort is
        // applied.
        if(!NativePlayerActivity.checkConnection(CloudFragment.this.getActivity()))
          return false;

        String sortTitle = item.getTitle().toString();
        tvSort.setText(item.getTitle());

        // The menu title is mapped back to an RPSortType and handed to whichever child is current.
        // CloudVideoListFragment turns it into an ORDER BY clause in Option2Selected.
        getCurrentFragment().Option2Selected(StringUtil.getSortOption(CloudFragment.this.getContext(), sortTitle));
        return false;
      }
    });
    menu.show();
  }

  @Override
  public void userLogin() {

    // Premium users get the list; everyone else gets the upgrade screen.
    if (UserManager.getInstance().getUser().isPremium()) {
      switchFragment(getVideoListFragment());
    } else {
      switchFragment(mPremiumFragment);
    }

    // tryToVisibleGoPremium runs on the list fragment in both branches, creating that fragment if
    // it does not exist yet.
    CloudVideoListFragment fragment = getVideoListFragment();
    fragment.tryToVisibleGoPremium();
  }

  @Override
  public void userLogout() {
    mSortTextView.setText(R.string.menu_sort_date);

    mVideoListFragment.tryToVisibleGoPremium();

    // The list is removed from history and its reference cleared, so the next login builds a new
    // list rather than reusing the old user's one.
    removeHistory(mVideoListFragment);

    mVideoListFragment = null;

    switchFragment(mLoginFragment);
  }

  /**
   * Lazily creates the list fragment and returns the same instance until userLogout clears it.
   */
  private CloudVideoListFragment getVideoListFragment() {
    if (mVideoListFragment == null) {
      mVideoListFragment = new CloudVideoListFragment();
    }
    return mVideoListFragment;
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {

    super.startActivityForResult(intent, requestCode);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);
    Log.d(TAG, "cloudfragment onActivityResult");
  }

  @Override
  public void onSearchTextChanged(String text) {
    LogUtil.i(TAG, "Search: " + text);
    if (mVideoListFragment != null) {
      mVideoListFragment.search(text);
    }
  }

  @Override
  protected void onFavoriteChange(boolean isFavoriteChecked) {
    if (mVideoListFragment != null) {
      mVideoListFragment.updateFavoriteView(isFavoriteChecked);
    }
  }

  @Override
  public int getParentNavId() {
    return R.id.navigation_cloud;
  }

}
