/*
 * Registers a video scan as a sync job under the video key and lets callers listen to it and
 * trigger it. init puts a VideoRefreshJob into the shared SyncDataManager.
 * setOnSyncDateUpdateListener and refresh then find that job by the same key, so init must run
 * first or the listener is silently dropped and refresh only logs. VideoAction reports scan
 * results back through the job's notification methods, which forward them to every bound listener.
 */
package com.altarel.rpplayer.sync;

import android.content.Context;

import com.altarel.rpplayer.library.action.VideoAction;
import com.altarel.rpplayer.sync.core.SyncDataManager;
import com.altarel.rpplayer.sync.core.SyncJob;
import com.altarel.rpplayer.ui.listener.DataNotificationListener;

import java.util.Timer;
import java.util.TimerTask;

public class VideoSyncHandler {
    private static VideoSyncHandler mInstance;

    private Context mContext;

    private VideoSyncHandler(Context context) {
        mContext = context;
    }

    /**
     * Only the first call's context is kept; contexts passed later are ignored.
     */
    public static VideoSyncHandler getInstance(Context context) {
        if (null == mInstance)
            mInstance = new VideoSyncHandler(context);

        return mInstance;
    }

    public void init() {
        SyncDataManager.getInstance().add(SyncDataManager.IDENTIFIER_VIDEO, new VideoRefreshJob(mContext));
    }

    public void setOnSyncDateUpdateListener(SyncJob.OnUpdateListener listener) {
        SyncDataManager.getInstance().bindUpdateListener(SyncDataManager.IDENTIFIER_VIDEO, listener);
    }

    /**
     * Each call creates a new Timer that runs the refresh on its own thread after 10 ms, so the
     * start callback and the scan begin off the caller's thread.
     */
    public void refresh() {
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                SyncDataManager.getInstance().refresh(SyncDataManager.IDENTIFIER_VIDEO);
            }
        }, 10);
    }

    private class VideoRefreshJob extends SyncJob implements DataNotificationListener {
        private Context mContext;
        private VideoAction mVideoAction;

        public VideoRefreshJob(Context context) {
            mContext = context;
            mVideoAction = VideoAction.getInstance(context);
            mVideoAction.setDataNotificationListener(this);
        }

        @Override
        public void fetchData() {
            mVideoAction.startScan();
        }

        /**
         * Start and end notifications both reach listeners as notifyData with the same payload.
         */
        @Override
        public void startNotify(Object object) {
            runNotifyData(object);
        }

        @Override
        public void endNotify(Object object) {
            startNotify(object);
        }
    }
}
