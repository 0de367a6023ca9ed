/*
 * Shows the phone's local videos in a three-column grid as a flat list, as a list of folders, or
 * as the contents of one folder, optionally narrowed to favorites and a search keyword. search()
 * is the central path: from mShowFolder, mCurrentFolder, mShowFavorite and mSearchText it picks
 * either a VideoProvider query or a PhoneFolderParser folder list, stores any new cursor, and
 * passes it to VideosAdapter and the fast scroller. Sync callbacks, pull-to-refresh, deletes,
 * activity results and favorite toggles all lead back to updateLocalVideo, which reruns search
 * with the last keyword. List mode and folder mode each remember their own sort type, which is
 * swapped on every mode switch. The cursor field is shared by item clicks, the more-options menu
 * and the upload progress lookups.
 */
package com.altarel.rpplayer.ui.fragment.phone;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.library.entity.RealMediaInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.library.provider.VideoProvider;
import com.altarel.rpplayer.sync.VideoSyncHandler;
import com.altarel.rpplayer.sync.core.SyncJob;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.transfer.BatchUpload;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.ui.activity.MainActivity;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.ui.adapter.VideosAdapter;
import com.altarel.rpplayer.ui.fragment.base.BaseOptionFragment;
import com.altarel.rpplayer.ui.menu.ItemMoreOptionsMenu;
import com.altarel.rpplayer.ui.menu.OptionMenuAction;
import com.altarel.rpplayer.ui.common.FolderParser;
import com.altarel.rpplayer.ui.common.PhoneFolderParser;
import com.altarel.rpplayer.ui.common.RPActionType;
import com.altarel.rpplayer.ui.common.RPSortType;
import com.altarel.rpplayer.ui.common.RPSourceType;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.ShareController;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.SpacesItemDecoration;
import com.altarel.rpplayer.view.fastscroll.FastScrollerView;
import com.altarel.rpplayer.view.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as the sync listener of VideoSyncHandler and the click listener of VideosAdapter, so
 * finished background syncs and user taps both arrive here.
 */
public class PhoneVideoListFragment extends BaseOptionFragment implements SyncJob.OnUpdateListener, VideosAdapter.OnItemClickListener {
    private static final String TAG = "PhoneVideoListFragment";

    private XRecyclerView mRecyclerView;
    private VideosAdapter mAdapter;
    private View mEmptyView;
    private TextView mEmptyText;
    /**
     * Time of the previous pull-to-refresh; it is compared against the next pull to detect two
     * pulls within 2000 ms.
     */
    private long mLastRefreshTimeMillis = 0;
    /**
     * Ordering clause passed to every VideoProvider query. Option2Selected replaces it; the
     * default puts the newest creation date first.
     */
    private String mVideoOrder = "_CREATE_DATE DESC";
    private String mSearchText;
    /**
     * The active sort. mVideoSortType and mFolderSortType keep the last sort used in list mode and
     * in folder mode, so switching modes restores each one.
     */
    private RPSortType mSortType = RPSortType.DATE;
    private RPSortType mVideoSortType = RPSortType.DATE;
    private RPSortType mFolderSortType = RPSortType.NUMBER_OF_VIDEOS;
    /**
     * Built from the cursor in switchToFolderMode and null until then; search and onFolderClick
     * skip their folder branches while it is null.
     */
    private PhoneFolderParser mFolderParser = null;
    private boolean mShowFolder = false;
    /**
     * A non-empty value means one folder's contents are shown. isFolderView is true only when
     * mShowFolder is set and this is empty.
     */
    private String mCurrentFolder = null;
    /**
     * True only while the folder-details exit callback runs switchToFolderMode. It makes that
     * method reuse the parser's cursor instead of building a new parser.
     */
    private boolean mInFolderExit = false;
    private boolean mShowFavorite = false;

    private FastScrollerView mFastScrollerView;

    /**
     * Result of the latest query, shared by the adapter, the player launch, the more-options menu
     * and findPositionByPath.
     */
    private Cursor cursor;
    private VideoSyncHandler mVideoSyncHandler;

    @Override
    public String getIdentifier() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        mRecyclerView = rootView.findViewById(R.id.recycler_view);
        mEmptyView = rootView.findViewById(R.id.empty_layout);
        mEmptyText = rootView.findViewById(R.id.empty_text);
        mFastScrollerView = new FastScrollerView(getContext(), mRecyclerView,
                rootView);
        mVideoSyncHandler = VideoSyncHandler.getInstance(getContext());
        mVideoSyncHandler.init();
        // Registers this fragment so that sync completion reaches notifyData and sync failure
        // reaches error.
        mVideoSyncHandler.setOnSyncDateUpdateListener(this);
        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // If two pulls fall within 2000 ms, a full resync is forced; otherwise only the
                // local data is re-queried through notifyData(null, null). Example: pulls at 10000
                // and 11500 ms differ by 1500 ms, so the second pull resyncs. In the resync case
                // the spinner stops only when the sync later calls notifyData or error.
                long curTimeMillis = System.currentTimeMillis();
                if (curTimeMillis - mLastRefreshTimeMillis < 2000) {
                    //频繁刷新，重新同步数据
                    mVideoSyncHandler.refresh();
                } else {
                    notifyData(null, null);
                }
                // Updated in both branches, so a third pull is measured against the second pull,
                // not the first.
                mLastRefreshTimeMillis = curTimeMillis;
            }

            @Override
            public void onLoadMore() {

            }
        });
        return rootView;

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Three columns, with SpacesItemDecoration(5) spacing the cells; load-more is disabled
        // because the grid shows the whole cursor at once.
        GridLayoutManager gm = new GridLayoutManager(getContext(), 3);
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(5));
        mRecyclerView.setLayoutManager(gm);
        mRecyclerView.setPullRefreshEnabled(true);
        mRecyclerView.setLoadingMoreEnabled(false);
        // At first creation mSearchText is still null, so this loads the unfiltered list unless
        // other state fields have already been set.
        updateLocalVideo();
        // Each upload event passes the file path as its token; updateItem looks the token up in
        // the _PATH column and redraws that row. onDetach replaces this listener with null.
        TransferCentre.getInstance(getContext()).registerOnUploadListener(
                new TransferCentre.OnUploadTaskListener() {
                    @Override
                    public void onAdd(String token, String path) {
                        PhoneVideoListFragment.this.updateItem(token);
                    }

                    @Override
                    public void onStart(String token, String path) {
                        PhoneVideoListFragment.this.updateItem(token);
                    }

                    @Override
                    public void onRemove(String token, String path) {
                        PhoneVideoListFragment.this.updateItem(token);
                    }
                });
    }

    /**
     * Reruns search with the stored keyword, so the current folder, favorite filter and sort order
     * survive a reload.
     */
    public void updateLocalVideo() {
        search(mSearchText);
    }


    @Override
    public void notifyData(String jobId, Object data) {
        // Posted to the main queue because it stops the refresh spinner and rebinds views.
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.refreshComplete();
                updateLocalVideo();
            }
        });
    }

    @Override
    public void error(String jobId, String error) {
        // A failed sync only ends the refresh spinner; the list keeps its current contents.
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.refreshComplete();
            }
        });
    }

    @Override
    public void start(String syncId) {

    }

    @Override
    public void jobDone(String syncId) {

    }

    @Override
    public void onItemClick(RecyclerView view, int position, int id, String filePath) {
        // Hands the player the shared cursor together with the tapped position and id.
        NativePlayerActivity.startLocalVideoPlayer(this, filePath, position, id, 4097, cursor);
    }

    @Override
    public void onItemMoreClick(RecyclerView view, int position) {
        ItemMoreOptionsMenu menu = new ItemMoreOptionsMenu(this, RPSourceType.LOCAL);
        // Only PHONE_DELETE reloads the list; other menu actions leave it unchanged.
        menu.setOnProcessListener((final int finalPosition, RPActionType actionType) -> {
            if (actionType == RPActionType.PHONE_DELETE) {
                DispatchQueue.Main.async(() -> updateLocalVideo());
            }
        });
        menu.setData(position, cursor);
        menu.show();
    }

    @Override
    public void onItemLongClick(RecyclerView view, int position) {
        // Multi-selection starts only once: a long-click is ignored without an adapter or while
        // already selecting.
        if (mAdapter == null || mAdapter.isMultiSelection())
            return;
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) return;
        mAdapter.enableMultiSelection(position);
        mAdapter.notifyDataSetChanged();
        // Pull-to-refresh stays off during selection and is restored in onExit.
        mRecyclerView.setPullRefreshEnabled(false);
        mainActivity.enterMultiSelectionMode(new MainActivity.ExitSelectionListener() {
            @Override
            public void onExit() {
                mAdapter.disableMultiSelection();
                mAdapter.notifyDataSetChanged();
                mRecyclerView.setPullRefreshEnabled(true);
            }

            @Override
            public void action(int action) {
                switch (action) {
                    case 1:
                        // After a delete commits, the list is reloaded, the activity leaves
                        // selection mode and onExit resets the adapter. On fail or error the
                        // callbacks do nothing, so selection mode stays active.
                        OptionMenuAction.deleteContents(getSelectedVideos(), null, mainActivity,
                                new OptionMenuAction.TaskStatusListener() {
                                    @Override
                                    public void commit(final long id) {
                                        DispatchQueue.Main.async(() -> {
                                            updateLocalVideo();
                                            mainActivity.leaveMultiSelectionMode();
                                            onExit();
                                        });
                                    }

                                    @Override
                                    public void fail() {
                                    }

                                    @Override
                                    public void error() {
                                    }
                                }
                        );
                        break;
                    case 3:
                        // Shares only the first entry of the selection list, whose order follows
                        // the adapter map's iteration.
                        RealVideoInfo rmi = getSelectedVideos().get(0);
                        Set<RealMediaInfo> shared = new HashSet<>();
                        shared.add(rmi);
                        ShareController.share(shared, mainActivity);
                        EventTracker.getInstance().reportShare(RPSourceType.LOCAL);
                        break;
                    case 4:
                        // Case 4 runs BatchUpload over every selected video; case 5 passes the
                        // same list to OptionMenuAction.batchUpload2pc.
                        new BatchUpload(mainActivity).run(getSelectedVideos());
                        break;
                    case 5:
                        OptionMenuAction.batchUpload2pc(getSelectedVideos(), mainActivity, null);
                        break;
                }
            }
        });
    }

    /**
     * Copies the values of the adapter's selection map into a new list, in the map's iteration
     * order.
     */
    private List<RealVideoInfo> getSelectedVideos() {
        Map<Long, RealVideoInfo> selectd = mAdapter.getSelectedVideos();
        List<RealVideoInfo> videos = new ArrayList<>();
        for (RealVideoInfo item : selectd
                .values()) {
            videos.add(item);
        }
        return videos;
    }

    @Override
    public void onSelectedCountUpdate(RecyclerView view, int selectedCount) {
        try {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.setSelectedText(selectedCount);
        } catch (NullPointerException e) {

        }
    }


    @Override
    public void onFolderClick(String path) {
        // Opening a folder needs both the adapter and a parser, so clicks before folder mode has
        // been entered are ignored.
        if (mAdapter == null || mFolderParser == null) {
            return;
        }
        //show the items of the folder, sorted by date
        mSortType = RPSortType.DATE;
        // Setting mCurrentFolder before search(null) sends search into its by-folder branch and
        // also clears the keyword.
        mCurrentFolder = path;
        search(null);
        PhoneFragment parent = (PhoneFragment) getParentFragment();
        parent.enterFolderDetails(PhoneFolderParser.getFolderName(path), new MainActivity.ExitSelectionListener() {
            @Override
            public void action(int action) {

            }

            @Override
            public void onExit() {
                mCurrentFolder = null;
                mInFolderExit = true;
                switchToFolderMode();
                mInFolderExit = false;
                parent.leaveFolderDetails();
            }
        });
        // Closes any open search in the parent, because the folder view starts without a keyword.
        parent.exitSearch();
    }

    @Override
    public void Option2Selected(RPSortType sortType) {
        if (isFolderView()) {
            switch (sortType) {
                case NAME:
                    mAdapter.setFolderList(mFolderParser.getSortedFoldersByName());
                    break;
                default:
                    mAdapter.setFolderList(mFolderParser.getSortedFoldersByCount());
                    sortType = RPSortType.NUMBER_OF_VIDEOS;
                    break;
            }
            mSortType = sortType;
            mFolderSortType = mSortType;
            mAdapter.notifyDataSetChanged();
            // Folder sorting reorders the parser's list in memory and needs no new query; list
            // sorting goes through updateLocalVideo to re-query with the new order.
            mFastScrollerView.setSortType(mSortType, true);
        } else {
            switch (sortType) {
                case NAME:
                    mVideoOrder = "LOWER(_NAME) ASC";
                    break;
                case LAST_PLAYED:
                    mVideoOrder = "LAST_PLAYED DESC";
                    break;
                default:
                    mVideoOrder = "_CREATE_DATE DESC";
                    sortType = RPSortType.DATE;
                    break;
            }
            mSortType = sortType;
            mVideoSortType = mSortType;
            updateLocalVideo();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
        TransferCentre.getInstance(getContext()).registerOnUploadListener(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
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

    /**
     * Scans linearly from the first row and compares each _PATH value to path, returning the row
     * index or -1. It leaves the shared cursor positioned where the scan stopped.
     */
    private int findPositionByPath(String path) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String p = cursor.getString(cursor.getColumnIndex("_PATH"));
            if (p.equals(path)) {
                return cursor.getPosition();
            }
            cursor.moveToNext();
        }
        return -1;
    }

    private void updateItem(String token) {
        final int i = findPositionByPath(token);
        Log.d(TAG, "phone task path:" + token + " item pos=" + i);
        if (mRecyclerView != null) {
            // The row refresh is posted to the UI thread because it changes the RecyclerView.
            getActivity().runOnUiThread(() -> mRecyclerView.notifyItemChanged(i));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads when resultCode contains every bit of either mask. Example: 0x1004 and 0x1005
        // pass the first test, while 0x1000 or 0x0004 alone passes neither.
        if ((resultCode & 0x1004) == 0x1004
                || (resultCode & 0x1040) == 0x1040) {
            updateLocalVideo();
        }
    }

    @Override
    public void search(String keyword) {
        mSearchText = keyword;
        boolean isFiltered = true;
        VideoProvider provider = VideoProvider.getInstance(getContext());
        // A keyword is present.
        if (StringUtil.isStringValid(mSearchText)) {
            String[] args = {mSearchText};
            if (mShowFolder && mFolderParser != null) {
                if (StringUtil.isStringValid(mCurrentFolder)) {
                    if (mShowFavorite) {
                        cursor = provider.queryFavoriteByFolder(mCurrentFolder, mVideoOrder, args);
                    } else {
                        cursor = provider.queryByFolder(mCurrentFolder, mVideoOrder, args);
                    }
                } else {
                    if (mSortType == RPSortType.NAME) {
                        mAdapter.setFolderList(mFolderParser.searchFolderByName(args));
                    } else {
                        mAdapter.setFolderList(mFolderParser.searchFolderByCount(args));
                    }
                    mAdapter.notifyDataSetChanged();
                    return;
                }
            } else {
                if (mShowFavorite) {
                    cursor = provider.queryFavorite(args, mVideoOrder);
                } else {
                    cursor = provider.queryByKeyword(args, mVideoOrder);
                }
            }
        } else {
            // isFiltered decides the empty state: only filtered results show "not found". An empty
            // unfiltered result falls through and shows an empty grid.
            isFiltered = false;
            if (StringUtil.isStringValid(mCurrentFolder)) {
                // An open folder counts as a filter, so an empty folder shows the not-found
                // message.
                isFiltered = true;
                if (mShowFavorite) {
                    cursor = provider.queryFavoriteByFolder(mCurrentFolder, mVideoOrder, null);
                } else {
                    cursor = provider.queryByFolder(mCurrentFolder, mVideoOrder, null);
                }
            } else if (mShowFolder && mFolderParser != null) {
                updateLocalFolders();
                return;
            } else {
                if (mShowFavorite) {
                    cursor = provider.queryFavorite(mVideoOrder);
                } else {
                    cursor = provider.queryAll(mVideoOrder);
                }
            }
        }
        // Without a context the fragment is detached, so the new cursor is kept but no views are
        // touched.
        if (getContext() == null) {
            return;
        }
        if (cursor == null || cursor.getCount() == 0) {
            if (isFiltered) {
                mEmptyText.setText(R.string.search_result_not_found);
                mEmptyView.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                return;
            }
        }
        mEmptyView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        // The adapter is created on the first result. Later calls only swap its cursor, and click
        // handling stays bound to this fragment.
        if (mAdapter == null) {
            mAdapter = new VideosAdapter(getContext(), cursor);
            mAdapter.setOnItemClickListener(this);
            mRecyclerView.setAdapter(mAdapter);
        }
        cursor.registerContentObserver(new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
            }
        });
        mAdapter.setCursor(cursor);
        mAdapter.notifyDataSetChanged();
        // The fast scroller is rebuilt from the new cursor so its index matches the current sort.
        mFastScrollerView.setupLocalList(cursor, mSortType);
    }

    @Override
    public boolean isFolderView() {
        // True only for the folder list itself, not for one folder's contents.
        return mShowFolder && !StringUtil.isStringValid(mCurrentFolder);
    }

    /**
     * Maps the active sort to its menu label resource; any unlisted type reads as date.
     */
    int getSortTypeString() {
        switch (mSortType) {
            case DATE:
                return R.string.menu_sort_date;
            case NAME:
                return R.string.menu_sort_name;
            case NUMBER_OF_VIDEOS:
                return R.string.menu_sort_number_of_videos;
            case LAST_PLAYED:
                return R.string.menu_sort_last_played;
            default:
                return R.string.menu_sort_date;
        }
    }

    @Override
    public void switchToVideoListMode() {
        if (cursor == null || cursor.getCount() == 0) {
            LogUtil.w(TAG, "switch videolist cursor empty");
            return;
        }
        mFolderSortType = mSortType;
        if (mAdapter != null) {
            mShowFolder = false;
            mCurrentFolder = null;
            mSortType = mVideoSortType;
            updateLocalVideo();
            PhoneFragment parent = (PhoneFragment) getParentFragment();
            parent.exitSearch();
            parent.setFavoriteVisibility(true);
        }
        // The fast scroller is updated even when no adapter exists yet.
        mFastScrollerView.setSortType(mSortType);
    }

    @Override
    public void switchToFolderMode() {
        if (cursor == null || cursor.getCount() == 0) {
            LogUtil.w(TAG, "switch folder cursor empty");
        }
        mVideoSortType = mSortType;
        mFastScrollerView.setSortType(mSortType, true);
        if (mAdapter != null) {
            // If favorites or a keyword narrowed the cursor, every video is re-queried so the
            // parser sees every folder, and the favorite view is switched off.
            if (mShowFavorite || StringUtil.isStringValid(mSearchText)) {
                cursor = VideoProvider.getInstance(getContext()).queryAll(mVideoOrder);
                mShowFavorite = false; //close favorite view
            }
            if (!mInFolderExit) { //not returning from folder detail view
                mFolderParser = new PhoneFolderParser(cursor, getContext());
            } else {
                cursor = mFolderParser.getCursor();
            }
            // Restores the folder sort before the folder list is built.
            mSortType = mFolderSortType;
            updateLocalFolders();
            // Set after updateLocalFolders, which does not read mShowFolder, so the order does not
            // affect the list built.
            mShowFolder = true;
            mCurrentFolder = null;
            PhoneFragment parent = (PhoneFragment) getParentFragment();
            LogUtil.w(TAG, "switch folder before exitSearch");
            parent.exitSearch();
            LogUtil.w(TAG, "switch folder after exitSearch");
            parent.exitFavorite();
            parent.setFavoriteVisibility(false);
        }
    }

    /**
     * Builds the folder list from the parser: favorite folders in the active sort when
     * mShowFavorite is set, otherwise sorted by name for NAME and by count for anything else. An
     * empty or null list shows the not-found message, but the list is still handed to the adapter.
     */
    private void updateLocalFolders() {
        List<FolderParser.FolderInfo> list = null;
        if (mShowFavorite) {
            list = mFolderParser.getSortedFavoriteFolders(mSortType);
        } else {
            if (mSortType == RPSortType.NAME) {
                list = mFolderParser.getSortedFoldersByName();
            } else {
                list = mFolderParser.getSortedFoldersByCount();
            }
        }
        if (list == null || list.isEmpty()) {
            mEmptyText.setText(R.string.search_result_not_found);
            mEmptyView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
        mAdapter.setFolderList(list);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateFavoriteView(boolean show) {
        mShowFavorite = show;
        search(mSearchText);
    }
}
