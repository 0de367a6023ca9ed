/*
 * Feeds a RecyclerView with cards from one of two sources: a folder list, which takes precedence
 * whenever it is set, or a video cursor read one row at a time by moving it to the bound position.
 * Video rows combine cursor data with upload state from the transfer centre, the favorite flag
 * from the favorite provider and the current multi-selection. Each ViewHolder owns a Timer that
 * polls its bound upload on a background thread and posts progress back to the UI thread. It keeps
 * polling while the row is attached and stops on detach or recycle. Clicks, long presses and
 * selection changes are all reported through one OnItemClickListener.
 */
package com.altarel.rpplayer.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.library.provider.FavoriteProvider;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.transfer.TransferManager;
import com.altarel.rpplayer.transfer.UploadTask;
import com.altarel.rpplayer.ui.common.FolderParser;
import com.altarel.rpplayer.util.FileUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.CardProgressView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.ViewHolder> {
    private static final String TAG = VideosAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * Set only while the adapter is attached, so listener callbacks get null as their RecyclerView
     * once it has been detached.
     */
    private RecyclerView mRecyclerView;
    private Cursor mCursor;
    private TransferManager mTransferManager;
    private OnItemClickListener onItemClickListener;
    private boolean mInMultiSelection = false;
    /**
     * Selected videos keyed by id, so checking the same video twice keeps one entry; the map
     * survives disableMultiSelection until the next enableMultiSelection clears it.
     */
    private Map<Long, RealVideoInfo> mSelectedVideosMap = new HashMap<>();

    /**
     * When non-null, item count comes from this list instead of the cursor, even if the list is
     * empty, which gives zero rows.
     */
    List<FolderParser.FolderInfo> mFolderList = null;


    public VideosAdapter(Context context, Cursor cursor) {
        mContext = context;
        mCursor = cursor;
        mTransferManager = TransferManager.getInstance();
    }

    public Cursor getCursor() {
        return mCursor;
    }

    public void setCursor(Cursor cursor) {
        // Dropping the folder list switches the adapter back to cursor rows; nothing here calls
        // notifyDataSetChanged, so the caller refreshes the view.
        mCursor = cursor;
        mFolderList = null;
    }

    public void setFolderList(List<FolderParser.FolderInfo> folderList) {
        mFolderList = folderList;
    }

    public void disableMultiSelection() {
        mInMultiSelection = false;
    }


    public void enableMultiSelection(int position) {
        // Only the call that enters selection mode clears old picks; later calls add the pressed
        // row to the existing set.
        if (!mInMultiSelection) {
            // clear previous selected videos
            mSelectedVideosMap.clear();
            LogUtil.d(TAG, "clear selected set");
        }

        mInMultiSelection = true;
        // The cursor is shared with binding, so it must be repositioned before each parse.
        mCursor.moveToPosition(position);
        RealVideoInfo videoInfo = RealVideoInfo.parseFromCursor(mCursor);
        mSelectedVideosMap.put(videoInfo.getId(), videoInfo);
    }

    public boolean isMultiSelection() {
        return mInMultiSelection;
    }

    public Map<Long, RealVideoInfo> getSelectedVideos() {
        // Returns the live map, so later checkbox changes show up in a map the caller already
        // holds.
        return mSelectedVideosMap;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_videos, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FavoriteProvider provider = FavoriteProvider.getInstance(mContext);

        // An empty folder list falls through to the cursor branch, but getItemCount already
        // reports zero for it, so this branch only runs for real folders.
        if (mFolderList != null && !mFolderList.isEmpty()) {
            holder.opacityLayer.setVisibility(View.VISIBLE);
            holder.folderLayout.setVisibility(View.VISIBLE);
            holder.titleLayout.setVisibility(View.GONE);
            // Holders are reused across both row kinds, so every video-only view is hidden
            // explicitly here.
            holder.selectLayout.setVisibility(View.GONE);
            ((LinearLayout) holder.moreImageView.getParent()).setVisibility(View.GONE);
            holder.progressView.hideTransferProgress(true, false);
            holder.playbackImageView.setVisibility(View.VISIBLE);
            holder.playbackImageView.setImageResource(R.drawable.ic_folder_white);

            final FolderParser.FolderInfo folderInfo = mFolderList.get(position);
            holder.folderTitle.setText(folderInfo.name);
            // A count above one picks the plural string, so 3 gives the plural text and both 1 and
            // 0 give the singular text.
            holder.folderCount.setText(mContext.getString(folderInfo.count > 1 ? R.string.items_count_text : R.string.item_count_text, folderInfo.count));
            if (StringUtil.isStringValid(folderInfo.thumbnail)) {
                Glide.with(mContext)
                        .load(Uri.fromFile(new File(folderInfo.thumbnail)))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .error(R.drawable.ic_movie_dark).into(holder.imageView);
            } else {
                Glide.with(mContext)
                        .load(R.drawable.ic_movie_dark)
                        .into(holder.imageView);
            }
            View.OnClickListener listener = v -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onFolderClick(folderInfo.path);
                }
            };
            holder.durationView.setText("");
            holder.playbackImageView.setOnClickListener(listener);
            holder.imageView.setOnClickListener(listener);
            // Clears long-press handlers a recycled video holder may still carry, so folders never
            // start multi-selection.
            holder.imageView.setOnLongClickListener(null);
            holder.playbackImageView.setOnLongClickListener(null);
            holder.titleLayout.setOnLongClickListener(null);
            holder.folderTitle.setOnClickListener(listener);
            holder.folderCount.setOnClickListener(listener);
            holder.favoriteView.setVisibility(View.GONE);
        } else {
            holder.opacityLayer.setVisibility(View.GONE);
            holder.folderLayout.setVisibility(View.GONE);
            mCursor.moveToPosition(position);
            final RealVideoInfo info = RealVideoInfo.parseFromCursor(mCursor);
            final long videoId = info.getId();
            final String videoUrl = info.getClipUrl();
            final String videoName = info.getClipName();
            final long duration = info.getDuration();
            final String thumbnail = RealVideoInfo.getThumbnailFromCursor(mCursor);
            Glide.with(mContext).load(Uri.fromFile(new File(thumbnail))).transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).error(R.drawable.ic_movie_dark).into(holder.imageView);
            holder.durationView.setText(StringUtil.formatTimeSignature(duration));
            holder.titleView.setText(videoName);
            // Listeners capture the position at bind time; a rebind replaces them after items
            // move.
            View.OnClickListener listener = v -> itemClick(position);
            holder.imageView.setOnClickListener(listener);
            holder.playbackImageView.setVisibility(View.GONE);
            holder.playbackImageView.setImageResource(R.drawable.ic_item_play);
            holder.playbackImageView.setOnClickListener(listener);
            // Returning true consumes the long press, so no click follows on release.
            View.OnLongClickListener longClickListener = v -> {
                itemLongClick(position);
                return true;
            };
            holder.imageView.setOnLongClickListener(longClickListener);
            holder.playbackImageView.setOnLongClickListener(longClickListener);
            holder.titleLayout.setOnLongClickListener(longClickListener);
            View.OnClickListener listener2 = v -> itemMoreClick(position);
            ((LinearLayout) holder.moreImageView.getParent()).setOnClickListener(listener2);

            TransferCentre transferCentre = TransferCentre.getInstance(mContext);
            // The upload is looked up by the clip URL; attachTask shows or hides progress and
            // restarts polling for this holder.
            UploadTask uploadTask = transferCentre.getUploadTask(null, videoUrl);
            holder.attachTask(uploadTask, mContext);
            // With no active task the row may still be waiting in the upload queue, which shows a
            // zero-progress card without a cancel icon.
            if (uploadTask == null) {
                boolean uploadInQueue = transferCentre.hasUploadInQueue(videoUrl);
                if (uploadInQueue) {
                    holder.showQueueProgress();
                } else {
                    holder.hideProgress();
                }
            }

            final CheckBox selectCheckBox = holder.selectCheckBox;
            // Removing the old listener first stops a recycled holder from reporting the previous
            // video's selection while the box is reset.
            selectCheckBox.setOnCheckedChangeListener(null);

            // --------------------------------------------------------------------
            // MULTI-SELECTION
            // --------------------------------------------------------------------
            if (mInMultiSelection) {
                // Resetting to false and then setting the real state means a selected row fires
                // the new listener with true; updateSelection puts the same id again, so the count
                // reported to the listener does not change.
                selectCheckBox.setChecked(false);
                boolean isChecked = isAddedToMultiSelectedList(videoId);
                selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        updateSelection(info, b);
                    }
                });
                selectCheckBox.setChecked(isChecked);
                holder.selectLayout.setVisibility(View.VISIBLE);
                // Tapping anywhere in the selection area toggles the box, which then reports
                // through the listener above.
                holder.selectLayout.setOnClickListener(v -> selectCheckBox.setChecked(!selectCheckBox.isChecked()));
            } else {
                holder.selectLayout.setVisibility(View.GONE);
                // The layout is hidden outside multi-selection, but it keeps the normal open-video
                // action.
                holder.selectLayout.setOnClickListener(listener);
            }

            if (provider.checkLocalFavorite(String.valueOf(videoId))) {
                holder.favoriteView.setImageResource(R.drawable.ic_favorite_checked);
            } else {
                holder.favoriteView.setImageResource(R.drawable.ic_favorite_unchecked);
            }
            holder.favoriteView.setVisibility(View.VISIBLE);
            holder.favoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    provider.toggleFavoriteForLocal(String.valueOf(videoId));
                    // Rebinding the row re-reads the favorite flag, so the icon follows the
                    // toggle; getLayoutPosition is used because the captured position may be
                    // stale.
                    notifyItemChanged(holder.getLayoutPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        if (mFolderList != null) {
            return mFolderList.size();
        }
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the default view type, since both folder and video cards share one
        // layout.
        return super.getItemViewType(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Stops polling for a holder about to be reused; it keeps its bound task, so reattaching
        // it can restart polling until the next bind replaces the task.
        holder.stopRefresh();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private void itemClick(int position) {
        if (onItemClickListener != null) {
            mCursor.moveToPosition(position);
            // Reads the _PATH and _ID columns by name; the id is passed on as an int.
            String path = mCursor.getString(mCursor.getColumnIndex("_PATH"));
            int videoId = mCursor.getInt(mCursor.getColumnIndex("_ID"));
            onItemClickListener.onItemClick(mRecyclerView, position, videoId, path);
        }
    }

    private void itemLongClick(int position) {
        if (onItemClickListener != null) onItemClickListener.onItemLongClick(mRecyclerView, position);
    }

    private void itemMoreClick(int position) {
        if (onItemClickListener != null) {
            // Leaves the cursor on the chosen row, so the listener can read that row through
            // getCursor().
            mCursor.moveToPosition(position);
            onItemClickListener.onItemMoreClick(mRecyclerView, position);
        }
    }

    private void updateSelection(RealVideoInfo info, boolean isChecked) {
        // Checkbox changes after multi-selection is turned off leave the map untouched and report
        // nothing.
        if (mInMultiSelection) {
            if (isChecked) {
                mSelectedVideosMap.put(info.getId(), info);
            } else {
                mSelectedVideosMap.remove(info.getId());
            }
            if (onItemClickListener != null)
                onItemClickListener.onSelectedCountUpdate(mRecyclerView, mSelectedVideosMap.size());
        }
    }

    private boolean isAddedToMultiSelectedList(long videoId) {
        return getCheckedVideo(videoId) != null;
    }

    private RealVideoInfo getCheckedVideo(long videoId) {
        return mSelectedVideosMap.get(videoId);
    }

    /**
     * Callbacks for row events; onFolderClick is handed the folder's path.
     */
    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, int index, int videoId, String path);
        void onItemLongClick(RecyclerView recyclerView, int index);
        void onItemMoreClick(RecyclerView recyclerView, int index);
        void onSelectedCountUpdate(RecyclerView recyclerView, int count);
        void onFolderClick(String name);
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageView playbackImageView;
        public TextView titleView;
        public ImageView moreImageView;
        public CardProgressView progressView;
        public View titleLayout;
        public View selectLayout;
        public CheckBox selectCheckBox;
        public TextView durationView;
        public ImageView favoriteView;
        public View folderLayout;
        public TextView folderTitle, folderCount;
        public View opacityLayer;

        /**
         * One Timer per holder; non-null means polling is running, and startRefresh uses it as the
         * guard against a second timer.
         */
        Timer refreshTimer;
        private UploadTask boundTask;
        private Context boundContext;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.item_image);
            playbackImageView = itemView.findViewById(R.id.item_playback);
            titleView = itemView.findViewById(R.id.item_title);
            moreImageView = itemView.findViewById(R.id.item_more);
            progressView = itemView.findViewById(R.id.card_progress);
            titleLayout = itemView.findViewById(R.id.item_layout_title);
            selectLayout = itemView.findViewById(R.id.item_selection_layout);
            selectCheckBox = itemView.findViewById(R.id.item_selection);
            durationView = itemView.findViewById(R.id.item_duration);
            favoriteView = itemView.findViewById(R.id.item_favorite);
            folderLayout = itemView.findViewById(R.id.folder_layout);
            folderTitle = itemView.findViewById(R.id.item_folder_title);
            folderCount = itemView.findViewById(R.id.item_folder_count);
            opacityLayer = itemView.findViewById(R.id.item_opacity_layer);

            refreshTimer = null;
            // Polling follows the row on screen: it resumes when the view is attached to the
            // window and stops when it is detached.
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    startRefresh();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    stopRefresh();
                }
            });
        }

        /**
         * Polls the bound upload again when the row comes back on screen; detaching stops it.
         */
        void startRefresh() {
            // Re-attaches the last bound task with its saved context; once the task is cancelled
            // or unbound, boundTask is null and nothing restarts.
            if (refreshTimer == null && boundTask != null) {
                attachTask(boundTask, boundContext);
            }
        }

        void attachTask(final UploadTask task, final Context context) {
            // Cancels any running timer first, so rebinding a holder never leaves two timers
            // updating the same card.
            stopRefresh();
            boundTask = task;
            // The context is kept only with a task, because it is needed only to post timer
            // updates to the UI thread.
            boundContext = task != null ? context : null;
            if (task != null) {
                progressView.setShouldShowCancelIcon(true);
                progressView.getCancelButton().setOnClickListener(view -> {
                    task.cancel();
                    // Clearing the task here keeps a later reattach from restarting polling for a
                    // cancelled upload.
                    boundTask = null;
                    stopRefresh();
                    hideProgress();
                });
                showProgress();
                progressView.setTransferStatusText(progressView.getResources().getString(R.string.uploading));
                updateProgress(task.getUploadProgress());

                // poll the upload progress while the source file still exists
                refreshTimer = new Timer();
                // The first poll runs after 200 ms and then every second, on the Timer's own
                // thread rather than the UI thread.
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Polling ends on its own once the upload source file no longer exists;
                        // cancelling a Timer from inside its own task is allowed.
                        if (task == null || !FileUtil.fileIsExist(task.getUploadSource())) {
                            stopRefresh();
                            return;
                        }

                        final float progress = task.getUploadProgress();
                        // Negative progress values are skipped, so the card keeps its last shown
                        // percentage.
                        if (progress >= 0) {
                            // The context must be an Activity, since view updates have to be
                            // posted to its UI thread from the timer thread.
                            Activity appCompatActivity = (Activity) context;
                            appCompatActivity.runOnUiThread(() -> updateProgress(progress));
                        }
                    }
                }, 200, 1000);
            } else {
                hideProgress();
            }
        }

        void showProgress() {
            // The progress card takes the place of the title row and the more button while an
            // upload is shown.
            titleLayout.setVisibility(View.GONE);
            ((LinearLayout) moreImageView.getParent()).setVisibility(View.GONE);
            progressView.hideTransferProgress(false, false);
        }

        void hideProgress() {
            progressView.hideTransferProgress(true, false);
            titleLayout.setVisibility(View.VISIBLE);
            ((LinearLayout) moreImageView.getParent()).setVisibility(View.VISIBLE);
        }

        void updateProgress(float progress) {
            if (progressView == null) {
                return;
            }
            // Truncates rather than rounds, so 42.9 shows as "  42%" and the bar is set to 42.
            int progressInt = (int) progress;
            progressView.setTransferProgress(progressInt, false);
            progressView.setTransferPercentText("  " + progressInt + "%");
        }

        void stopRefresh() {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }

        /**
         * Queued uploads cannot be cancelled from the card, so the cancel icon is turned off and
         * the bar stays at zero with no percentage text.
         */
        void showQueueProgress() {
            progressView.setShouldShowCancelIcon(false);
            progressView.setTransferProgress(0, false);
            progressView.setTransferStatusText(MyApplication.getInstance().getString(R.string.upload_queued));
            progressView.setTransferPercentText("");
            showProgress();
        }
    }

}
