/*
 * Manages an RPProgressBarDialog that shows a share download's progress, and acts as that
 * download's DownloadTask.StatusListener. Callers choose a source with setDataSource. show() then
 * asks TransferCentre to create the share task with this object as listener and opens the dialog.
 * Status callbacks are ignored for tasks not marked for share, or once mCanceled is set; otherwise
 * they update the dialog and notify the optional OnDownloadNotification. The close and cancel
 * buttons go through cancelled(), which uses mTask, so show() must have run first.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.util.DispatchQueue;

/**
 * Progress dialog that downloads a media item for sharing.
 */
public class DownloadShareDialog implements DownloadTask.StatusListener {
    private DeviceMediaInfo.MediaInfo mMediaInfo = null;
    private DevicePingEntity mDeviceEntiry = null;
    private CloudMediaInfo.MediaItem mMediaItem = null;

    private Context mContext;
    private TransferCentre mTransferCentre;
    private DownloadTask mTask;
    /**
     * Set by cancelled() or finalize(); once true, every status callback returns without touching
     * the dialog.
     */
    private boolean mCanceled = false;
    private OnDownloadNotification downloadRefresh = null;

    public DownloadShareDialog(Context context) {
        mContext = context;
        // mDialog is declared further down but assigned here, before init() configures it.
        mDialog = new RPProgressBarDialog(mContext);
        init();
    }

    public interface OnDownloadNotification {

        void onDownloadComplete(String folder);

        void onDownloadFailure(boolean isCanceled);
    }

    public void setDownloadRefresh(OnDownloadNotification notification) {
        downloadRefresh = notification;
    }

    public DownloadShareDialog setTitle(String title) {
        mDialog.setTitle(title);
        return this;
    }

    public DownloadShareDialog setMessage(String message) {
        mDialog.setMessage(message);
        return this;
    }

    @Override
    public void finalize() {
        mCanceled = true;
    }

    public void setDataSource(@Nullable DevicePingEntity entiry,
                              @Nullable DeviceMediaInfo.MediaInfo info,
                              @Nullable CloudMediaInfo.MediaItem item) {
        // A device entity selects the device source and clears the cloud item. Otherwise the cloud
        // item is used and both device fields are cleared, so at most one source is kept.
        if (entiry != null) {
            mDeviceEntiry = entiry;
            mMediaInfo = info;
            mMediaItem = null;
        } else {
            mDeviceEntiry = null;
            mMediaInfo = null;
            mMediaItem = item;
        }
    }

    protected void init() {
        mDialog.setTitle(mContext.getString(R.string.download2share));
        mDialog.setMessage(mContext.getString(R.string.video_download));
        mDialog.setPositiveButton(null, null);
        // Back presses and outside touches do not dismiss the dialog; both the close and cancel
        // buttons route through cancelled().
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

    private RPProgressBarDialog mDialog;

    public void cancelled() {
        // The flag is set before the task is cancelled, so any status callback that follows the
        // cancellation is ignored.
        mCanceled = true;
        mTask.cancel();

        mDialog.dismiss();
    }

    public void show() {
        // The task is created only when the dialog is shown, from whatever setDataSource stored,
        // so setDataSource must come first.
        mTransferCentre = TransferCentre.getInstance(mDialog.getContext());
        mTask = mTransferCentre.createDownloadShareTask(mMediaItem, mMediaInfo, mDeviceEntiry, this);
        mDialog.show();
    }

    public void close() {
        mDialog.dismiss();
    }

    @Override
    public void complete(DownloadTask task) {
        if (!task.isForShare()) {
            return;
        }

        if (mCanceled) {
            return;
        }

        // The dialog text change is posted to the main queue; the notification below runs directly
        // on the callback's own thread, carrying the task's download path.
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.setMessage("Download Competed");
                }
            }
        });
        if (downloadRefresh != null) {
            downloadRefresh.onDownloadComplete(mTask.getDownloadPath());
        }

    }

    @Override
    public void error(DownloadTask task, final int messageRes) {
        if (!task.isForShare()) {
            return;
        }

        if (mCanceled) {
            return;
        }

        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                mDialog.setMessage(mContext.getString(messageRes));
            }
        });
        if (downloadRefresh != null) {
            // Passes whether the task itself reports cancellation; mCanceled is known to be false
            // at this point.
            downloadRefresh.onDownloadFailure(mTask.isCancelled());
        }
        Log.d("DownloadTask", "for download error");
    }

    @Override
    public void progress(DownloadTask task, float amount) {
        if (!task.isForShare()) {
            return;
        }

        if (mCanceled) {
            return;
        }

        // amount is treated as a fraction and truncated by the cast: 0.37 becomes 37, and 0.999
        // becomes 99.
        int value = (int) (amount * 100);
        this.mDialog.setProgress(value);
    }

}
