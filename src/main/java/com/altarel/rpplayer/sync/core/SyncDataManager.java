/*
 * Keeps one process-wide table from identifier strings to SyncJob instances and routes calls to
 * them by key. Handlers register a job with add, attach listeners with bindUpdateListener, and
 * later call refresh, which fires the job's start callback before its fetchData. emptyData instead
 * pushes a null payload to the job's listeners. Calls for an identifier with no job do nothing,
 * except refresh, which logs the missing key.
 */
package com.altarel.rpplayer.sync.core;

import android.util.Log;

import com.altarel.rpplayer.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class SyncDataManager {
    private static final String TAG = SyncDataManager.class.getSimpleName();

    public static final String IDENTIFIER_VIDEO = "RP_VIDEO";
    public static final String IDENTIFIER_AUDIO = "RP_AUDIO";
    public static final String IDENTIFIER_PC = "RP_PC_DEVICE";
    public static final String IDENTIFIER_CLOUD = "RP_CLOUD_MEDIA_INFO";
    public static final String IDENTIFIER_USER_LOGIN = "RP_USER_LOGIN";
    public static final String IDENTIFIER_PC_MEDIA_INFO = "RP_PC_DEVICE_MEDIA_INFO";

    private static SyncDataManager mManager;

    private Map<String, SyncJob> mMapRunner;

    private SyncDataManager() {
        mMapRunner = new HashMap<>();
    }

    public static SyncDataManager getInstance() {
        if (mManager == null)
            mManager = new SyncDataManager();

        return mManager;
    }

    /**
     * The job is given the identifier before it is stored, so its callbacks report this key; put
     * replaces any earlier job stored under the same key.
     */
    public void add(String identifier, SyncJob job) {
        synchronized (mMapRunner) {
            if (mMapRunner.containsKey(identifier))
                mMapRunner.remove(mMapRunner.get(identifier));

            job.setIdentifier(identifier);
            mMapRunner.put(identifier, job);
        }
    }

    /**
     * The map is read outside the lock that add and removeJob take.
     */
    public void bindUpdateListener(String identifier, SyncJob.OnUpdateListener onUpdateListener) {
        SyncJob runner = mMapRunner.get(identifier);
        if (runner != null)
            runner.bindUpdateListener(onUpdateListener);
    }

    public void removeJob(String identifier) {
        synchronized (mMapRunner) {
            if (mMapRunner.containsKey(identifier))
                mMapRunner.remove(identifier);
        }
    }

    /**
     * Listeners receive notifyData with a null object, not jobDone.
     */
    public void emptyData(String identifier) {
        SyncJob runner = mMapRunner.get(identifier);
        if (null != runner) {
            runner.runNotifyData(null);
        }
    }

    /**
     * The start callback fires before fetchData, so listeners see start ahead of any data that
     * fetchData reports.
     */
    public void refresh(String identifier) {
        SyncJob runner = mMapRunner.get(identifier);
        if (runner == null) {
            Log.i(TAG, identifier + " not found job");
            return;
        }

        runner.runStart();
        runner.fetchData();
    }

    /**
     * The keys are copied to an array first so that entries can be removed during the loop without
     * a ConcurrentModificationException from the live key set.
     */
    public void releaseAll() {
        if (mMapRunner != null) {
            Object[] keys = mMapRunner.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                String deviceId = String.valueOf(keys[i]);
                LogUtil.i(TAG, "key is " + deviceId);
                mMapRunner.remove(deviceId);
            }
        }
    }
}
