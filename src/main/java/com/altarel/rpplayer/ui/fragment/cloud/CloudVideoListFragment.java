/*
 * Shows the signed-in user's cloud videos in a three-column grid, read as a cursor from
 * CloudProvider using the current search text, favorite filter and sort order. Each change to
 * these goes through search, which stores the text and calls updateCloudList to requery. That
 * covers a new search, a new sort, the favorite toggle and a finished sync. updateCloudList then
 * either binds the adapter or shows the empty view. Pull-to-refresh asks CloudMediaInfoSyncHandler
 * to sync, and its notifyData or error callback ends the spinner on the main thread. Download
 * events from TransferManager and TransferCentre redraw single items by media ID until onDetach
 * registers null in their place.
 */
package com.altarel.rpplayer.ui.fragment.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.library.db.RPCursor;
import com.altarel.rpplayer.library.provider.CloudProvider;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.CloudMediaInfoSyncHandler;
import com.altarel.rpplayer.sync.core.SyncJob;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.transfer.BatchDownload;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.transfer.TransferManager;
import com.altarel.rpplayer.ui.activity.MainActivity;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.ui.adapter.CloudVideosAdapter;
import com.altarel.rpplayer.ui.fragment.base.BaseOptionFragment;
import com.altarel.rpplayer.ui.menu.ItemMoreOptionsMenu;
import com.altarel.rpplayer.ui.menu.OptionMenuAction;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.ui.common.RPActionType;
import com.altarel.rpplayer.ui.common.RPSortType;
import com.altarel.rpplayer.ui.common.RPSourceType;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.SpacesItemDecoration;
import com.altarel.rpplayer.view.fastscroll.FastScrollerView;
import com.altarel.rpplayer.view.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CloudVideoListFragment extends BaseOptionFragment implements SyncJob.OnUpdateListener, TransferManager.TaskStatusListener{

  private static final String TAG = "CloudFragment";

  private CloudVideosAdapter mCloudAdapter;

  private View mEmptyView;

  private TextView mEmptyText;

  private XRecyclerView mRecyclerView;

  private FastScrollerView mFastScrollerManager;

  private CloudMediaInfoSyncHandler mCloudManager;

  /**
   * Sort type handed to the fast scroller. Option2Selected keeps it in step with mVideoOrder.
   */
  private RPSortType mSortType = RPSortType.DATE;

  /**
   * ORDER BY text passed to CloudProvider.query. The default, newest added first, matches the DATE
   * sort type above.
   */
  private String mVideoOrder = "ADD_DATE Desc";

  /**
   * Last search text. Every requery reuses it, so the filter survives sort, favorite and sync
   * changes.
   */
  private String mSearchText;

  /**
   * True only inside a search call with valid text. It selects the "not found" message over the
   * general empty message.
   */
  private boolean fromSearch = false;

  /**
   * Favorite-only filter passed to the query and set by updateFavoriteView.
   */
  private boolean mShowFavorite = false;

  @Override
  public String getIdentifier() {
    return TAG;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);

    mEmptyView = view.findViewById(R.id.empty_layout);

    mEmptyText = view.findViewById(R.id.empty_text);

    mEmptyText.setText(R.string.empty_view_cloud);

    mRecyclerView = view.findViewById(R.id.recycler_view);

    mCloudManager = CloudMediaInfoSyncHandler.getInstance(getContext());
    // Makes this fragment the sync listener, so refresh results arrive in notifyData or error.
    mCloudManager.setOnSyncDateUpdateListener(this);

    mFastScrollerManager = new FastScrollerView(getContext(), mRecyclerView, view);

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
    mRecyclerView.addItemDecoration(new SpacesItemDecoration(5));
    mRecyclerView.setLayoutManager(layoutManager);
    // Only pull-to-refresh is enabled. There is no paging, because the whole result comes from one
    // cursor.
    mRecyclerView.setPullRefreshEnabled(true);
    mRecyclerView.setLoadingMoreEnabled(false);
    mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
      @Override
      public void onRefresh() {
        mCloudManager.refresh();
      }

      @Override
      public void onLoadMore() {

      }
    });

    // The adapter starts with no cursor. The updateCloudList call at the end of onViewCreated
    // supplies the first one.
    mCloudAdapter = new CloudVideosAdapter(getContext(), null);
    mCloudAdapter.setOnItemClickListener(new CloudVideosAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(View view, int position, CloudMediaInfo.MediaItem mediaItem) {
        // The request code comes back to onActivityResult, which reads flag bits from the result
        // code.
        NativePlayerActivity.startCloudVideoPlayer(CloudVideoListFragment.this, mediaItem, 4097);
      }

      @Override
      public void onItemMoreClick(int position, final CloudMediaInfo.MediaItem media) {
        if(!NativePlayerActivity.checkConnection(getActivity()))
          return;

        ItemMoreOptionsMenu menu = new ItemMoreOptionsMenu(CloudVideoListFragment.this, RPSourceType.CLOUD);
        menu.setOnProcessListener(new ItemMoreOptionsMenu.OnProcessListener() {
          @Override
          public void actionFinished(final int position, final RPActionType type) {
            // Adapter changes are posted to the main thread.
            DispatchQueue.Main.async(new Runnable() {
              @Override
              public void run() {
                if (type == RPActionType.CLOUD_DELETE) {
                  mCloudAdapter.removeItem(position);
                  // After a delete, the row is removed and the cursor requeried so adapter
                  // positions match the data again.
                  mCloudAdapter.getList().reQuery();
                  mCloudAdapter.notifyDataSetChanged();
                } else if (type == RPActionType.CLOUD_DOWNLOAD) {
                  mCloudAdapter.notifyDataSetChanged();
                }
              }
            });
          }}
        );
        menu.setData(position, media);
        menu.show();
      }

      @Override
      public void onItemLongClick(View view, int position) {
        // A long press starts multi-selection only if it is not already active. MainActivity then
        // drives the selection and calls back onExit or action.
        if(mCloudAdapter != null && !mCloudAdapter.isMultiSelection()){
          mCloudAdapter.enableMultiSelection(position);
          mCloudAdapter.notifyDataSetChanged();

          MainActivity mainActivity = (MainActivity) getActivity();
          mainActivity.enterMultiSelectionMode( new MainActivity.ExitSelectionListener() {
            @Override
            public void onExit() {
              mCloudAdapter.disableMultiSelection();
              mCloudAdapter.notifyDataSetChanged();
            }

            @Override
            public void action(int actionType) {
              // 1 = delete, 2 = download, 3 = share
              switch(actionType){
                case 1: {
                  // Only commit leaves selection mode, posted to the main thread. Fail and error
                  // leave the selection in place.
                  OptionMenuAction.deleteContents(null, getSelectedVideos(), mainActivity, new OptionMenuAction.TaskStatusListener() {
                    @Override
                    public void fail() {

                    }

                    @Override
                    public void error() {

                    }

                    @Override
                    public void commit(long cancelId) {
                      DispatchQueue.Main.async(() -> {
                        mainActivity.leaveMultiSelectionMode();
                        onExit();
                      });
                    }
                  });
                }break;
                case 2: {
                  BatchDownload batchDownload = new BatchDownload(mainActivity);
                  batchDownload.start(getSelectedVideos());
                }break;
                case 3: {
                  // Sharing acts on the first selected item only, in the order of the adapter
                  // map's values.
                  CloudMediaInfo.MediaItem mediaItem = getSelectedVideos().get(0);
                  OptionMenuAction.downloadShare(mediaItem, null, null, mainActivity,null);

                  EventTracker.getInstance().reportShare(RPSourceType.CLOUD);
                }break;
              }

            }
          });
        }
      }

      @Override
      public void onSelectedCountUpdate(int count) {
        ((MainActivity)getActivity()).setSelectedText(count);
      }
    });

    mRecyclerView.setAdapter(mCloudAdapter);
    // Both download listeners end in updateItem, which redraws the row whose media ID matches the
    // task.
    TransferManager.getInstance().registerCloudDownloadStatusListener(this);
    TransferCentre.getInstance(getContext()).registerCloudDownloadListener(new TransferCentre.OnDownloadTaskListener() {
      @Override
      public void onAdd(String taskId, String result) {
        updateItem(taskId);
      }

      @Override
      public void onRemove(String mediaID, String result) {
        updateItem(mediaID);
      }
    });

    // First load, with no search text.
    updateCloudList(null);
  }

  @Override
  public void start(String id) {
    LogUtil.i(TAG, "start");
  }

  @Override
  public void notifyData(String id,  Object result) {
    // After a sync, requeries with the current search so new rows appear, then stops the refresh
    // indicator.
    DispatchQueue.Main.async(new Runnable() {
      @Override
      public void run() {
        search(mSearchText);
        mRecyclerView.refreshComplete();
      }
    });
  }

  @Override
  public void error(String id, String msg) {
    LogUtil.i(TAG, "error: " + id + " == msg: " + msg);
    DispatchQueue.Main.async(new Runnable() {
      @Override
      public void run() {
        mRecyclerView.refreshComplete();
      }
    });
  }

  private void updateCloudList(String search) {
    // Returns early when there is no view, so calls made before the view exists or after it is
    // gone do nothing.
    if (getView() == null) return;

    String userId = UserManager.getInstance(getContext()).getUser().getId();

    // The query combines user ID, search text, favorite filter and order clause.
    RPCursor cloudMedias = CloudProvider.getInstance(getContext()).query(userId, search, mShowFavorite,mVideoOrder);

    // A null or empty cursor hides the grid and shows the empty view, with the message chosen by
    // fromSearch.
    if (cloudMedias == null || cloudMedias.getCount() == 0) {
      mEmptyView.setVisibility(View.VISIBLE);
      if(fromSearch) {
        mEmptyText.setText(R.string.search_result_not_found);
      } else {
        mEmptyText.setText(R.string.empty_view_cloud);
      }
      mRecyclerView.setVisibility(View.GONE);
    } else {
      mEmptyView.setVisibility(View.GONE);
      mRecyclerView.setVisibility(View.VISIBLE);

      // The same cursor and sort type go to the adapter and the fast scroller, so both see the
      // same rows in the same order.
      mCloudAdapter.setList(cloudMedias);
      mCloudAdapter.notifyDataSetChanged();
      mFastScrollerManager.setupCloudList(cloudMedias, mSortType);
    }
  }

  @Override
  public void Option2Selected(RPSortType sortType) {

    // For any sort type not listed below, mSortType still changes but mVideoOrder keeps its
    // previous clause.
    mSortType = sortType;

    switch (mSortType) {
      case DATE: {
        mVideoOrder = "ADD_DATE Desc";
        break;
      }
      case NAME: {
        // For example, NAME sorts titles alphabetically ignoring case, because LOWER is applied
        // before ASC.
        mVideoOrder = "LOWER(TITLE) ASC";
        break;
      }
      case LAST_PLAYED: {
        mVideoOrder = "ACCESS_DATE Desc";
        break;
      }
      default:
        break;
    }

    search(mSearchText);
  }

  @Override
  public void onPause() {
    super.onPause();
    LogUtil.d(TAG, "onPause");
  }

  @Override
  public void onResume() {
    super.onResume();
    LogUtil.d(TAG, "onResume");
  }

  @Override
  public void onDetach() {
    super.onDetach();

    LogUtil.d(TAG, "onDetach");
    // Registers null in place of this fragment's listeners, so transfer events stop calling into
    // it after detach.
    TransferManager.getInstance().registerCloudDownloadStatusListener(null);
    TransferCentre.getInstance(getContext()).registerCloudDownloadListener(null);
  }

  /**
   * Scans the adapter's cursor row by row, parsing each row, and returns the index of the first
   * row with a matching media ID. Returns -1 when there is no adapter, no cursor or no match. The
   * scan also moves the cursor's position.
   */
  private int findPosition(String mediaId) {
    if(mCloudAdapter != null) {
      RPCursor list = mCloudAdapter.getList();
      if(list == null) {
        return -1;
      }

      int position = 0;

      for (int i = 0; i < list.getCount(); i++) {
        list.moveToPosition(i);
        CloudMediaInfo.MediaItem mediaitem = CloudMediaInfo.parseCursor(list);
        if (mediaitem.getMediaId().equals(mediaId)) {
          return position;
        }
        position++;
      }
    }
    return -1;
  }

  private void updateItem(String mediaID) {
    int mediaIndex = findPosition(mediaID);
    LogUtil.d(TAG, "cloud download task path:" + mediaID + " item pos="+mediaIndex);
    // Only rows that are found get redrawn; the redraw runs on the UI thread.
    if(mRecyclerView != null && -1 != mediaIndex) {
      getActivity().runOnUiThread(() -> mRecyclerView.notifyItemChanged(mediaIndex));
    }
  }

  @Override
  public void addTask(Object mediaID) {
    updateItem((String)mediaID);
  }

  @Override
  public void removeTask(Object mediaID) {
    updateItem((String)mediaID);
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    LogUtil.d(TAG, "cloudvideolist onActivityResult " + resultCode);

    // the result code carries player flag bits
    if((resultCode & 0x1004) == 0x1004) {
      updateAdapterAfterDelete();
    }

    if((resultCode & 0x1040) == 0x1040) {
      mCloudAdapter.reQueryAndNotify();
    }
  }

  public void updateAdapterAfterDelete() {
    MediaPlayerService.SourceContent content =  MediaPlayerService.SourceContent.getInstance();
    // The deleted item is taken from the player service's current cloud item, not from the intent
    // data.
    CloudMediaInfo.MediaItem mediaItem = content.getCloudItem();
    int mediaPosition = findPosition(mediaItem.getMediaId());
    LogUtil.d(TAG, "delete cloud video position=" + mediaPosition + " media=" + mediaItem.getFileName());
    // Nothing is removed when that item is not in the current list.
    if(mCloudAdapter != null && -1 != mediaPosition) {
      getActivity().runOnUiThread(() -> {
        mCloudAdapter.removeItem(mediaPosition);
        mCloudAdapter.notifyDataSetChanged();
      });
    }
  }

  @Override
  public void search(String search) {

    // While signed out, the call is ignored and the stored search text is left unchanged.
    if (!UserManager.getInstance().isLogin()) {
      return;
    }

    mSearchText = search;
    fromSearch = true;
    // Invalid text clears fromSearch, so an empty result shows the general cloud message. The flag
    // is reset after the update, so it holds only for this call.
    if (!StringUtil.isStringValid(search)) {
      fromSearch= false;
    }
    updateCloudList(mSearchText);
    fromSearch = false;
  }

  private List<CloudMediaInfo.MediaItem> getSelectedVideos() {
    // Copies the adapter's selected items, keyed by string, into a list sized to the selection.
    Map<String ,CloudMediaInfo.MediaItem> map = mCloudAdapter.getSelectedVideos();
    List<CloudMediaInfo.MediaItem> result = new ArrayList<>(map.size());

    for(CloudMediaInfo.MediaItem media: map.values()) {
      result.add(media);
    }

    return result;
  }

  @Override
  public void updateFavoriteView(boolean favorite) {
    // Stores the favorite filter, then requeries with the current search text and order.
    mShowFavorite = favorite;
    search(mSearchText);
  }

  @Override
  public void jobDone(String id) {

  }
}
