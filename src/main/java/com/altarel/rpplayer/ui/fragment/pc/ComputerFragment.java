/*
 * Hosts the computer tab's pages and switches among a login page, a no-PC page and one
 * PCVideoListFragment per known PC device. Device updates from PCDeviceSyncHandler arrive in
 * notifyData and become new pages through addPCFragment. Each page is stored in mPCMap under the
 * id of its item in the title popup menu, so choosing an item shows that page. Folder mode, sort
 * label, search text and favorite state are kept here and pushed into whichever page is current.
 * Download add and remove events from TransferManager and TransferCentre are sent to every PC page
 * through notifyChild.
 */
package com.altarel.rpplayer.ui.fragment.pc;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.http.pojo.pc.DeviceEntity;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.PCDeviceSyncHandler;
import com.altarel.rpplayer.sync.core.SyncJob;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.transfer.TransferManager;
import com.altarel.rpplayer.ui.activity.MainActivity;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.ui.fragment.LoginFragment;
import com.altarel.rpplayer.ui.fragment.base.BaseOptionFragment;
import com.altarel.rpplayer.ui.fragment.base.ChildFragment;
import com.altarel.rpplayer.ui.fragment.base.MainFragment;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.RPPopupMenu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComputerFragment extends ChildFragment implements SyncJob.OnUpdateListener, TransferManager.TaskStatusListener {

    private static final String TAG = "ComputerFragment";

    /**
     * True while the current page lists folders rather than videos. It picks which sort menu
     * clickOptionSort opens and is kept in step by clickOptionFolder, updateFolderView and the
     * folder-details methods.
     */
    private boolean isFolderView;

    private PCDeviceSyncHandler mDeviceManager;

    private LoginFragment mLoginFragment;
    private MyComputerFragment mMyComputerFragment;

    /**
     * Key is the item id in the R.id.group_pc group of mPCPopupMenu, and value is that PC's page.
     * Keys are given out in addPCFragment starting at 1, and the map must stay in step with the
     * menu items.
     */
    private Map<Integer, BaseOptionFragment> mPCMap = new HashMap<>();

    /**
     * Both views belong to the parent fragment's layout, so they stay null until onViewCreated
     * looks them up.
     */
    private TextView mSortTextView = null;
    private ImageButton mFolderButton = null;

    private TextView mTitleTV;

    private RPPopupMenu mPCPopupMenu;
    /**
     * Last search text, replayed into a PC page when the user switches to it from the popup menu.
     */
    private String mSearchKeyword;

    public ComputerFragment() {
        super("");
    }

    public ComputerFragment(String title) {
        super(title);
    }

    @Override
    public void loadInCreateView(View view) {
        // Needs the host activity to be a MainActivity, because the popup is anchored to its title
        // view.
        onCreatePCPopupMenu();
        mLoginFragment = new LoginFragment(R.string.login_pc_content);
        mMyComputerFragment = new MyComputerFragment();
        mDeviceManager = PCDeviceSyncHandler.getInstance(getContext());
        // Registers this fragment so that device sync results reach notifyData.
        mDeviceManager.setOnSyncDateUpdateListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!UserManager.getInstance(getContext()).isLogin()) {
            switchFragment(mLoginFragment);
        } else {
            // Recreates a page for each cached PC. addPCFragment skips devices that already have a
            // page, so a repeated call adds no duplicates.
            if (mDeviceManager.getPCList().size() > 0) {
                for (DevicePingEntity item : mDeviceManager.getPCList()) {
                    addPCFragment(item);
                }
            } else {
                switchFragment(mMyComputerFragment);
            }
        }
        // Both download listeners are cleared again in onDetach by passing null.
        TransferManager.getInstance().registerPcDownloadStatusListener(this);
        TransferCentre.getInstance(getContext()).registerPcDownloadListener(new TransferCentre.OnDownloadTaskListener() {
            @Override
            public void onAdd(String id, String instanceId) {
                notifyChild(instanceId, id);
            }

            @Override
            public void onRemove(String id, String instanceId) {
                notifyChild(instanceId, id);
            }
        });
        mSearchView.setHint(R.string.search_in_pc_library);
        // Requires the parent's view to exist already, since the sort and folder controls are not
        // in this fragment's own layout.
        mSortTextView = getParentFragment().getView().findViewById(R.id.option_sort);
        mFolderButton = getParentFragment().getView().findViewById(R.id.option_folder);
        setFavoriteVisibility(true);
    }

    @Override
    public boolean showOptionFolder() {
        return true;
    }

    @Override
    public void start(String taskId) {
    }

    @Override
    public void jobDone(String tag) {
    }

    @Override
    public void error(String tag, String error) {

    }

    @Override
    public int getParentNavId() {
        return R.id.navigation_computer;
    }

    @Override
    public void notifyData(String tag, Object data) {
        // A DevicePingEntity adds a page, or updates an existing one. A DeviceEntity only
        // refreshes the matching page, found by the same "PC-" plus id identifier that the pages
        // report.
        if (tag.equals("RP_PC_DEVICE")) {
            if (data instanceof DevicePingEntity) {
                addPCFragment((DevicePingEntity) data);
            } else if (data instanceof DeviceEntity) {
                DeviceEntity entity = (DeviceEntity) data;
                String instanceId = "PC-" + entity.getId();
                for (Map.Entry<Integer, BaseOptionFragment> item : mPCMap.entrySet()) {
                    BaseOptionFragment fragment = item.getValue();
                    if (instanceId.equals(item.getValue().getIdentifier())) {
                        // Only the first matching list page is refreshed, then the loop stops.
                        if (fragment != null && fragment instanceof PCVideoListFragment) {
                            fragment.autoRefresh();
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getIdentifier() {
        return TAG;
    }

    @Override
    public void userLogin() {
        if (!isAdded()) {
            return;
        }
        // Set when the current page is one of the PC pages. That page is then refreshed in place;
        // otherwise the no-PC page is shown.
        boolean animal = false;
        for (Map.Entry<Integer, BaseOptionFragment> item : mPCMap.entrySet()) {
            if (getCurrentFragment().getIdentifier().equals(item.getValue().getIdentifier())) {
                getCurrentFragment().autoRefresh();
                getCurrentFragment().tryToVisibleGoPremium();
                animal = true;
                break;
            }
        }
        if (!animal) {
            switchFragment(mMyComputerFragment);
        }
    }

    @Override
    public void userLogout() {
        // Order matters here. The map and menu are cleared first, but getCurrentFragment still
        // returns the old PC page, so its instance id can still be reported before the login page
        // replaces it.
        mSortTextView.setText(R.string.menu_sort_date);
        defaultPCMenu();
        BaseOptionFragment currentFragment = getCurrentFragment();
        if (currentFragment != null && currentFragment instanceof PCVideoListFragment) {
            EventTracker.getInstance().reportComputer(((PCVideoListFragment) currentFragment).getDevicePingEntity().getInstanceId());
        }
        switchFragment(mLoginFragment);
        LogUtil.i(TAG, "isAdded(): " + isAdded());
        // getChildFragmentManager throws IllegalStateException when the fragment is not attached,
        // so the cleanup below stops here.
        if (!isAdded()) {
            return;
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        List<Fragment> fragmentList = fragmentManager.getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof BaseOptionFragment) {
                BaseOptionFragment optionFragment = (BaseOptionFragment) fragment;
                String instanceId = optionFragment.getIdentifier();
                optionFragment.tryToVisibleGoPremium();
                // Each PC page is removed in its own transaction, and commitAllowingStateLoss lets
                // the removal go through even after state has been saved.
                if (instanceId.startsWith("PC-")) {
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.remove(optionFragment);
                    ft.commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void clickOptionFolder(View view) {
        // Turning folder mode off also leaves favorite filtering. Either way, the icon shows the
        // mode the button will switch to.
        if (isFolderView) {
            ((MainFragment) getParentFragment()).setFolderIcon(R.drawable.ic_folder);
            exitFavorite();
            getCurrentFragment().switchToVideoListMode();
            ((MainFragment) getParentFragment()).setLabelName(R.string.tab_videos);
            isFolderView = false;
        } else {
            ((MainFragment) getParentFragment()).setFolderIcon(R.drawable.ic_video);
            getCurrentFragment().switchToFolderMode();
            ((MainFragment) getParentFragment()).setLabelName(R.string.tab_folders);
            isFolderView = true;
        }
        updateSortName(getCurrentFragment());
    }

    @Override
    public void clickOptionSort(View view) {
        // The menu resource depends on folder mode, so folders and videos offer different sort
        // choices.
        RPPopupMenu popupMenu = new RPPopupMenu(getContext(), view,
                isFolderView ? R.menu.library_menu_folder : R.menu.library_menu_sort);
        popupMenu.setOnMenuItemClickListener(new RPPopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Without a connection the click is ignored and the label is left as it was.
                if (!NativePlayerActivity.checkConnection(getActivity())) {
                    return false;
                }
                String sortName = item.getTitle().toString();
                String displayName = sortName;
                // Example: choosing the "number of videos" item shows the shorter "videos" label,
                // but the original title is still passed to StringUtil.getSortOption.
                if (sortName.equals(getString(R.string.menu_sort_number_of_videos))) {// No more number of videos.
                    displayName = getString(R.string.menu_sort_videos);
                }
                mSortTextView.setText(displayName);
                getCurrentFragment().Option2Selected(StringUtil.getSortOption(getContext(), sortName));
                getCurrentFragment().tryToVisibleGoPremium();
                return false;
            }
        });
        popupMenu.show();
    }

    private View.OnClickListener mTitleOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The PC popup opens only when there are two or more PCs to choose between.
            if (mPCMap.size() > 1) {
                mPCPopupMenu.show();
            }
        }
    };

    public void switchToNext() {
        switchToNext(false);
    }

    /**
     * Leaves the current PC page. With several PCs, it triggers the menu action of the first other
     * entry, which runs the popup click handler. It then drops the old page from the map, history
     * and menu. Example: map {1: A, 2: B} with A showing performs action 2, shows B, and leaves
     * {2: B}. With one or no PCs, it resets to the no-PC page.
     */
    public void switchToNext(boolean showSpin) {
        BaseOptionFragment currentFragment = getCurrentFragment();
        if (currentFragment != null && currentFragment instanceof PCVideoListFragment) {
            EventTracker.getInstance().reportComputer(((PCVideoListFragment) currentFragment).getDevicePingEntity().getInstanceId());
        }
        if (mPCMap.size() > 1) {
            int key = 0;
            for (Map.Entry<Integer, BaseOptionFragment> item : mPCMap.entrySet()) {
                BaseOptionFragment fragment = item.getValue();
                if (fragment != currentFragment) {
                    key = item.getKey();
                    break;
                }
            }
            mPCPopupMenu.getMenu().performIdentifierAction(key, 0);
            // currentFragment was captured before the switch, so this still finds the old page's
            // key, not the new one.
            int menuID = getPCMenuID(currentFragment);
            BaseOptionFragment removedFragment = mPCMap.remove(menuID);
            LogUtil.i(TAG, "removedFragment: " + removedFragment);
            removeHistory(currentFragment);
            mPCPopupMenu.getMenu().removeItem(menuID);
            refreshPCMenuUI();
        } else {
            removeHistory(currentFragment);
            defaultPCMenu();
            switchFragment(mMyComputerFragment);
            // showSpin asks the no-PC page to retry, but only for a logged-in user.
            if (showSpin && UserManager.getInstance().isLogin()) {
                mMyComputerFragment.retry();
            }
        }
    }

    /**
     * Returns -1 when the fragment is not in the map, and removing key -1 then yields null.
     */
    private int getPCMenuID(BaseOptionFragment fragment) {
        for (Map.Entry<Integer, BaseOptionFragment> item : mPCMap.entrySet()) {
            BaseOptionFragment itemFragment = item.getValue();
            if (itemFragment == fragment) {
                return item.getKey();
            }
        }
        return -1;
    }

    /**
     * Syncs the local folder flag, the parent's label and the folder button with the given page.
     * In folder mode the button shows the video icon, so it advertises the mode it will switch to.
     */
    private void updateFolderView(BaseOptionFragment fragment) {
        int strID, imgID;
        if (fragment.isFolderView()) {
            isFolderView = true;
            strID = R.string.tab_folders;
            imgID = R.drawable.ic_video;
        } else {
            isFolderView = false;
            strID = R.string.tab_videos;
            imgID = R.drawable.ic_folder;
        }
        MainFragment mainFragment = (MainFragment) getParentFragment();
        if (mainFragment != null) {
            mainFragment.setLabelName(strID);
        }
        mFolderButton.setImageResource(imgID);
        mFolderButton.setVisibility(View.VISIBLE);
        updateSortName(fragment);
    }

    private void onCreatePCPopupMenu() {
        mTitleTV = ((MainActivity) getActivity()).getTitleTextView();
        mPCPopupMenu = new RPPopupMenu(getContext(), mTitleTV, R.menu.library_menu_pc);
        mPCPopupMenu.setOnMenuItemClickListener(new RPPopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The title is applied before the empty-map check, so it changes even when there
                // is no page to show.
                String title = item.getTitle().toString();
                setTitleHolder(title);
                int menuID = item.getItemId();
                if (mPCMap.size() == 0) {
                    return false;
                }
                // The menu item id equals the mPCMap key.
                BaseOptionFragment fragment = mPCMap.get(menuID);
                BaseOptionFragment prevFragment = getCurrentFragment();
                // The favorite toggle is offered only in video list mode.
                setFavoriteVisibility(!fragment.isFolderView());
                setFavoriteIcon(fragment.isFavoriteView());
                switchFragment(fragment);
                if (prevFragment != null && prevFragment instanceof PCVideoListFragment) {
                    EventTracker.getInstance().reportComputer(((PCVideoListFragment) prevFragment).getDevicePingEntity().getInstanceId());
                }
                updateFolderView(fragment);
                fragment.loadSearchKeyword(mSearchKeyword);
                updateSortName(fragment);
                return false;
            }
        });
    }

    /**
     * Only PC list pages have a sort type. For other pages the label keeps its current text.
     */
    private void updateSortName(BaseOptionFragment fragment) {
        if (mSortTextView != null && fragment instanceof PCVideoListFragment) {
            int strID = ((PCVideoListFragment) fragment).getSortTypeString();
            String sortName = getActivity().getString(strID);
            sortName = parseSortText(sortName);
            mSortTextView.setText(sortName);
        }
    }

    /**
     * getString throws IllegalStateException when the fragment is detached. Returning there leaves
     * the map and menu untouched. Otherwise every PC item is removed and the placeholder item
     * R.id.pc is shown.
     */
    private void defaultPCMenu() {
        String titleHolder;
        try {
            titleHolder = getString(R.string.menu_all_pc);
        } catch (IllegalStateException e) {
            return;
        }
        mPCMap.clear();
        setTitleHolder(titleHolder);
        mPCPopupMenu.getMenu().removeGroup(R.id.group_pc);
        mPCPopupMenu.getMenu().setGroupVisible(R.id.group_pc, false);
        mPCPopupMenu.getMenu().findItem(R.id.pc).setVisible(true);
    }

    /**
     * With no PCs, the title reverts to the all-PC text. Otherwise it shows the current page's
     * name and syncs the favorite icon with that page.
     */
    private void refreshPCMenuUI() {
        if (mPCMap.size() == 0) {
            String titleHolder = getString(R.string.menu_all_pc);
            setTitleHolder(titleHolder);
        } else {
            String titleHolder = getCurrentFragment().getFragmentName();
            setTitleHolder(titleHolder);
            setFavoriteIcon(getCurrentFragment().isFavoriteView());
        }
    }

    /**
     * The key is used as both the item id and its order, so menu items follow the order in which
     * pages were added.
     */
    private void updatePCMenu(int id, String title) {
        mPCPopupMenu.getMenu().setGroupVisible(R.id.group_pc, true);
        mPCPopupMenu.getMenu().findItem(R.id.pc).setVisible(false);
        mPCPopupMenu.getMenu().add(R.id.group_pc, id, id, title);
    }

    @Override
    public void onNavClicked(int id) {
        if (!UserManager.getInstance().isLogin()) {
            return;
        }
        // 每次切换都刷新数据.
        if (mPCMap.size() > 0) {
            // With no pages yet, asks the device manager to refresh instead, which may later
            // produce pages through notifyData.
            for (BaseOptionFragment fragment : mPCMap.values()) {
                fragment.autoRefresh();
            }
        } else {
            mDeviceManager.refresh();
        }
        BaseOptionFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            // The no-PC page is refreshed too, so it can update itself when devices appear.
            if (mMyComputerFragment.getIdentifier().equals(currentFragment.getIdentifier())) {
                currentFragment.autoRefresh();
            }
        }
        mSearchView.setHint(R.string.search_in_pc_library);
        setFavoriteVisibility(!isFolderView);
    }

    /**
     * Besides answering the question, this hands the fresh ping data to the matching page. An
     * empty map returns false.
     */
    private boolean hasPCDeviceInMenu(DevicePingEntity item) {
        for (Map.Entry<Integer, BaseOptionFragment> fragment : mPCMap.entrySet()) {
            String instanceID = "PC-" + item.getInstanceId();
            LogUtil.i(TAG, "new id: " + instanceID + " === history device id: " + fragment.getValue().getIdentifier());
            if (instanceID.equals(fragment.getValue().getIdentifier())) {
                fragment.getValue().setData(item);
                LogUtil.i(TAG, "=======true end=====");
                return true;
            }
        }
        LogUtil.i(TAG, "=======false end=====");
        return false;
    }

    /**
     * synchronized so that concurrent device updates cannot both see a device as missing. The map
     * is changed on the calling thread, while menu and page switching run later on the main
     * thread.
     */
    private synchronized void addPCFragment(DevicePingEntity item) {
        boolean hasPCDevice = hasPCDeviceInMenu(item);
        LogUtil.i(TAG, "PC-" + item.getInstanceId() + " hasPCDevice: " + hasPCDevice);
        // Example of the key rule: with keys {1, 3} in use, the new key is 4.
        if (item != null && !hasPCDevice) {
            // New key is one above the largest key in use, so it stays unique after switchToNext
            // removes a middle key.
            int key = mPCMap.isEmpty() ? 1 : java.util.Collections.max(mPCMap.keySet()) + 1;
            final PCVideoListFragment fragment = new PCVideoListFragment(item);
            mPCMap.put(key, fragment);
            final int menuID = key;
            DispatchQueue.Main.async(new Runnable() {
                @Override
                public void run() {
                    updatePCMenu(menuID, fragment.getFragmentName());
                    // It switches to the new PC automatically only when no PC page is showing, so
                    // a page the user is viewing is not replaced.
                    if (getCurrentFragment() == null || getCurrentFragment() == mMyComputerFragment
                            || getCurrentFragment() == mLoginFragment) {
                        setTitleHolder(fragment.getFragmentName());
                        BaseOptionFragment page = mPCMap.get(menuID);
                        switchFragment(page);
                        updateFolderView(page);
                    }
                    // Runs even without a switch, so the title and its dropdown flag reflect the
                    // new PC count.
                    refreshPCMenuUI();
                }
            });
        }
    }

    /**
     * Broadcasts to every PC page, and each page decides whether the item belongs to it.
     */
    void notifyChild(String instanceId, String id) {
        for (int key : mPCMap.keySet()) {
            mPCMap.get(key).updateItem(instanceId, id);
        }
    }

    @Override
    public void addTask(Object object) {
        // The object must be a DownloadTask, or the cast throws ClassCastException.
        DownloadTask task = (DownloadTask) object;
        notifyChild(task.getDownloadInstance(), task.getPcMediaInfo().getId());
    }

    @Override
    public void removeTask(Object object) {
        DownloadTask task = (DownloadTask) object;
        notifyChild(task.getDownloadInstance(), task.getPcMediaInfo().getId());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogUtil.d(TAG, "onDetach");
        // Passing null unregisters the listeners set in onViewCreated.
        TransferManager.getInstance().registerPcDownloadStatusListener(null);
        TransferCentre.getInstance(getContext()).registerPcDownloadListener(null);
    }

    @Override
    public void onSearchTextChanged(String text) {
        LogUtil.i(TAG, "Search: " + text);
        // Stored so that pages chosen later from the PC menu get the same search.
        mSearchKeyword = text;
        if (getCurrentFragment() != null) {
            getCurrentFragment().search(text);
        }
    }

    public void enabledOptionFolder(boolean bool) {
        mFolderButton.setVisibility(bool ? View.VISIBLE : View.GONE);
    }

    /**
     * The dropdown flag is true only with more than one PC. The visible title is refreshed only
     * while the computer tab is current, and an invalid title leaves the text view unchanged.
     */
    private void setTitleHolder(String title) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.setTitleHolder(R.id.navigation_computer, title, mPCMap.size() > 1, mTitleOnClickListener);
        if (activity.getCurrentNavId() == R.id.navigation_computer) {
            activity.refreshTitle(R.id.navigation_computer);
            if (StringUtil.isStringValid(title)) {
                mTitleTV.setText(title);
            }
        }
    }

    void exitSearch() {
        mSearchView.exit();
    }

    /**
     * Shows the given folder's videos. The folder title is set after refreshPCMenuUI so that it
     * overrides the PC name, and its listener takes over title clicks.
     */
    void enterFolderDetails(String folderName, MainActivity.ExitSelectionListener exitSelectionListener) {
        mFolderButton.setVisibility(View.GONE);
        ((MainFragment) getParentFragment()).setLabelName(R.string.tab_videos);
        updateSortName(getCurrentFragment());
        isFolderView = false;
        refreshPCMenuUI();
        ((MainActivity) getActivity()).setTitleHolder(R.id.navigation_computer, folderName, true, exitSelectionListener);
        ((MainActivity) getActivity()).refreshTitle(R.id.navigation_computer);
        setFavoriteVisibility(true);
    }

    /**
     * Returns to the folder list, so the folder button shows the video icon and favorites stay
     * hidden.
     */
    void leaveFolderDetails() {
        mFolderButton.setVisibility(View.VISIBLE);
        mFolderButton.setImageResource(R.drawable.ic_video);
        ((MainFragment) getParentFragment()).setLabelName(R.string.tab_folders);
        updateSortName(getCurrentFragment());
        isFolderView = true;
        refreshPCMenuUI();
        setFavoriteVisibility(false);
    }

    /**
     * Same mapping as in clickOptionSort: the "number of videos" sort is shown under the "videos"
     * label, and any other text is returned unchanged.
     */
    private String parseSortText(String sortName) {
        if (sortName.equals(getString(R.string.menu_sort_number_of_videos))) {// No more number of
            // videos.
            sortName = getString(R.string.menu_sort_videos);
        }
        return sortName;
    }

    @Override
    protected void onFavoriteChange(boolean isFavorite) {
        if (getCurrentFragment() != null) {
            getCurrentFragment().updateFavoriteView(isFavorite);
        }
    }
}
