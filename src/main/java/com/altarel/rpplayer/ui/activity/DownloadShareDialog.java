/*
 * Shows a non-cancelable progress dialog while a download prepared for sharing runs, and passes
 * its outcome to an optional listener. The caller picks a source with setDataSource and then calls
 * show. show asks the TransferCentre for a share task, with this object as its status listener,
 * and opens the dialog. The task's complete, error and progress callbacks update the dialog and
 * forward the result. Each callback first drops events from tasks not marked for sharing and any
 * event that arrives after mCanceled is set. cancelled needs the task that show creates.
 */
package com.altarel.rpplayer.ui.activity;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.view.dialog.RPProgressBarDialog;

public class DownloadShareDialog implements DownloadTask.StatusListener {
    /**
     * Receives the final result: the downloaded file path on success, or on failure whether the
     * task reports itself as cancelled.
     */
    public interface OnDownloadNotification{
        void onDownloadComplete(String downloadPath);
        void onDownloadFailure(boolean cancelled);
    }
    private Context mContext;
    private RPProgressBarDialog mDialog;
    private DeviceMediaInfo.MediaInfo mMediaInfo = null;
    private DevicePingEntity mDeviceEntiry = null;
    private CloudMediaInfo.MediaItem mMediaItem = null;
    private DownloadTask mTask;
    private TransferCentre mTransferCentre;
    /**
     * Set by cancelled or finalize; once it is true, every later task callback returns at once.
     */
    private boolean mCanceled = false;
    private OnDownloadNotification downloadRefresh = null;

    public DownloadShareDialog(Context context) {
        mContext = context;
        mDialog = new RPProgressBarDialog(mContext);
        init();
    }

    public void setDownloadRefresh(OnDownloadNotification listener){
        downloadRefresh = listener;
    }

    public DownloadShareDialog setTitle(String title) {
        mDialog.setTitle(title);
        return this;
    }

    public DownloadShareDialog setMessage(String message) {
        mDialog.setMessage(message);
        return this;
    }

    /**
     * Marks the dialog cancelled, so status callbacks still delivered to this object afterwards do
     * nothing.
     */
    @Override
    public void finalize() {
        mCanceled = true;
    }

    /*
     * Refer to share process
     */
    public void setDataSource(DevicePingEntity deviceEntiry, DeviceMediaInfo.MediaInfo mediaInfo, CloudMediaInfo.MediaItem mediaItem){
        // The two sources are exclusive: a non-null device entity keeps the device media info and
        // clears the cloud item, while a null one keeps only the cloud item.
        if (deviceEntiry != null)
        {
            mDeviceEntiry = deviceEntiry;
            mMediaInfo = mediaInfo;
            mMediaItem = null;
        } else {
            mDeviceEntiry = null;
            mMediaInfo = null;
            mMediaItem = mediaItem;
        }
    }

    protected void init() {
        mDialog.setTitle(mContext.getString(R.string.download2share));
        mDialog.setMessage(mContext.getString(R.string.video_download));
        mDialog.setPositiveButton(null, null);
        // With the back key and outside touches disabled, the user's exits are the close and
        // Cancel buttons, and both cancel the task as well as dismissing the dialog.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnCloseButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled();
            }
        });

        mDialog.setNegativeButton(mContext.getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled();
            }
        });
    }

    public void cancelled(){
        mCanceled = true;
        mTask.cancel();
        mDialog.dismiss();
    }

    public void show() {
        // A task is created on each show, so showing twice requests a second task and replaces
        // mTask.
        mTransferCentre = TransferCentre.getInstance(mDialog.getContext());
        mTask = mTransferCentre.createDownloadShareTask(mMediaItem,mMediaInfo,mDeviceEntiry, this);
        mDialog.show();
    }

    public void close() {
        mDialog.dismiss();
    }

    @Override
    public void complete(DownloadTask downloadTask) {
        // Completions of tasks not made for sharing, or arriving after a cancel, are ignored.
        if (!downloadTask.isForShare() || mCanceled) {
            return;
        }

        DispatchQueue.Main.async(new Runnable() {

            @Override
            public void run() {
                if (mDialog != null) {
                    if (mDialog.isShowing()) {
                        mDialog.setMessage("Download Competed");
                    }
                }
            }
        });
        // The path comes from mTask, the task created in show, not from the callback's argument.
        if (downloadRefresh != null){
            downloadRefresh.onDownloadComplete(mTask.getDownloadPath());
        }
    }

    @Override
    public void error(DownloadTask downloadTask, final int messageRes) {
        if (!downloadTask.isForShare() || mCanceled) {
            return;
        }

        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                mDialog.setMessage(mContext.getString(messageRes));
            }
        });
        if (downloadRefresh != null){
            // Reports whether mTask itself considers the transfer cancelled.
            downloadRefresh.onDownloadFailure(mTask.isCancelled());
        }
        Log.d("DownloadTask","for download error");
    }

    @Override
    public void progress(DownloadTask downloadTask, float fractionCompleted) {
        if (!downloadTask.isForShare() || mCanceled) {
            return;
        }
        // Converts the fraction to a whole percentage by truncation, so 0.375 becomes 37 and 0.999
        // becomes 99; unlike the other callbacks, this one sets the dialog directly instead of
        // posting to the main queue.
        mDialog.setProgress((int)(fractionCompleted * 100));
    }
}
