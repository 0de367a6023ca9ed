/*
 * Binds the holder from CloudVideosAdapter to an in-memory list of DeviceMediaInfo.MediaInfo for
 * one computer, known by its address and instance id. While a folder list is set, every row is a
 * folder whose tap reports the folder path, and setData clears that list to show videos again.
 * Video rows resolve thumbnails against the computer's address, look up downloads and favourites
 * under the instance id, and track selection in a map keyed by media id, as the cloud grid does.
 */
package com.altarel.rpplayer.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.library.provider.FavoriteProvider;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.transfer.TransferManager;
import com.altarel.rpplayer.ui.common.FolderParser;
import com.altarel.rpplayer.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid of one computer's videos, or of its folders while a folder list is set, with the rows of
 * the phone list (VideosAdapter). Thumbnails and favourites belong to the computer given here.
 */
public class PCVideosAdapter extends RecyclerView.Adapter<CloudVideosAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Address placed in front of relative thumbnail paths by getThumbnailUrl.
     */
    private String mInstanceIp;
    /**
     * Scopes the download lookups and favourite calls to this computer.
     */
    private String mInstanceId;
    private List<DeviceMediaInfo.MediaInfo> mList;
    /**
     * Null means the grid shows videos. Any list, even an empty one, switches every row and the
     * item count to folders.
     */
    private List<FolderParser.FolderInfo> mFolderList = null;
    private OnItemClickListener onItemClickListener;
    private OnItemFavoriteListener onItemFavoriteListener;
    private boolean mInMultiSelection = false;
    private Map<String, DeviceMediaInfo.MediaInfo> mSelectedVideosMap = new HashMap<>();

    public PCVideosAdapter(Context context, String instanceIp, String instanceId,
                           List<DeviceMediaInfo.MediaInfo> videos) {
        mContext = context;
        mInstanceIp = instanceIp;
        mInstanceId = instanceId;
        mList = videos;
    }

    public List<DeviceMediaInfo.MediaInfo> getList() {
        return mList;
    }

    /**
     * A new video list drops the folder list, so the grid shows videos again.
     */
    public void setData(List<DeviceMediaInfo.MediaInfo> videos) {
        mList = videos;
        mFolderList = null;
    }

    /**
     * No notify is sent here, so the switch to folders shows on the next bind.
     */
    public void setFolderList(List<FolderParser.FolderInfo> folderList) {
        mFolderList = folderList;
    }

    public void disableMultiSelection() {
        mInMultiSelection = false;
    }

    /**
     * Entering selection mode clears earlier picks; calling again while already selecting only
     * adds the video at this position.
     */
    public void enableMultiSelection(int position) {
        if (!mInMultiSelection) {
            mSelectedVideosMap.clear();
        }
        mInMultiSelection = true;
        // The position indexes mList, so it has to come from a video row, not a folder row.
        DeviceMediaInfo.MediaInfo item = mList.get(position);
        mSelectedVideosMap.put(item.getId(), item);
    }

    public boolean isMultiSelection() {
        return mInMultiSelection;
    }

    /**
     * The selected videos keyed by media id; the live map is returned.
     */
    public Map<String, DeviceMediaInfo.MediaInfo> getSelectedVideos() {
        return mSelectedVideosMap;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * Told after a favourite button changed a video's favourite state; null clears it.
     */
    public void setOnItemFavoriteListener(OnItemFavoriteListener listener) {
        onItemFavoriteListener = listener;
    }

    @Override
    public CloudVideosAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_videos, parent, false);
        return new CloudVideosAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CloudVideosAdapter.ViewHolder holder, int position) {
        // Folder mode is decided on each bind: while a folder list is set, every position is read
        // from it and mList is not used.
        if (mFolderList != null) {
            bindFolder(holder, mFolderList.get(position));
            return;
        }
        final DeviceMediaInfo.MediaInfo item = mList.get(position);

        holder.bindVideo(mContext, getThumbnailUrl(item.getImageUrl()), item.getTitle(), item.getDuration());
        View.OnClickListener listener = v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(v, position, item);
            }
        };
        View.OnLongClickListener longClickListener = v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemLongClick(v, position);
            }
            return true;
        };
        holder.setItemListeners(listener, longClickListener, v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemMoreClick(position, item);
            }
        });

        // The download lookups are keyed by this computer's instance id together with the video.
        holder.showDownload(TransferManager.getInstance().getPcDownloadTask(mInstanceId, item),
                TransferCentre.getInstance(mContext).hasPcDownloadInQueue(mInstanceId, item.getId()));

        holder.bindSelection(mInMultiSelection, mSelectedVideosMap.containsKey(item.getId()), listener, checked -> {
            if (!mInMultiSelection) {
                return;
            }
            if (checked) {
                mSelectedVideosMap.put(item.getId(), item);
            } else {
                mSelectedVideosMap.remove(item.getId());
            }
            if (onItemClickListener != null) {
                onItemClickListener.onSelectedCountUpdate(mSelectedVideosMap.size());
            }
        });

        // FavoriteProvider's PC methods hand their two ids to PCProvider in swapped order, so they
        // take (media id, instance id), as PCLibrary calls them.
        final FavoriteProvider provider = FavoriteProvider.getInstance(mContext);
        // The favourite state is read once at bind time. The click passes its opposite to the
        // provider as the new state and sets it on the item too: a video bound as not favourite
        // becomes favourite after one tap.
        final boolean favorite = provider.checkPCFavorite(item.getId(), mInstanceId);
        holder.bindFavorite(favorite, v -> {
            provider.toggleFavoriteForPC(item.getId(), mInstanceId, !favorite);
            item.setFavorite(!favorite);
            // A favourite listener takes over redrawing the row. Without one, the row is rebound
            // here so the icon updates.
            if (onItemFavoriteListener != null) {
                onItemFavoriteListener.onFavoriteBtnClick(holder.getLayoutPosition(), item);
            } else {
                notifyItemChanged(holder.getLayoutPosition());
            }
        });
    }

    private void bindFolder(CloudVideosAdapter.ViewHolder holder, final FolderParser.FolderInfo folder) {
        // Folders show no download, so any progress timer left by a video row is stopped.
        holder.stopRefresh();
        holder.opacityLayer.setVisibility(View.VISIBLE);
        holder.folderLayout.setVisibility(View.VISIBLE);
        holder.titleLayout.setVisibility(View.GONE);
        holder.selectLayout.setVisibility(View.GONE);
        ((LinearLayout) holder.moreImageView.getParent()).setVisibility(View.GONE);
        holder.progressView.hideTransferProgress(true, false);
        holder.favoriteView.setVisibility(View.GONE);
        holder.playbackImageView.setVisibility(View.VISIBLE);
        holder.playbackImageView.setImageResource(R.drawable.ic_folder_white);
        holder.folderTitle.setText(folder.name);
        holder.folderCount.setText(mContext.getString(
                folder.count > 1 ? R.string.items_count_text : R.string.item_count_text, folder.count));
        String thumbnail = getThumbnailUrl(folder.thumbnail);
        if (StringUtil.isStringValid(thumbnail)) {
            Glide.with(mContext).load(thumbnail).transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).error(R.drawable.ic_movie_dark).into(holder.imageView);
        } else {
            Glide.with(mContext).load(R.drawable.ic_movie_dark).into(holder.imageView);
        }
        // Folders have no duration, and a recycled video row would otherwise keep showing its old
        // one.
        holder.durationView.setText("");
        View.OnClickListener listener = v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onFolderClick(folder.path);
            }
        };
        holder.imageView.setOnClickListener(listener);
        holder.playbackImageView.setOnClickListener(listener);
        holder.folderTitle.setOnClickListener(listener);
        holder.folderCount.setOnClickListener(listener);
        // Long-press is cleared so a folder cannot start selection mode.
        holder.imageView.setOnLongClickListener(null);
        holder.playbackImageView.setOnLongClickListener(null);
        holder.titleLayout.setOnLongClickListener(null);
    }

    /**
     * The computer serves its thumbnails at paths on its own address, as it does its playback
     * URLs.
     */
    private String getThumbnailUrl(String imageUrl) {
        // An invalid path, or one that already starts with "http" (which also covers "https"), is
        // returned unchanged.
        if (!StringUtil.isStringValid(imageUrl) || imageUrl.startsWith("http")) {
            return imageUrl;
        }
        return "http://" + mInstanceIp + (imageUrl.startsWith("/") ? "" : "/") + imageUrl;
    }

    @Override
    public int getItemCount() {
        // While a folder list is set, the count comes from it, whatever mList holds.
        if (mFolderList != null) {
            return mFolderList.size();
        }
        return mList == null ? 0 : mList.size();
    }

    @Override
    public void onViewRecycled(CloudVideosAdapter.ViewHolder holder) {
        // Stops a recycled holder from polling the download task of the row it last showed.
        holder.stopRefresh();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, DeviceMediaInfo.MediaInfo item);

        void onItemMoreClick(int position, DeviceMediaInfo.MediaInfo item);

        /**
         * For a video only a premium account may open.
         */
        void onItemNeedPremium();

        void onItemLongClick(View view, int position);

        void onSelectedCountUpdate(int count);

        void onFolderClick(String folder);
    }

    public interface OnItemFavoriteListener {
        void onFavoriteBtnClick(int position, DeviceMediaInfo.MediaInfo item);
    }
}
