/*
 * Shows the media of one remote PC device in a three-column grid, either as a flat video list
 * queried from the local store with an SQL-style order clause or as folders built from that list.
 * A sync handler created in onCreateView fetches data and reports back through the SyncJob
 * listener methods, which post to the main thread and rerun search. search is the single path that
 * picks data for the current mode (folder root, inside a folder, or flat list), applies keyword,
 * favorite filter and sort, and hands the result to showPCContent or the adapter. The mode flags,
 * current folder, keyword and sort are shared state that every refresh path reads, and
 * onCreateView must run before onViewCreated because the adapter is built from mVideos and
 * mManager set there.
 */
package com.altarel.rpplayer.ui.fragment.pc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;

import com.google.gson.Gson;
import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.PCLibrary;
import com.altarel.rpplayer.library.action.PCAction;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.PCDeviceMediaInfoSyncHandler;
import com.altarel.rpplayer.sync.core.SyncJob;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.transfer.BatchDownload;
import com.altarel.rpplayer.ui.activity.MainActivity;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.ui.activity.PricePlanActivity;
import com.altarel.rpplayer.ui.activity.WebBrowserActivity;
import com.altarel.rpplayer.ui.adapter.PCVideosAdapter;
import com.altarel.rpplayer.ui.fragment.base.BaseOptionFragment;
import com.altarel.rpplayer.ui.menu.ItemMoreOptionsMenu;
import com.altarel.rpplayer.ui.menu.OptionMenuAction;
import com.altarel.rpplayer.ui.common.FolderParser;
import com.altarel.rpplayer.ui.common.RPSortType;
import com.altarel.rpplayer.ui.common.RPSourceType;
import com.altarel.rpplayer.util.Connectivity;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.SpacesItemDecoration;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;
import com.altarel.rpplayer.view.fastscroll.FastScrollerView;
import com.altarel.rpplayer.view.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Expects its parent fragment to be a ComputerFragment and its activity a MainActivity; several
 * callbacks cast to them without checks.
 */
public class PCVideoListFragment extends BaseOptionFragment implements SyncJob.OnUpdateListener {
    private static final String TAG = "PCVideoListFragment";

    /**
     * Device this list belongs to, set by the constructor or setData, or restored from saved JSON;
     * nearly every method dereferences it, so it must be non-null before onCreateView.
     */
    private DevicePingEntity mEntity = null;
    // UI
    private PCVideosAdapter mPCAdapter = null;
    /**
     * Sort applied to display and fast scroller; in list mode it tracks the order clause, in
     * folder mode it may be NUMBER_OF_VIDEOS.
     */
    private RPSortType mSortType = RPSortType.DATE;
    private FastScrollerView mFastScrollerManager;

    private TextView mEmptyText;
    private View mEmptyView;

    /**
     * Built only in switchToFolderMode from the full non-favorite list; while null, folder clicks
     * and the folder branch of search are skipped.
     */
    private FolderParser mFolderParser = null;
    /**
     * True in folder mode; combined with mCurrentFolder (null at the folder root, a folder path
     * inside one) to tell root from folder contents.
     */
    private boolean mShowFolder = false;
    private boolean mShowFavorite = false;
    private String mCurrentFolder = null;
    /**
     * Holds the sort chosen at the folder root under the key "FolderRoot", so re-entering folder
     * mode restores it instead of NUMBER_OF_VIDEOS.
     */
    private Map<String, RPSortType> mSortMap = new HashMap<>();
    /**
     * Last keyword; every refresh path reruns search with it so the search state survives data
     * updates.
     */
    private String mSearchText;

    private PCDeviceMediaInfoSyncHandler mManager;
    private XRecyclerView mRecyclerView;
    private UserEntity mUser;
    public static final String SAVED_DEVICE_ENTITY = "device_entity";

    public PCVideoListFragment() {
    }

    public PCVideoListFragment(DevicePingEntity entity) {
        mEntity = entity;
    }

    /**
     * Also pushes the entity into a live sync handler so later syncs target the new device; before
     * onCreateView the handler is null and receives the entity when it is created.
     */
    @Override
    public void setData(Object data) {
        mEntity = (DevicePingEntity) data;
        if (mManager != null) {
            mManager.setDevicePingEntity(mEntity);
        }
    }

    @Override
    public String getFragmentName() {
        return mEntity.getInstanceName();
    }

    @Override
    public String getIdentifier() {
        // For instance id "abc" this gives "PC-abc".
        return "PC-" + mEntity.getInstanceId();
    }

    /**
     * Does nothing until the adapter holds a list. With an active keyword only mSortType changes
     * before rerunning search; at the folder root the sort is also remembered; otherwise the sort
     * is turned into an order clause for the flat-list query.
     */
    @Override
    public void Option2Selected(RPSortType sortType) {
        if (mPCAdapter == null) {
            return;
        }

        if (mPCAdapter.getList() == null) {
            return;
        }

        mSortType = sortType;

        if (StringUtil.isStringValid(mSearchText)) {
            search(mSearchText);
            return;
        }

        // Leaves mVideoOrder unchanged, since folder sorting is done by FolderParser using
        // mSortType.
        if (isFolderView()) {
            mSortMap.put("FolderRoot", mSortType);
            search(mSearchText);
            mFastScrollerManager.setSortType(mSortType, true);
            return;
        }

        // NUMBER_OF_VIDEOS has no case here, so choosing it in list mode keeps the previous order
        // clause.
        switch (sortType) {
            case DATE:
                mVideoOrder = "ADD_DATE Desc";
                break;
            case NAME:
                mVideoOrder = "LOWER(TITLE) ASC";
                break;
            case LAST_PLAYED:
                mVideoOrder = "MOD_DATE Desc";
                break;
        }
        search(mSearchText);
    }

    /**
     * Last result of PCAction.query; also the source list for a new FolderParser.
     */
    private List<DeviceMediaInfo.MediaInfo> mVideos = null;

    /**
     * Order clause passed to PCAction.query; the default lists newest additions first.
     */
    private String mVideoOrder = "ADD_DATE Desc";

    /**
     * Registered in onViewCreated with the device instance id as the action, so any local
     * broadcast using that id redraws every row.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mPCAdapter != null) {
                mPCAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Releasing and nulling the handler makes autoRefresh and setData skip it afterwards; the
     * receiver registered in onViewCreated is removed here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mManager.release();
        mManager = null;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-argument constructor leaves mEntity null after recreation, so the entity is
        // rebuilt from the JSON written in onSaveInstanceState.
        if (savedInstanceState != null) {
            String value = savedInstanceState.getString(SAVED_DEVICE_ENTITY);
            boolean valid = StringUtil.isStringValid(value);
            if (valid) {
                mEntity = GsonUtil.fromJson(value, DevicePingEntity.class);
            }
        }

        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        mEmptyView = view.findViewById(R.id.empty_layout);
        mEmptyText = view.findViewById(R.id.empty_text);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mFastScrollerManager = new FastScrollerView(getContext(), mRecyclerView, view);
        mUser = UserManager.getInstance().getUser();

        // The order set here is what switchToVideoListMode reads back through getOrderBy; this
        // fragment receives the sync callbacks.
        mManager = new PCDeviceMediaInfoSyncHandler(getContext(), mEntity);
        mManager.setOrderBy(RPSortType.DATE);
        mManager.setOnSyncDateUpdateListener(this);
        // Synchronous first query with no keyword and no favorite filter; the result becomes the
        // adapter's initial list in onViewCreated.
        mVideos = PCAction.getInstance(getActivity()).query(mEntity.getInstanceId(), mUser.getId(), null, false, mVideoOrder);
        mFastScrollerManager.setupPCList(mVideos, mSortType);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Stored as JSON under SAVED_DEVICE_ENTITY for onCreateView to restore.
            Gson gson = new Gson();
            outState.putString(SAVED_DEVICE_ENTITY, gson.toJson(mEntity));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pull-to-refresh calls mManager.refresh, and jobDone or error ends the refresh animation;
        // loading more is disabled, so onLoadMore is left empty.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(5));
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setPullRefreshEnabled(true);
        mRecyclerView.setLoadingMoreEnabled(false);
        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                mManager.refresh();
            }

            @Override
            public void onLoadMore() {

            }
        });

        // The adapter gets the device IP and id along with the initial videos from onCreateView.
        mPCAdapter = new PCVideosAdapter(getActivity(), mEntity.getInstanceIp(), mEntity.getInstanceId(), mVideos);
        mRecyclerView.setAdapter(mPCAdapter);

        mPCAdapter.setOnItemClickListener(new PCVideosAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, DeviceMediaInfo.MediaInfo item) {
                // Playback needs a network; without one an error dialog is shown, and its buttons
                // move the parent to the next device.
                if (!Connectivity.isConnected(getActivity())) {
                    showErrorDialog(getResources().getString(R.string.no_networks_tip));
                } else {
                    NativePlayerActivity.startPCVideoPlayer(PCVideoListFragment.this, mEntity, item, 4097);
                }
            }

            @Override
            public void onItemMoreClick(int pos, DeviceMediaInfo.MediaInfo item) {
                if (!NativePlayerActivity.checkConnection(getActivity())) {
                    return;
                }
                ItemMoreOptionsMenu menu = new ItemMoreOptionsMenu(getActivity(), RPSourceType.PC);
                menu.setData(pos, mEntity, item, PCVideoListFragment.this);
                menu.show();
            }

            // If the user has become premium, a sync is started to reload content; otherwise the
            // price plan screen opens.
            @Override
            public void onItemNeedPremium() {
                UserEntity user = UserManager.getInstance().getUser();
                if (user.isPremium()) {
                    PCVideoListFragment.this.autoRefresh();
                } else {
                    PricePlanActivity.startActivity(PCVideoListFragment.this, 0);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Enters multi-selection only once. Whether the flat list was showing is captured
                // now so that on exit the folder option is re-enabled only in that case.
                if (mPCAdapter != null && !mPCAdapter.isMultiSelection()) {
                    mPCAdapter.enableMultiSelection(position);
                    mPCAdapter.notifyDataSetChanged();
                    final boolean isVideoListView = !mShowFolder && mCurrentFolder == null;
                    final ComputerFragment fragment = ((ComputerFragment) getParentFragment());
                    fragment.enabledOptionFolder(false);
                    ((MainActivity) getActivity()).enterMultiSelectionMode(new MainActivity.ExitSelectionListener() {
                        @Override
                        public void onExit() {
                            mPCAdapter.disableMultiSelection();
                            mPCAdapter.notifyDataSetChanged();
                            ComputerFragment fragment = ((ComputerFragment) getParentFragment());
                            fragment.enabledOptionFolder(isVideoListView);
                        }

                        @Override
                        public void action(int actionId) {
                            // Action 3 shares only the first selected video in the map's iteration
                            // order; action 2 batch-downloads all selected videos; other ids are
                            // ignored.
                            switch (actionId) {
                                case 3:
                                    OptionMenuAction.downloadShare(null, getSelectedVideos().get(0), mEntity, getActivity(), null);
                                    EventTracker.getInstance().reportShare(RPSourceType.PC);
                                    break;
                                case 2:
                                    BatchDownload downloadObj = new BatchDownload(getActivity());
                                    downloadObj.startForPC(mEntity, getSelectedVideos());
                                    break;
                            }
                        }
                    });
                }
            }

            @Override
            public void onSelectedCountUpdate(int count) {
                ((MainActivity) getActivity()).setSelectedText(count);
            }

            // Resets the sort to DATE, leaves favorite mode, shows the folder's videos and sets
            // mCurrentFolder, which makes isFolderView false; the exit callback returns to the
            // folder root through switchToFolderMode.
            @Override
            public void onFolderClick(String folder) {
                if (mPCAdapter == null) {
                    return;
                }
                if (mFolderParser == null) {
                    return;
                }

                mSortType = RPSortType.DATE;

                mShowFavorite = false;
                ((ComputerFragment) getParentFragment()).exitFavorite();
                mPCAdapter.setData(mFolderParser.getFolderContent(folder, mSortType));
                mPCAdapter.notifyDataSetChanged();
                mCurrentFolder = folder;

                final ComputerFragment fragment = ((ComputerFragment) getParentFragment());
                fragment.enterFolderDetails(FolderParser.getFolderName(folder), new MainActivity.ExitSelectionListener() {
                    @Override
                    public void onExit() {
                        switchToFolderMode();
                        fragment.leaveFolderDetails();
                    }

                    @Override
                    public void action(int actionId) {

                    }
                });
            }
        });
        // Starts a refresh from code, which triggers onRefresh and so the first sync.
        mRecyclerView.refresh();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, new IntentFilter(mEntity.getInstanceId()));

    }

    /**
     * Returns without action once onDestroyView has released the handler.
     */
    @Override
    public void autoRefresh() {
        if (mManager != null) {
            mManager.autoSync();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.i(TAG, "resultCode: " + resultCode);

        // Reruns search for result code 1200 or any code with all bits of 0x1040 set; for example
        // 0x1041 matches while 0x1000 does not.
        if (resultCode == 1200 ||
                (resultCode & 0x1040) == 0x1040)
        {
            search(mSearchText);
        }

    }

    public DevicePingEntity getDevicePingEntity() {
        return mEntity;
    }

    /**
     * Posted to the main queue before touching views. A device whose version fails
     * isSupportVersion gets the incompatible message instead of a list.
     */
    @Override
    public void notifyData(String identifier, Object data) {
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                if (!isSupportVersion()) {
                    showUnCompatibleView();
                    return;
                }
                search(mSearchText);
            }
        });
    }

    @Override
    public void jobDone(String identifier) {
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                // Ends the pull-to-refresh animation started by onRefresh or by refresh in
                // onViewCreated.
                mRecyclerView.refreshComplete();
            }
        });
    }

    @Override
    public void error(String identifier, String errorMessage) {
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                // Stops the refresh animation before the error dialog appears, so the spinner does
                // not stay on.
                mRecyclerView.refreshComplete();
                showErrorDialog(errorMessage);
            }
        });
    }

    /**
     * displays pc videos scan results
     *
     * @param videos videos to display
     * @param resId  resource id which the text at the empty view should be when there are no videos found
     */
    private void showPCContent(List<DeviceMediaInfo.MediaInfo> videos, int resId) {
        // Returns before the view exists. Null or empty input hides the grid and shows the empty
        // view with resId; otherwise the adapter and fast scroller both get the new list.
        if (mRecyclerView == null) {
            return;
        }

        if (videos == null || videos.size() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyText.setText(resId);
            return;
        }

        mEmptyView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);

        mPCAdapter.setData(videos);
        mPCAdapter.notifyDataSetChanged();
        mFastScrollerManager.setupPCList(videos, mSortType);
    }

    /**
     * Hides the favorite toggle, requeries the whole device list without keyword or favorite
     * filter, rebuilds the folder parser from it, restores the root sort and redraws at the folder
     * root. An active keyword makes the parent leave search. The fast scroller is updated even
     * when there is no adapter.
     */
    @Override
    public void switchToFolderMode() {
        ((ComputerFragment) getParentFragment()).setFavoriteVisibility(false);
        if (mPCAdapter != null) {
            mShowFavorite = false;
            mVideos = PCAction.getInstance().query(mEntity.getInstanceId(), mUser.getId(), null, mShowFavorite, mVideoOrder);
            mFolderParser = new FolderParser(mVideos, getContext(), mEntity.getInstanceId());
            // With no remembered root sort, folders are ordered by how many videos they hold.
            mSortType = mSortMap.containsKey("FolderRoot") ? mSortMap.get("FolderRoot") : RPSortType.NUMBER_OF_VIDEOS;
            mShowFolder = true;
            mCurrentFolder = null;

            // update UI
            search(mSearchText);

            if (StringUtil.isStringValid(mSearchText)) {
                ((ComputerFragment) getParentFragment()).exitSearch();
            }
        }
        mFastScrollerManager.setSortType(mSortType, true);
    }

    /**
     * Shows the favorite toggle, leaves folder mode and takes the sort stored in the sync handler;
     * mVideoOrder is not changed, so the flat-list query keeps its last order.
     */
    @Override
    public void switchToVideoListMode() {
        ((ComputerFragment) getParentFragment()).setFavoriteVisibility(true);
        if (mPCAdapter != null) {
            mShowFolder = false;
            mCurrentFolder = null;
            mSortType = mManager.getOrderBy();

            // update UI
            search(mSearchText);

            if (StringUtil.isStringValid(mSearchText)) {
                ((ComputerFragment) getParentFragment()).exitSearch();
            }
        }

        mFastScrollerManager.setSortType(mSortType);
    }

    /**
     * True only at the folder root: folder mode with no folder opened. With mShowFolder true and
     * mCurrentFolder set to a folder path it returns false.
     */
    @Override
    public boolean isFolderView() {
        return mShowFolder && !StringUtil.isStringValid(mCurrentFolder);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
    }

    /**
     * Ignores ids from other devices or a blank instance id. Scans the adapter list for the
     * matching media id and redraws only that row on the UI thread; the loop stops at the first
     * match.
     */
    @Override
    public void updateItem(String instanceId, String id) {
        if (mEntity == null) {
            return;
        }
        if (mPCAdapter != null) {
            List<DeviceMediaInfo.MediaInfo> list = mPCAdapter.getList();
            if (list != null && !list.isEmpty()) {
                if (!StringUtil.isStringValid(instanceId) || !instanceId.equals(mEntity.getInstanceId())) {
                    return;
                }
                int position = 0;
                for (DeviceMediaInfo.MediaInfo item : list) {
                    if (item.getId().equals(id)) {
                        if (mRecyclerView != null) {
                            final int pos = position;
                            getActivity().runOnUiThread(() -> mRecyclerView.notifyItemChanged(pos));
                        }
                        return;
                    }
                    position++;
                }
            }
        }
    }

    /**
     * show general cannot access to device message
     *
     * @param message message to show
     */
    private void showErrorDialog(String message) {
        if (getActivity() == null) {
            return;
        }
        RPCheckMarkDialog alert = new RPCheckMarkDialog(getActivity(), 1);
        alert.setMessage(message);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                if (getParentFragment() != null) {
                    ((ComputerFragment) getParentFragment()).switchToNext();
                }
            }
        };
        alert.setOnCloseButtonListener(onClickListener);
        alert.setPositiveButton(getString(R.string.ok), onClickListener);
        alert.show();
    }

    /**
     * checks whether the pc player version is supported (2.1 or later)
     */
    private boolean isSupportVersion() {
        String version = mEntity.getVersion();
        if (version == null) {
            LogUtil.e(TAG, "Cannot get PC version");
            return false;
        }
        try {
            return Float.valueOf(version) >= 2.1f;
        } catch (NumberFormatException ex) {
            LogUtil.e(TAG, ex.getMessage());
            LogUtil.e(TAG, "Cannot get PC version");
            return false;
        }
    }

    /**
     * show not compatible message when the PC version is not supported
     */
    private void showUnCompatibleView() {
        mEmptyView.setVisibility(View.VISIBLE);

        mEmptyText.setText(getString(R.string.pc_uncompatible_message, mEntity.getInstanceName(), mEntity.getInstanceName()));
        mEmptyText.append(" ");

        SpannableStringBuilder realComSpan = new SpannableStringBuilder();
        realComSpan.append(getString(R.string.real_com));
        final ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LogUtil.i(TAG, "realComSpan clicked");

                Intent intent = new Intent(getContext(), WebBrowserActivity.class);
                intent.putExtra("title", "RealPlayer");
                intent.setData(Uri.parse("https://www.vendor.example"));
                startActivity(intent);
            }
        };
        try {
            // The span covers the first nine characters of the link text.
            realComSpan.setSpan(clickableSpan, 0, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (IndexOutOfBoundsException ex) {
            // the link text may be shorter than the span range
        }
        // Without LinkMovementMethod the clickable span would not react to taps.
        mEmptyText.setMovementMethod(LinkMovementMethod.getInstance());
        mEmptyText.append(realComSpan);
    }

    /**
     * load the search keyword to keep the search state
     *
     * @param keyword search keyword
     */
    @Override
    public void loadSearchKeyword(String keyword) {
        mSearchText = keyword;
    }

    /**
     * Nothing is done when a sync starts.
     */
    @Override
    public void start(String identifier) {
    }

    /**
     * search the instance ip's videos
     *
     * @param searchText search keyword
     */
    @Override
    public void search(String searchText) {
        // Does nothing for logged-out users. The favorite listener is cleared first so a listener
        // from the previous mode is not left attached when the new mode sets none.
        if (!UserManager.getInstance().isLogin()) {
            return;
        }
        mPCAdapter.setOnItemFavoriteListener(null);
        mSearchText = searchText;
        String instanceId = mEntity.getInstanceId();
        String[] keyword = {mSearchText};
        final PCLibrary library = PCLibrary.getInstance();
        library.setContext(getContext());
        // Folder mode has four cases: keyword inside a folder, keyword at the root, no keyword
        // inside a folder, and no keyword at the root.
        if (mShowFolder && mFolderParser != null) {
            List<DeviceMediaInfo.MediaInfo> videoInFolders = null;
            List<FolderParser.FolderInfo> folders = null;
            if (StringUtil.isStringValid(mSearchText)) {
                if (StringUtil.isStringValid(mCurrentFolder)) {
                    // Inside a folder with a keyword: the folder's sorted contents, reduced to
                    // favorites when needed, are filtered by the keyword.
                    List<DeviceMediaInfo.MediaInfo> videoList = mFolderParser.getFolderContent(mCurrentFolder, mSortType);
                    if (mShowFavorite) {
                        videoList = library.getFavoriteFromMediaList(mEntity.getInstanceId(), videoList);
                    }
                    videoInFolders = library.searchListByKeyword(keyword, mSortType, videoList);
                } else {
                    // At the root with a keyword, folders are matched by count or by name
                    // according to the sort, then limited to favorite folders when needed.
                    if (mSortType == RPSortType.NUMBER_OF_VIDEOS) {
                        folders = mFolderParser.searchFolderByCount(keyword);
                    } else {
                        folders = mFolderParser.searchFolderByName(keyword);
                    }
                    if (mShowFavorite) {
                        folders = mFolderParser.getFavoriteFolders(folders);
                    }
                }
            } else {
                if (StringUtil.isStringValid(mCurrentFolder)) {
                    videoInFolders = mFolderParser.getFolderContent(mCurrentFolder, mSortType);
                    if (mShowFavorite) {
                        videoInFolders = library.getFavoriteFromMediaList(mEntity.getInstanceId(), videoInFolders);
                        final List<DeviceMediaInfo.MediaInfo> finalListInFolder = videoInFolders;
                        // In the favorite view, tapping a favorite button filters the same folder
                        // list again, so an item that is no longer a favorite drops out.
                        mPCAdapter.setOnItemFavoriteListener(new PCVideosAdapter.OnItemFavoriteListener() {
                            @Override
                            public void onFavoriteBtnClick(int position, DeviceMediaInfo.MediaInfo item) {
                                List<DeviceMediaInfo.MediaInfo> videos = library.getFavoriteFromMediaList(mEntity.getInstanceId(), finalListInFolder);
                                showPCContent(videos, R.string.search_result_not_found);
                            }
                        });
                    }
                } else {
                    if (!mShowFavorite) {
                        // At the root without a keyword, the favorite view uses its own sorted
                        // list and otherwise folders are sorted by count or name.
                        if (mSortType == RPSortType.NUMBER_OF_VIDEOS) {
                            folders = mFolderParser.getSortedFoldersByCount();
                        } else {
                            folders = mFolderParser.getSortedFoldersByName();
                        }
                    } else {
                        folders = mFolderParser.getSortedFavoriteFolders(mSortType);
                    }
                }
            }

            // display result
            if (folders == null || folders.isEmpty()) {
                showPCContent(videoInFolders, R.string.search_result_not_found);
            } else {
                mEmptyView.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                mPCAdapter.setFolderList(folders);
                mPCAdapter.notifyDataSetChanged();
            }
            return;
        }

        // video list view mode
        mVideos = PCAction.getInstance().query(instanceId, mUser.getId(), mSearchText, mShowFavorite, mVideoOrder);
        // A favorite tap reloads through reQuery for this device and shows the result with the
        // empty-list text.
        mPCAdapter.setOnItemFavoriteListener(new PCVideosAdapter.OnItemFavoriteListener() {
            @Override
            public void onFavoriteBtnClick(int position, DeviceMediaInfo.MediaInfo item) {
                List<DeviceMediaInfo.MediaInfo> videos = PCAction.getInstance().reQuery(mEntity.getInstanceId());
                showPCContent(videos, R.string.empty_pc_list_text);
            }
        });
        // The empty-view text tells a failed search apart from a device with no videos.
        if (StringUtil.isStringValid(mSearchText)) {
            // display result
            showPCContent(mVideos, R.string.search_result_not_found);
        } else {
            showPCContent(mVideos, R.string.empty_pc_list_text);
        }
    }

    /**
     * Returns a string resource id for the current sort; DATE and any other unlisted value fall to
     * the date label.
     */
    int getSortTypeString() {
        switch (mSortType) {
            case NAME:
                return R.string.menu_sort_name;
            case LAST_PLAYED:
                return R.string.menu_sort_last_played;
            case NUMBER_OF_VIDEOS:
                return R.string.menu_sort_number_of_videos;
            // date order is the default sorting type
            default:
                return R.string.menu_sort_date;
        }
    }

    /**
     * Copies the adapter's selected map values into a new list; order follows the map's value
     * iteration.
     */
    private List<DeviceMediaInfo.MediaInfo> getSelectedVideos() {
        Map<String, DeviceMediaInfo.MediaInfo> map = mPCAdapter.getSelectedVideos();
        List<DeviceMediaInfo.MediaInfo> list = new ArrayList<>();
        Collection<DeviceMediaInfo.MediaInfo> collection = map.values();
        for (DeviceMediaInfo.MediaInfo item : collection) {
            list.add(item);
        }
        return list;
    }

    /**
     * Stores the favorite flag and redraws through search, which applies it in both list and
     * folder modes.
     */
    @Override
    public void updateFavoriteView(boolean favoriteMode) {
        mShowFavorite = favoriteMode;
        search(mSearchText);
    }

    @Override
    public boolean isFavoriteView() {
        return mShowFavorite;
    }
}
