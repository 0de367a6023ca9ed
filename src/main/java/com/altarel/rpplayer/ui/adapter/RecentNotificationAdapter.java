/*
 * Turns rows of a transfer-history Cursor into list items showing a title, a status message, an
 * optional progress bar, a relative time and a delete button. onBindViewHolder moves the cursor to
 * the row's position and reads its columns. It picks the message from the status column combined
 * with source_id (one of the three SOURCE constants), whether media_id is "-1", and the
 * instance_id and instance_name columns. For some in-progress statuses it asks TransferManager for
 * a DownloadTask or TransferCentre for an UploadTask to show live progress. Delete and title taps
 * are passed to the listener with the bound position, status and source.
 */
package com.altarel.rpplayer.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.transfer.TransferManager;
import com.altarel.rpplayer.transfer.UploadTask;
import com.altarel.rpplayer.util.DateUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Adapter for recent notifications.
 */

public class RecentNotificationAdapter extends RecyclerView.Adapter<RecentNotificationAdapter.DNViewHolder> {
    private Context mContext;
    private onItemClickListener mListener;
    /**
     * These parse to 1, 2 and 3; they are compared with the source_id column and handed back
     * through the listener.
     */
    public final static int SOURCE_TAG2DOWNLOAD = Integer.parseInt("1");
    public final static int SOURCE_DOWNLOAD = Integer.parseInt("2");
    public final static int SOURCE_UPLOAD = Integer.parseInt("3");
    /**
     * Every bind and getItemCount read this cursor, so it has to stay open and non-null while the
     * list is shown.
     */
    private Cursor mCursor;

    /**
     * Only swaps the reference; RecyclerView is not told, so the new rows appear after the adapter
     * is notified separately.
     */
    public void setCursor(Cursor cursor) {
        mCursor = cursor;
    }

    public RecentNotificationAdapter(Context context, Cursor cursor, onItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mCursor = cursor;
    }

    @Override
    public DNViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DNViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_recent_notification, parent, false));
    }

    @Override
    public void onBindViewHolder(DNViewHolder holder, final int position) {
        // One cursor serves all rows, so it is repositioned on every bind before any column is
        // read.
        mCursor.moveToPosition(position);
        int source = mCursor.getInt(mCursor.getColumnIndex("source_id"));
        String assetID = mCursor.getString(mCursor.getColumnIndex("media_id"));
        String mediaTitle = mCursor.getString(mCursor.getColumnIndex("mi_title"));
        String createDate = mCursor.getString(mCursor.getColumnIndex("_CREATE_DATE"));
        String mediaUrl = mCursor.getString(mCursor.getColumnIndex("mi_url"));
        final String instance_name = mCursor.getString(mCursor.getColumnIndex("instance_name"));
        String instance_id = mCursor.getString(mCursor.getColumnIndex("instance_id"));
        final int status = mCursor.getInt(mCursor.getColumnIndex("mi_status"));
        // progress is taken from the mediaowner_id column and instanceId from the asset_id column;
        // status 3 parses progress as the bar value, and status 2001 joins instanceId to
        // instance_id as a task key.
        String progress = mCursor.getString(mCursor.getColumnIndex("mediaowner_id"));
        String instanceId = mCursor.getString(mCursor.getColumnIndex("asset_id"));

        TransferManager transferManager = TransferManager.getInstance();

        // Branches below only append to this buffer, and it is written to the message view even
        // when empty, so a status with no matching case clears any text left from a recycled row.
        final StringBuffer message = new StringBuffer();
        // Status 2 keeps the stored title as it is and hides the progress bar. The message depends
        // on source and on whether media_id is "-1", and "-1" selects the texts that end with
        // instance_name.
        if (2 == status) {
            holder.mItemName.setText(mediaTitle);
            holder.mProgressBar.setVisibility(View.GONE);
            if (source == SOURCE_DOWNLOAD) {
                if (assetID.equals("-1")) {
                    message.append(mContext.getString(R.string.recent_item_downloaded_pc)).append(" ").append(instance_name);
                } else {
                    message.append(mContext.getString(R.string.downloaded_video_to_device));
                }
            } else if (source == SOURCE_TAG2DOWNLOAD) {
                // The null check on instance_id comes before equals; a row whose instance_id
                // equals "rpcloudt2d" gets the preparing text instead of the text naming
                // instance_name.
                if (instance_id != null && instance_id.equals("rpcloudt2d")) {
                    message.append(mContext.getString(R.string.preparing_the_video_for_download));
                } else {
                    message.append(mContext.getString(R.string.recent_item_downloaded_on_pc)).append(" ").append(instance_name);
                }
            } else if (source == SOURCE_UPLOAD) {
                if (assetID.equals("-1")) {
                    message.append(mContext.getString(R.string.recent_item_uploaded_to_pc));
                    message.append(" ").append(instance_name);
                } else {
                    message.append(mContext.getString(R.string.recent_item_uploaded_to_cloud));
                }
            }
        } else {
            // Every other status falls back to the media URL as the title when
            // StringUtil.isStringValid rejects the stored title.
            if (!StringUtil.isStringValid(mediaTitle)) {
                mediaTitle = mediaUrl;
            }
            holder.mItemName.setText(mediaTitle);
            switch (status) {
                // Statuses -3, 4, 1 and -2 build their message from one string resource plus
                // instance_name and do not touch the progress bar.
                case -3: {
                    message.append(mContext.getString(R.string.recent_t2d_skipped_by_pc)).append(" ").append(instance_name);
                }
                break;
                // Status -1 picks a cancel or failure text by source and media_id, and the
                // progress bar is hidden after the source checks whatever the source.
                case -1: {
                    if (source == SOURCE_DOWNLOAD) {
                        if (assetID.equals("-1")) {
                            message.append(mContext.getString(R.string.recent_error_download_cancelled_pc)).append(" ").append(instance_name);
                        } else {
                            message.append(mContext.getString(R.string.downloaded_canncelled));
                        }
                    } else if (source == SOURCE_TAG2DOWNLOAD) {
                        if (instance_id != null && instance_id.equals("rpcloudt2d")) {
                            message.append(mContext.getString(R.string.failed_download_to_device));
                        } else {
                            message.append(mContext.getString(R.string.recent_error_download_occurred));
                        }
                    } else if (source == SOURCE_UPLOAD) {
                        if (assetID.equals("-1")) {
                            message.append(mContext.getString(R.string.recent_error_upload_cancelled_pc)).append(" ").append(instance_name);
                        } else {
                            message.append(mContext.getString(R.string.recent_error_upload_cancelled_cloud));
                        }
                    }
                    holder.mProgressBar.setVisibility(View.GONE);
                }
                break;
                case 0: {
                    //onFailed
                    if (source == SOURCE_DOWNLOAD) {
                        if (assetID.equals("-1")) {
                            message.append(mContext.getString(R.string.recent_error_download_pc)).append(" ").append(instance_name);
                        } else {
                            // The hide after the source checks is unconditional, so every status 0
                            // row ends with the bar hidden, not only this branch.
                            holder.mProgressBar.setVisibility(View.GONE);
                            message.append(mContext.getString(R.string.failed_download_to_device));
                        }
                    } else if (source == SOURCE_TAG2DOWNLOAD) {
                        // Same text as statuses 1 and -2: recent_add_to_pc followed by
                        // instance_name.
                        message.append(mContext.getString(R.string.recent_add_to_pc)).append(" ").append(instance_name);
                    } else if (source == SOURCE_UPLOAD) {
                        if (assetID.equals("-1")) {
                            message.append(mContext.getString(R.string.recent_error_upload_occurred_pc)).append(" ").append(instance_name);
                        } else {
                            message.append(mContext.getString(R.string.recent_error_upload_occurred_cloud));
                        }
                    }
                    holder.mProgressBar.setVisibility(View.GONE);
                }
                break;
                case 1: {
                    message.append(mContext.getString(R.string.recent_add_to_pc)).append(" ").append(instance_name);
                }
                break;
                // For status 3, rows without the "rpcloudt2d" instance_id get a message only when
                // instance_name is non-null; the bar is then set from the progress column.
                case 3: {
                    if (instance_id != null && instance_id.equals("rpcloudt2d")) {
                        message.append(mContext.getString(R.string.preparing_the_video_for_download));
                    } else {
                        if (instance_name != null) {
                            message.append(mContext.getString(R.string.recent_pc_downloading)).append(" ").append(instance_name);
                        }
                    }
                    // progress is cursor text; a null or non-numeric value makes Integer.parseInt
                    // throw NumberFormatException, which resets the bar to 0 and hides it.
                    // Example: "45" shows the bar at 45, while "abc" hides it.
                    try {
                        int progressNumber = Integer.parseInt(progress);
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        holder.mProgressBar.setProgress(progressNumber);
                    } catch (NumberFormatException e) {
                        holder.mProgressBar.setProgress(0);
                        holder.mProgressBar.setVisibility(View.GONE);
                    }
                }
                break;
                case 4: {
                    message.append(mContext.getString(R.string.recent_pc_cancelled)).append(" ").append(instance_name);
                }
                break;
                case -2: {
                    message.append(mContext.getString(R.string.recent_add_to_pc)).append(" ").append(instance_name);
                }
                break;
                // Statuses 10, 11 and 2000 all show the preparing text with the bar hidden.
                case 10:
                case 11: {
                    message.append(mContext.getString(R.string.preparing_the_video_for_download));
                    holder.mProgressBar.setVisibility(View.GONE);
                }
                break;
                case 8000:
                case 8001: {
                    // The queued-for-download text needs a non-null instance_name and the
                    // "rpcloudt2d" instance_id; every other row gets recent_tag_queued followed by
                    // instance_name.
                    if (instance_name != null && instance_id != null && instance_id.equals("rpcloudt2d")) {
                        message.append(mContext.getString(R.string.queued_the_video_for_download));
                    } else {
                        message.append(mContext.getString(R.string.recent_tag_queued)).append(" ").append(instance_name);
                    }
                    holder.mProgressBar.setVisibility(View.GONE);
                }
                break;
                case 2000: {
                    message.append(mContext.getString(R.string.preparing_the_video_for_download));
                    holder.mProgressBar.setVisibility(View.GONE);
                }
                break;
                case 2002:
                case 2003: {
                    // The test is the reverse of statuses 8000 and 8001: rows with a non-null
                    // instance_name and an instance_id other than "rpcloudt2d" name the instance,
                    // and all others get the generic queued text.
                    if (instance_name != null && instance_id != null && !instance_id.equals("rpcloudt2d")) {
                        message.append(mContext.getString(R.string.recent_download_queue)).append(" ");
                        message.append(instance_name);
                    } else {
                        message.append(mContext.getString(R.string.queued_the_video_for_download));
                    }
                    holder.mProgressBar.setVisibility(View.GONE);
                }
                break;
                // Status 2001 looks up the live download. Rows with instance_id "rpcloudt2d", or
                // with no instance_name, use getCloudDownloadTask keyed by media_id. The rest use
                // getPcDownloadTask keyed by instance_id joined to the asset_id value, so "A" and
                // "7" give the key "A7".
                case 2001: {
                    DownloadTask downloadTask;
                    if (instance_id != null && instance_id.equals("rpcloudt2d")) {
                        message.append(mContext.getString(R.string.downloading_vidoe_to_device));
                        downloadTask = transferManager.getCloudDownloadTask(assetID);
                    } else {
                        if (instance_name != null) {
                            message.append(mContext.getString(R.string.recent_download_going)).append(" ");
                            message.append(instance_name);
                            downloadTask = transferManager.getPcDownloadTask(instance_id + instanceId);
                        } else {
                            message.append(mContext.getString(R.string.downloading_vidoe_to_device));
                            downloadTask = transferManager.getCloudDownloadTask(assetID);
                        }
                    }
                    // The bar is shown in either case; only a found task sets its value, and the
                    // (int) cast drops any fraction of the reported progress.
                    holder.mProgressBar.setVisibility(View.VISIBLE);
                    if (downloadTask != null) {
                        int progressNumber = (int) downloadTask.getDownloadProgress();
                        holder.mProgressBar.setProgress(progressNumber);
                    }
                }
                break;
                // Statuses 3000 to 3003 put the destination after the status text: instance_name
                // when media_id is "-1", otherwise the realplayer_cloud string.
                case 3000: {
                    message.append(mContext.getString(R.string.recent_upload_init)).append(" ");
                    if (assetID.equals("-1")) {
                        message.append(instance_name);
                    } else {
                        message.append(mContext.getString(R.string.realplayer_cloud));
                    }
                    holder.mProgressBar.setVisibility(View.GONE);
                }
                break;
                case 3001: {
                    message.append(mContext.getString(R.string.recent_upload_going)).append(" ");
                    if (assetID.equals("-1")) {
                        message.append(instance_name);
                    } else {
                        message.append(mContext.getString(R.string.realplayer_cloud));
                    }
                    // The running upload is found by instance_id and the media URL column, and its
                    // progress is cast to int the same way as downloads.
                    TransferCentre transferCentre = TransferCentre.getInstance(mContext);
                    UploadTask uploadTask = transferCentre.getUploadTask(instance_id, mediaUrl);
                    holder.mProgressBar.setVisibility(View.VISIBLE);
                    if (uploadTask != null) {
                        int uploadProgress = (int) uploadTask.getUploadProgress();
                        holder.mProgressBar.setProgress(uploadProgress);
                    }
                }
                break;
                case 3002:
                case 3003: {
                    message.append(mContext.getString(R.string.recent_upload_queue)).append(" ");
                    if (assetID.equals("-1")) {
                        message.append(instance_name);
                    } else {
                        message.append(mContext.getString(R.string.realplayer_cloud));
                    }
                    holder.mProgressBar.setVisibility(View.GONE);
                }
                break;
            }
        }
        holder.mItemMessage.setText(message.toString());

        //时间
        DateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
        // createDate has to match yyyy:MM:dd HH:mm:ss, with colons in the date part as well. A
        // null or differently shaped value throws, is caught and logged, and the date view keeps
        // whatever text it had.
        try {
            Date date = dateFormat.parse(createDate);
            String text = DateUtil.getTimeAgoText(mContext, date);
            holder.mItemDate.setText(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The position and status captured at bind time are passed on; onDelete takes status
        // before source, while onTitleClick takes source before status.
        holder.mItemDelete.setOnClickListener((View view) -> {
            if (mListener != null) {
                mListener.onDelete(position, status, source);
            }
        });
        // Rows with status 2, 0 or -1 get an invisible delete button that still takes up its
        // space; every other status shows it.
        if (2 == status || 0 == status || -1 == status) {
            holder.mItemDelete.setVisibility(View.INVISIBLE);
        } else {
            holder.mItemDelete.setVisibility(View.VISIBLE);
        }
        holder.mItemName.setOnClickListener((View view) -> {
            if (mListener != null) {
                // isLocal is true exactly when media_id equals "-1", compared ignoring case.
                mListener.onTitleClick(position, source, status, "-1".equalsIgnoreCase(assetID));
            }
        });
    }

    @Override
    public int getItemCount() {
        // The item count follows the cursor, so it changes only through the cursor passed to the
        // constructor or to setCursor.
        return mCursor.getCount();
    }

    class DNViewHolder extends RecyclerView.ViewHolder {
        private TextView mItemName;
        private TextView mItemMessage;
        private TextView mItemDate;
        private ImageView mItemDelete;
        private ProgressBar mProgressBar;

        public DNViewHolder(View itemView) {
            super(itemView);
            mItemName = itemView.findViewById(R.id.item_name);
            mItemMessage = itemView.findViewById(R.id.item_message);
            mItemDate = itemView.findViewById(R.id.item_date);
            mItemDelete = itemView.findViewById(R.id.item_del);
            mProgressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Both callbacks receive the adapter position from bind time together with the row's status
     * and source values.
     */
    public interface onItemClickListener {
        void onDelete(int pos, int status, int source);

        void onTitleClick(int pos, int source, int status, boolean isLocal);
    }
}
