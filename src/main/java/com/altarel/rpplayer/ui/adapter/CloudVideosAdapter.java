/*
 * Fills a RecyclerView grid from an RPCursor. For each row the adapter moves the cursor to the
 * position and parses a CloudMediaInfo.MediaItem, keyed by its media id. Each bind sets thumbnail,
 * title and duration, the favourite state from FavoriteProvider, and the download state from
 * TransferManager and TransferCentre, and sends taps to one OnItemClickListener. In
 * multi-selection mode, check-box changes update a map of picked items by media id and report its
 * size. The ViewHolder polls a running download's progress once a second with a Timer, which
 * showDownload, startRefresh and onViewRecycled stop before anything else.
 */
package com.altarel.rpplayer.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.library.db.RPCursor;
import com.altarel.rpplayer.library.provider.CloudProvider;
import com.altarel.rpplayer.library.provider.FavoriteProvider;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.transfer.TransferManager;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Grid of the user's cloud videos over an RPCursor on the Cloud table, with the same rows as the
 * phone list (VideosAdapter): thumbnail, title, duration, favourite, "more" and download progress.
 */
public class CloudVideosAdapter extends RecyclerView.Adapter<CloudVideosAdapter.ViewHolder> {
    private static final String TAG = CloudVideosAdapter.class.getSimpleName();

    private Context mContext;
    private RPCursor mCursor;
    private OnItemClickListener onItemClickListener;
    private boolean mInMultiSelection = false;
    /**
     * Cleared only when selection mode is entered anew, so picks outlive disableMultiSelection
     * until the next enableMultiSelection. removeItem also drops deleted videos from it.
     */
    private Map<String, CloudMediaInfo.MediaItem> mSelectedVideosMap = new HashMap<>();

    public CloudVideosAdapter(Context context, RPCursor cursor) {
        mContext = context;
        mCursor = cursor;
    }

    public RPCursor getList() {
        return mCursor;
    }

    /**
     * No notify is sent here, so the grid keeps showing the old rows until a notify call follows.
     */
    public void setList(RPCursor cursor) {
        mCursor = cursor;
    }

    /**
     * Runs the cursor's query again and redraws the grid.
     */
    public void reQueryAndNotify() {
        if (mCursor != null) {
            mCursor.reQuery();
        }
        // The notify runs even with no cursor, so the grid redraws as empty because getItemCount
        // returns 0.
        notifyDataSetChanged();
    }

    /**
     * Drops the video at this position, which has been deleted from the cloud, from the local
     * Cloud table and from the selection, and re-queries the cursor.
     */
    public void removeItem(int position) {
        // If there is no cursor, or moveToPosition reports that the position can't be reached,
        // nothing is deleted.
        if (mCursor == null || !mCursor.moveToPosition(position)) {
            return;
        }
        String mediaId = CloudMediaInfo.parseCursor(mCursor).getMediaId();
        CloudProvider.getInstance(mContext).deleteByMediaID(mediaId);
        mSelectedVideosMap.remove(mediaId);
        // The re-query makes the count and positions match the table again. No notify is sent
        // here, so the caller must tell the grid of the removal.
        mCursor.reQuery();
        LogUtil.d(TAG, "removed cloud item " + mediaId + " at " + position);
    }

    public void disableMultiSelection() {
        mInMultiSelection = false;
    }

    public void enableMultiSelection(int position) {
        // Entering selection mode clears earlier picks. A further call while already selecting
        // only adds the video at this position.
        if (!mInMultiSelection) {
            mSelectedVideosMap.clear();
        }
        mInMultiSelection = true;
        // The long-pressed row becomes a pick straight away, parsed from the cursor at its
        // position.
        mCursor.moveToPosition(position);
        CloudMediaInfo.MediaItem item = CloudMediaInfo.parseCursor(mCursor);
        mSelectedVideosMap.put(item.getMediaId(), item);
    }

    public boolean isMultiSelection() {
        return mInMultiSelection;
    }

    /**
     * The selected videos keyed by media id; the live map is returned.
     */
    public Map<String, CloudMediaInfo.MediaItem> getSelectedVideos() {
        return mSelectedVideosMap;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_videos, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The cursor is shared by every row, so the item is parsed once here. The listeners below
        // capture that parsed item and never read the cursor, which may have moved to another row
        // by the time they run.
        mCursor.moveToPosition(position);
        final CloudMediaInfo.MediaItem item = CloudMediaInfo.parseCursor(mCursor);
        final String mediaId = item.getMediaId();

        holder.bindVideo(mContext, item.getThumbnail(), item.getTitle(), item.getDuration());
        // One click listener serves the thumbnail, the play icon and the cover, so each of them
        // reports the item and the position bound here.
        View.OnClickListener listener = v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(v, position, item);
            }
        };
        View.OnLongClickListener longClickListener = v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemLongClick(v, position);
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        };
        holder.setItemListeners(listener, longClickListener, v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemMoreClick(position, item);
            }
        });

        // A running task from TransferManager wins over a queued entry in TransferCentre:
        // showDownload shows the queued label only when the task is null.
        holder.showDownload(TransferManager.getInstance().getCloudDownloadTask(mediaId),
                TransferCentre.getInstance(mContext).hasCloudDownloadInQueue(mediaId));

        // Check changes are ignored once selection mode is off, because a holder bound earlier
        // still has this listener until it is bound again. While selecting, unchecking one of 3
        // picks reports a count of 2.
        holder.bindSelection(mInMultiSelection, mSelectedVideosMap.containsKey(mediaId), listener, checked -> {
            if (!mInMultiSelection) {
                return;
            }
            if (checked) {
                mSelectedVideosMap.put(mediaId, item);
            } else {
                mSelectedVideosMap.remove(mediaId);
            }
            if (onItemClickListener != null) {
                onItemClickListener.onSelectedCountUpdate(mSelectedVideosMap.size());
            }
        });

        final FavoriteProvider provider = FavoriteProvider.getInstance(mContext);
        // The toggle is followed by a rebind of the row at its current layout position, which
        // reads checkCloudFavorite again to pick the icon.
        holder.bindFavorite(provider.checkCloudFavorite(mediaId), v -> {
            provider.toggleFavoriteForCloud(mediaId);
            notifyItemChanged(holder.getLayoutPosition());
        });
    }

    @Override
    public int getItemCount() {
        // With no cursor the grid has 0 rows.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Stops a recycled holder from polling the download task of the row it last showed.
        holder.stopRefresh();
    }

    /**
     * Callbacks from the rows. Each one reports the position and the item captured when the row
     * was bound.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position, CloudMediaInfo.MediaItem item);

        void onItemMoreClick(int position, CloudMediaInfo.MediaItem item);

        void onItemLongClick(View view, int position);

        void onSelectedCountUpdate(int count);
    }

    /**
     * Views of an item_list_videos row, shared by the cloud and PC grids: the phone list's row
     * with the cloud and PC bindings.
     */
    public static class ViewHolder extends VideosAdapter.ViewHolder {
        /**
         * Task whose progress the timer polls. Only showDownload sets it, and it clears it first
         * on every call, so a rebound row never keeps another video's task.
         */
        private DownloadTask mRefreshTask;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void startRefresh() {
            // Any earlier timer is stopped first, so at most one Timer per holder polls.
            stopRefresh();
            final DownloadTask task = mRefreshTask;
            if (task == null || !itemView.isAttachedToWindow()) {
                return;
            }
            // refreshTimer and progressView come from the VideosAdapter.ViewHolder base. The first
            // tick comes 1000 ms after scheduling and the rest come every 1000 ms after that.
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Progress is read on the Timer's background thread, and the view update is
                    // posted to progressView so it runs on the UI thread.
                    final float progress = task.getDownloadProgress();
                    progressView.post(() -> updateProgress(progress));
                }
            }, 1000, 1000);
        }

        /**
         * Shows the row as a video: thumbnail (ic_movie_dark when it has none or fails), title
         * and duration.
         */
        void bindVideo(Context context, String thumbnail, String title, long duration) {
            // Undoes what a folder row sets up in PCVideosAdapter.bindFolder: the opacity layer,
            // the folder layout and the folder icon on the play button.
            opacityLayer.setVisibility(View.GONE);
            folderLayout.setVisibility(View.GONE);
            playbackImageView.setVisibility(View.GONE);
            playbackImageView.setImageResource(R.drawable.ic_item_play);
            // A thumbnail that fails isStringValid loads ic_movie_dark directly. A valid one falls
            // back to ic_movie_dark only if loading it fails.
            if (StringUtil.isStringValid(thumbnail)) {
                Glide.with(context).load(thumbnail).transition(DrawableTransitionOptions.withCrossFade())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).error(R.drawable.ic_movie_dark).into(imageView);
            } else {
                Glide.with(context).load(R.drawable.ic_movie_dark).into(imageView);
            }
            titleView.setText(title);
            durationView.setText(StringUtil.formatTimeSignature(duration));
        }

        /**
         * A recycled holder may come from a folder row, so every listener is set again.
         */
        void setItemListeners(View.OnClickListener click, View.OnLongClickListener longClick,
                              View.OnClickListener moreClick) {
            imageView.setOnClickListener(click);
            playbackImageView.setOnClickListener(click);
            imageView.setOnLongClickListener(longClick);
            playbackImageView.setOnLongClickListener(longClick);
            titleLayout.setOnLongClickListener(longClick);
            // bindFolder gives these two views a click that opens a folder, so a video row clears
            // it.
            folderTitle.setOnClickListener(null);
            folderCount.setOnClickListener(null);
            ((LinearLayout) moreImageView.getParent()).setOnClickListener(moreClick);
        }

        /**
         * In selection mode the check box covers the row and a tap toggles it; otherwise a tap on
         * the cover plays, like the thumbnail.
         */
        void bindSelection(boolean inMultiSelection, boolean selected, View.OnClickListener click,
                           OnCheckListener onCheck) {
            // The recycled holder's listener is removed first so setChecked does not report the
            // previous row.
            selectCheckBox.setOnCheckedChangeListener(null);
            if (inMultiSelection) {
                selectCheckBox.setChecked(selected);
                // The listener is attached only after setChecked, so restoring the saved state
                // does not report a change.
                selectCheckBox.setOnCheckedChangeListener((button, checked) -> onCheck.onCheck(checked));
                selectLayout.setVisibility(View.VISIBLE);
                // A tap on the cover flips the check box, and that fires the listener above, which
                // updates the selection map.
                selectLayout.setOnClickListener(v -> selectCheckBox.setChecked(!selectCheckBox.isChecked()));
            } else {
                selectLayout.setVisibility(View.GONE);
                selectLayout.setOnClickListener(click);
            }
        }

        void bindFavorite(boolean favorite, View.OnClickListener toggle) {
            // The icon shows the state read at bind time, so a toggle needs a rebind for the icon
            // to change.
            favoriteView.setImageResource(favorite ? R.drawable.ic_favorite_checked : R.drawable.ic_favorite_unchecked);
            favoriteView.setVisibility(View.VISIBLE);
            favoriteView.setOnClickListener(toggle);
        }

        /**
         * Shows a running download's progress, refreshed every second, or the queued label when
         * the download only waits, or the title row when there is neither. The list redraws the
         * row when a download starts or ends.
         */
        void showDownload(final DownloadTask task, boolean queued) {
            // The old timer and task are dropped first, so a holder last used for a downloading
            // video stops showing that task.
            stopRefresh();
            mRefreshTask = null;
            if (task == null && !queued) {
                hideProgress();
                return;
            }
            Resources res = progressView.getResources();
            progressView.setShouldShowCancelIcon(false);
            if (task == null) {
                // A queued download shows zero progress and an empty percent text.
                progressView.setTransferProgress(0, false);
                progressView.setTransferStatusText(res.getString(R.string.down_queued));
                progressView.setTransferPercentText("");
            } else {
                progressView.setTransferStatusText(res.getString(R.string.downloading));
                // The current progress is drawn at once, because the timer's first tick only comes
                // after one second.
                updateProgress(task.getDownloadProgress());
                mRefreshTask = task;
                startRefresh();
            }
            showProgress();
        }

        interface OnCheckListener {
            void onCheck(boolean checked);
        }
    }
}
