/*
 * Keeps a side index list in step with a RecyclerView of videos, so the user can see where they
 * are and jump to a section. Entries are built from one of three sources (a local cursor, a PC
 * media list or a cloud cursor), grouped by title or by date, and each keyed by its row index in
 * the RecyclerView. RecyclerView scroll states update the adapter's selected entry and show the
 * index through MyHandler messages. A hide is posted DELAY ms after the last scroll activity.
 * Tapping an entry smooth-scrolls the RecyclerView to that row.
 */
package com.altarel.rpplayer.view.fastscroll;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.library.db.RPCursor;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.ui.common.RPSortType;
import com.altarel.rpplayer.util.DispatchQueue;

import java.util.List;

public class FastScrollerView {

    private static final String TAG = "FastScrollerView";
    /**
     * Message codes for MyHandler; DELAY is the hide timeout in milliseconds.
     */
    private static final int SHOW_FAST_SCROLLER = 1;
    private static final int HIDDEN_FAST_SCROLLER = 2;
    private static final int DELAY = 3000;

    private RPSortType mSortType = RPSortType.DATE;
    /**
     * When true, the scroll listener ignores scroll events, rebuilds leave the index hidden and
     * MyHandler drops its messages.
     */
    private boolean isFolderView = false;
    private ListView mListView;
    private RecyclerView mRecyclerView;
    private FastScrollerAdapter mAdapter;
    private Context mContext;
    private MyHandler mMyHandler;

    //Used for video
    private Cursor mLocalCursor;
    /**
     * At most one rebuild source is normally set, but setSortType rebuilds from every non-null
     * one.
     */
    private List<DeviceMediaInfo.MediaInfo> mPCList;
    private RPCursor mCloudCursor;

    /**
     * The parent view must contain a ListView with id hyper_scroller; otherwise the cast or
     * setAdapter fails.
     */
    public FastScrollerView(Context context, RecyclerView recyclerView, View parent) {
        mContext = context;
        mRecyclerView = recyclerView;
        mListView = (ListView) parent.findViewById(R.id.hyper_scroller);
        mAdapter = new FastScrollerAdapter(mContext);
        mListView.setAdapter(mAdapter);
        // The handler uses the no-argument Handler constructor, so it binds to the Looper of the
        // thread that builds this object, which must be a Looper thread.
        mMyHandler = new MyHandler();

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The index only reacts for DATE and NAME sorting outside folder view; other sort
                // types get no show or hide from scrolling.
                if(!isFolderView && (mSortType == RPSortType.DATE || mSortType == RPSortType.NAME)) {
                    // This cast assumes the RecyclerView uses a LinearLayoutManager.
                    int firstVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    switch (newState) {
                        // When scrolling stops, the hide timer is restarted and the adapter's
                        // manual-click state is ended.
                        case RecyclerView.SCROLL_STATE_IDLE:
                            hiddenFastScroller();
                            mAdapter.endManualClickAction();
                            break;
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                            // Posts a show only when none is pending and the index is hidden, so
                            // repeated drag events don't replay the slide-in animation.
                            if(!mMyHandler.hasMessages(SHOW_FAST_SCROLLER) && mListView.getVisibility() == View.GONE){
                                mMyHandler.sendEmptyMessage(SHOW_FAST_SCROLLER);
                            }
                            // A pending hide is cancelled while the finger is down, so the index
                            // cannot vanish mid-drag.
                            if(mMyHandler.hasMessages(HIDDEN_FAST_SCROLLER)){
                                mMyHandler.removeMessages(HIDDEN_FAST_SCROLLER);
                            }
                            // Maps the top visible row to its index entry, then scrolls the side
                            // list so the highlighted entry stays on screen.
                            mAdapter.setRecyclerIndex(firstVisibleItemPosition);
                            mAdapter.notifyDataSetChanged();
                            mListView.smoothScrollToPosition(mAdapter.getSelectedIndex());
                            break;
                        // Fling settling keeps the highlight in step but neither shows the index
                        // nor cancels a pending hide.
                        case RecyclerView.SCROLL_STATE_SETTLING:
                            mAdapter.setRecyclerIndex(firstVisibleItemPosition);
                            mAdapter.notifyDataSetChanged();
                            mListView.smoothScrollToPosition(mAdapter.getSelectedIndex());
                            break;
                    }
                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                FastScrollerModel model = (FastScrollerModel)mAdapter.getItem(i);
                // The hide timer restarts even when the tapped entry is a year header.
                hiddenFastScroller();
                int toPosition = model.getPosition();
                // Year entries are headers only and are not jump targets.
                if(model.isYear())
                    return;

                // The tapped entry is recorded in the adapter until the RecyclerView next goes
                // idle, where endManualClickAction is called.
                mAdapter.startManualClickAction(i);
                mAdapter.notifyDataSetChanged();

                // SNAP_TO_START lands the target row at the top of the RecyclerView, not just
                // inside its visible area.
                LinearSmoothScroller linearSmoothScroller =
                        new LinearSmoothScroller(mContext) {
                            @Override
                            protected int getVerticalSnapPreference() {
                                return LinearSmoothScroller.SNAP_TO_START;
                            }
                        };
                linearSmoothScroller.setTargetPosition(toPosition);
                mRecyclerView.getLayoutManager().startSmoothScroll(linearSmoothScroller);
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Any movement of the index list, including the smoothScrollToPosition calls
                // above, pushes the hide back by DELAY.
                hiddenFastScroller();
            }
        });
    }

    /**
     * Restarts the hide timer by removing any pending hide and posting a new one. For example,
     * calls at 0 ms and 2000 ms hide the index at 5000 ms, not at 3000 ms.
     */
    private void hiddenFastScroller(){
        if(mMyHandler.hasMessages(HIDDEN_FAST_SCROLLER)){
            mMyHandler.removeMessages(HIDDEN_FAST_SCROLLER);
        }
        mMyHandler.sendEmptyMessageDelayed(HIDDEN_FAST_SCROLLER, DELAY);
    }

    public void setSortType(RPSortType sortType) {
        setSortType(sortType, false);
    }

    public void setSortType(RPSortType sortType, boolean isFolderView) {
        mSortType = sortType;
        this.isFolderView = isFolderView;
        // The selection and entries are reset before rebuilding, so stale groups from the previous
        // sort never remain.
        mAdapter.initialSelectedIndex();
        mAdapter.clearData();
        // Each rebuild clears the adapter first, so if several sources are set, the last one
        // rebuilt (cloud, then PC, then local) is what remains.
        if(mLocalCursor != null)
            notifyLocalList();
        if(mPCList != null)
            notifyPCList();
        if(mCloudCursor != null)
            notifyCloudList();
    }

    /**
     * The adapter refresh goes through DispatchQueue.Main instead of being called directly; the
     * entry rebuild itself runs on the caller's thread.
     */
    private void notifyDataChangedUIThread() {
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void notifyLocalList(){
        // Folder view and LAST_PLAYED order have no index, so the list is hidden and no entries
        // are built.
        if(isFolderView || mSortType == RPSortType.LAST_PLAYED) {
            mListView.setVisibility(View.GONE);
            return;
        }
        mAdapter.clearData();
        // Walks every row with moveToPosition, so the cursor is left on its last row. Passing i
        // keeps each entry aligned with the RecyclerView position.
        for(int i = 0; i < mLocalCursor.getCount(); ++i) {
            mLocalCursor.moveToPosition(i);
            RealVideoInfo videoInfo = RealVideoInfo.parseFromCursor(mLocalCursor);
            // Local dates are scaled by 1000L, which also makes the product a long, e.g.
            // 1,600,000,000 becomes 1,600,000,000,000. PC and cloud dates are passed unchanged.
            if(mSortType == RPSortType.NAME)
                mAdapter.putByTitle(videoInfo.getClipName(), i);
            else if(mSortType == RPSortType.DATE)
                mAdapter.putByDate(videoInfo.getAddedDate() * 1000L, i);
        }
        notifyDataChangedUIThread();
    }

    /**
     * The setup methods store the source and sort type but leave isFolderView as the last
     * setSortType call set it.
     */
    public void setupLocalList(Cursor dataSource, RPSortType sortType) {
        mSortType = sortType;
        mLocalCursor = dataSource;
        notifyLocalList();
    }

    private void notifyPCList() {
        if(isFolderView || mSortType == RPSortType.LAST_PLAYED) {
            mListView.setVisibility(View.GONE);
            return;
        }
        mAdapter.clearData();
        for(int i = 0; i < mPCList.size(); ++i) {
            DeviceMediaInfo.MediaInfo mediaInfo = mPCList.get(i);
            if(mSortType == RPSortType.NAME) {
                String title = mediaInfo.getTitle();
                mAdapter.putByTitle(title, i);
            } else if(mSortType == RPSortType.DATE)
                mAdapter.putByDate(mediaInfo.getAddDate(), i);
        }
        notifyDataChangedUIThread();
    }

    public void setupPCList(List<DeviceMediaInfo.MediaInfo> dataSource, RPSortType sortType) {
        mSortType = sortType;
        mPCList = dataSource;
        notifyPCList();
    }

    private void notifyCloudList() {
        if(isFolderView || mSortType == RPSortType.LAST_PLAYED) {
            mListView.setVisibility(View.GONE);
            return;
        }
        mAdapter.clearData();
        for(int i = 0; i < mCloudCursor.getCount(); ++i) {
            mCloudCursor.moveToPosition(i);
            // Columns are looked up by the names TITLE and ADD_DATE on every row.
            String title = mCloudCursor.getString(mCloudCursor.getColumnIndex("TITLE"));
            long addDate = mCloudCursor.getLong(mCloudCursor.getColumnIndex("ADD_DATE"));
            if(mSortType == RPSortType.NAME)
                mAdapter.putByTitle(title, i);
            else if(mSortType == RPSortType.DATE)
                mAdapter.putByDate(addDate, i);
        }
        notifyDataChangedUIThread();
    }

    public void setupCloudList(RPCursor dataSource, RPSortType sortType) {
        mSortType = sortType;
        mCloudCursor = dataSource;
        notifyCloudList();
    }

    /**
     * Show and hide only toggle visibility with a slide animation; both are ignored in folder
     * view, even if posted before the switch.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if(isFolderView)
                return;
            switch (msg.what) {
                case SHOW_FAST_SCROLLER:
                    mListView.setVisibility(View.VISIBLE);
                    // makeInAnimation with false slides in from the right, and makeOutAnimation
                    // with true slides out to the right.
                    mListView.setAnimation(AnimationUtils.makeInAnimation(mContext, false));
                    break;
                case HIDDEN_FAST_SCROLLER:
                    mListView.setVisibility(View.GONE);
                    mListView.setAnimation(AnimationUtils.makeOutAnimation(mContext, true));
                    break;
            }
        }
    }
}
