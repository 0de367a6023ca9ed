/*
 * Child tab for the phone's video library. It hosts either PhoneVideoListFragment or
 * OpenSettingsFragment depending on whether media permission is present, and switches the list
 * between folder mode and flat video mode. Its sort label and folder button live in the parent
 * fragment's layout, so onViewCreated looks them up there. isFolderView mirrors the list's mode
 * and picks the sort menu and favourite visibility. clickOptionFolder, updateFolderView,
 * enterFolderDetails and leaveFolderDetails each update it together with the parent's label and
 * icon. Search text, login changes and favourite toggles are forwarded to the list fragment.
 */
package com.altarel.rpplayer.ui.fragment.phone;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.ui.activity.MainActivity;
import com.altarel.rpplayer.ui.fragment.base.ChildFragment;
import com.altarel.rpplayer.ui.fragment.base.MainFragment;
import com.altarel.rpplayer.util.DeviceUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.RPPopupMenu;

public class PhoneFragment extends ChildFragment {

    private static final String TAG = PhoneFragment.class.getSimpleName();
    private PhoneVideoListFragment mVideoListFragment;
    private OpenSettingsFragment mOpenSettingsFragment;
    private TextView mSortTextView = null;
    private ImageButton mFolderButton = null;

    /**
     * Starts true. updateFolderView replaces it with the list fragment's actual mode once
     * permission is present.
     */
    private boolean isFolderView = true;

    public PhoneFragment() {
        super("");
    }

    public PhoneFragment(String text) {
        super(text);
    }

    @Override
    public String getIdentifier() {
        return TAG;
    }

    @Override
    public void loadInCreateView(View view) {
        // Both children are created here, before onViewCreated chooses one to show. Later calls
        // such as search and onFavoriteChange rely on mVideoListFragment being non-null.
        mVideoListFragment = new PhoneVideoListFragment();
        mOpenSettingsFragment = new OpenSettingsFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These views belong to the parent's layout, so the parent's view must already exist when
        // this child's view is created.
        mSortTextView = (TextView) getParentFragment().getView().findViewById(R.id.option_sort);
        mFolderButton = (ImageButton) getParentFragment().getView().findViewById(R.id.option_folder);
        // Without permission only the settings fragment is shown, and updateFolderView is not
        // called, so the folder button keeps its state from the layout.
        if (DeviceUtil.checkPermissions(getContext())) {
            // we have permission
            switchVideoListFragment();
            updateFolderView();
        } else {
            switchFragment(mOpenSettingsFragment);
        }
    }

    @Override
    public void onNavClicked(int type) {
        super.onNavClicked(type);
        mSearchView.setHint(R.string.search_in_phone_library);
        // The favourite toggle is shown only in flat video mode, not in folder mode.
        setFavoriteVisibility(!isFolderView);

    }

    @Override
    public void clickOptionFolder(View v) {
        LogUtil.d(TAG, "clickOptionFolder folder:" + isFolderView);
        // The icon always shows the mode the next click will switch to. From folder mode, a click
        // switches to the video list and sets the folder icon; from video mode, a click switches
        // to folders and sets the video icon.
        if (isFolderView) {
            ((MainFragment) getParentFragment()).setFolderIcon(R.drawable.ic_folder);
            mVideoListFragment.switchToVideoListMode();
            ((MainFragment) getParentFragment()).setLabelName(R.string.tab_videos);
            isFolderView = false;
        } else {
            ((MainFragment) getParentFragment()).setFolderIcon(R.drawable.ic_video);
            mVideoListFragment.switchToFolderMode();
            ((MainFragment) getParentFragment()).setLabelName(R.string.tab_folders);
            isFolderView = true;
        }
        // The sort label is refreshed from the list fragment after the mode change.
        updateSortName();
    }

    @Override
    public void userLogin() {
        mVideoListFragment.tryToVisibleGoPremium();
    }

    @Override
    public void userLogout() {
        mVideoListFragment.tryToVisibleGoPremium();
    }

    @Override
    public void clickOptionSort(View v) {
        // Folder mode gets its own menu; flat mode gets the general sort menu.
        RPPopupMenu optionsPopupMenu = new RPPopupMenu(getContext(), v, isFolderView ? R.menu.library_menu_folder : R.menu.library_menu_sort);
        optionsPopupMenu.setOnMenuItemClickListener(new RPPopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String title = item.getTitle().toString();
                // The sort label shows "videos" for the "number of videos" option
                String sortName = title.equals(getString(R.string.menu_sort_number_of_videos)) ? getString(R.string.menu_sort_videos) : title;
                mSortTextView.setText(sortName);
                // The raw menu title, not the shortened label, is turned into a sort option for
                // whichever child is showing.
                getCurrentFragment().Option2Selected(StringUtil.getSortOption(getContext(), title));
                return false;
            }
        });
        optionsPopupMenu.show();
    }

    public void switchVideoListFragment() {
        switchFragment(mVideoListFragment);
    }

    @Override
    public void onSearchTextChanged(String queryString) {
        LogUtil.i(TAG, "Search: " + queryString);
        mVideoListFragment.search(queryString);
    }

    /**
     * Same mapping as the sort menu listener uses, kept so the label matches after a mode change.
     */
    private String parseSortText(String text) {
        // The sort label shows "videos" for the "number of videos" option
        return text.equals(getString(R.string.menu_sort_number_of_videos)) ? getString(R.string.menu_sort_videos) : text;
    }

    private void updateSortName() {
        if (mSortTextView != null) {
            // getSortTypeString yields a string resource id, which is resolved here before the
            // label mapping.
            String sortName = parseSortText(getString(mVideoListFragment.getSortTypeString()));
            mSortTextView.setText(sortName);
        }
    }

    private void updateFolderView() {
        int resString;
        int resId;
        // Same icon rule as clickOptionFolder: folder mode shows the video icon, and flat mode
        // shows the folder icon.
        if (mVideoListFragment.isFolderView()) {
            isFolderView = true;
            resString = R.string.tab_folders;
            resId = R.drawable.ic_video;
        } else {
            isFolderView = false;
            resString = R.string.tab_videos;
            resId = R.drawable.ic_folder;
        }
        MainFragment mainFragment = (MainFragment) getParentFragment();
        if (mainFragment != null) {
            mainFragment.setLabelName(resString);
        }
        mFolderButton.setImageResource(resId);
        mFolderButton.setVisibility(View.VISIBLE);
        updateSortName();
    }

    void exitSearch() {
        mSearchView.exit();
    }

    /**
     * Inside a folder the list is flat, so the folder toggle is hidden, isFolderView becomes false
     * and the favourite toggle is shown. The activity title becomes the folder name, with
     * exitSelectionListener attached.
     */
    void enterFolderDetails(final String folderName, MainActivity.ExitSelectionListener exitSelectionListener) {
        mFolderButton.setVisibility(View.GONE);
        ((MainFragment) getParentFragment()).setLabelName(R.string.tab_videos);
        updateSortName();
        isFolderView = false;

        MainActivity activity = (MainActivity) getActivity();
        activity.setTitleHolder(R.id.navigation_phone, folderName, true, exitSelectionListener);
        activity.refreshTitle(R.id.navigation_phone);
        setFavoriteVisibility(true);
    }

    /**
     * Reverses enterFolderDetails: the button returns with the video icon, the label returns to
     * folders, and the activity title returns to the phone title.
     */
    void leaveFolderDetails() {
        mFolderButton.setVisibility(View.VISIBLE);
        mFolderButton.setImageResource(R.drawable.ic_video);
        ((MainFragment) getParentFragment()).setLabelName(R.string.tab_folders);
        updateSortName();
        isFolderView = true;

        final MainActivity activity = (MainActivity) getActivity();
        // Casting null to View.OnClickListener selects the setTitleHolder overload that takes a
        // click listener rather than an ExitSelectionListener.
        activity.setTitleHolder(R.id.navigation_phone, getString(R.string.title_phone), false, (View.OnClickListener) null);
        activity.refreshTitle(R.id.navigation_phone);
    }

    @Override
    protected void onFavoriteChange(boolean isSet) {
        LogUtil.d(TAG, "onFavoriteChange " + isSet);
        // The favourite filter itself is applied by the list fragment; this tab only passes the
        // state on.
        mVideoListFragment.updateFavoriteView(isSet);
    }

    @Override
    public int getParentNavId() {
        return R.id.navigation_phone;
    }

    @Override
    public boolean showOptionFolder() {
        return true;
    }
}
