/*
 * Keeps two registries of running download tasks, one for tasks fetched from a PC and one for
 * cloud tasks. Each registry is a map guarded by locking on the map itself. Add and remove calls
 * update the map first and then tell that side's single registered listener, outside the lock. The
 * PC listener is handed the task object, while the cloud listener is handed the id string. Lookups
 * let other code find the live task for an id, and one eager instance is shared process-wide.
 */
package com.altarel.rpplayer.transfer;

import android.util.Log;

import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;

import java.util.HashMap;

public class TransferManager {
    private static final String TAG = TransferManager.class.getSimpleName();

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final TransferManager ourInstance = new TransferManager();

    public static synchronized TransferManager getInstance() {
        return ourInstance;
    }

    private HashMap<String, DownloadTask> mPcDownloadMap = new HashMap<>();
    private HashMap<String, DownloadTask> mCloudDownloadMap = new HashMap<>();

    private TransferManager() {
    }

    /**
     * There is one listener per side. Registering again replaces the previous listener, and
     * passing null turns notifications off.
     */
    private TaskStatusListener mPcDownloadListener = null;
    private TaskStatusListener mCloudDownloadListener = null;

    public interface TaskStatusListener {
        void addTask(Object id);

        void removeTask(Object id);
    }

    public void registerPcDownloadStatusListener(TaskStatusListener listener) {
        mPcDownloadListener = listener;
    }

    public void registerCloudDownloadStatusListener(TaskStatusListener listener) {
        mCloudDownloadListener = listener;
    }

    void addPcDownload(DownloadTask downloadTask) {
        DeviceMediaInfo.MediaInfo mediaInfo = downloadTask.getPcMediaInfo();
        // PC tasks are keyed by instance plus media id. The same key is rebuilt on removal and on
        // lookup, so all three must go through getPcId.
        String id = getPcId(downloadTask.getDownloadInstance(), mediaInfo);
        Log.d(TAG, "pc download add, id=" + id);

        // A put with an existing key replaces the older task, and the listener is still told about
        // an add.
        synchronized (mPcDownloadMap) {
            mPcDownloadMap.put(id, downloadTask);
        }

        if (mPcDownloadListener != null) {
            mPcDownloadListener.addTask(downloadTask);
        }
    }

    String getPcId(String downloadInstance, DeviceMediaInfo.MediaInfo mediaInfo) {
        // This is plain concatenation with no separator: instance "abc" and a media id of 12 give
        // "abc12".
        return downloadInstance + mediaInfo.getId();
    }

    public DownloadTask getPcDownloadTask(String downloadInstance, DeviceMediaInfo.MediaInfo mediaInfo) {
        String id = getPcId(downloadInstance, mediaInfo);

        return getPcDownloadTask(id);
    }

    public DownloadTask getPcDownloadTask(String id) {
        synchronized (mPcDownloadMap) {
            return mPcDownloadMap.get(id);
        }
    }

    void removePcDownload(DownloadTask downloadTask) {
        DeviceMediaInfo.MediaInfo mediaInfo = downloadTask.getPcMediaInfo();
        String id = getPcId(downloadTask.getDownloadInstance(), mediaInfo);
        Log.d(TAG, "pc download remove, id=" + id);

        DownloadTask task = null;
        synchronized (mPcDownloadMap) {
            task = mPcDownloadMap.remove(id);
        }

        // The listener is told only when the map actually held the task, so a second remove of the
        // same task stays silent.
        if (task != null && mPcDownloadListener != null) {
            mPcDownloadListener.removeTask(task);
        }
    }

    void addCloudDownload(String id, DownloadTask downloadTask) {
        Log.d(TAG, "cloud download add, id=" + id);

        synchronized (mCloudDownloadMap) {
            mCloudDownloadMap.put(id, downloadTask);
        }

        if (mCloudDownloadListener != null) {
            mCloudDownloadListener.addTask(id);
        }
    }

    public DownloadTask getCloudDownloadTask(String id) {
        synchronized (mCloudDownloadMap) {
            return mCloudDownloadMap.get(id);
        }
    }

    /**
     * True while at least one cloud task is registered.
     */
    public boolean hasCloudDownload() {
        return !mCloudDownloadMap.isEmpty();
    }

    void removeCloudDownload(String id) {
        Log.d(TAG, "cloud download remove, id=" + id);

        DownloadTask task = null;
        synchronized (mCloudDownloadMap) {
            task = mCloudDownloadMap.remove(id);
        }

        if (task != null && mCloudDownloadListener != null) {
            mCloudDownloadListener.removeTask(id);
        }
    }

}
