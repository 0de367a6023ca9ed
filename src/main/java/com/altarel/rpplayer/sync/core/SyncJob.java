/*
 * Base for a keyed data job that fans its progress out to listeners. Subclasses implement
 * fetchData and report through the protected run methods, while SyncDataManager sets the
 * identifier and binds listeners. Only the most recently bound listener receives start. Data, done
 * and error go to every listener bound so far.
 */
package com.altarel.rpplayer.sync.core;

import java.util.LinkedList;
import java.util.List;

public abstract class SyncJob {
    private static final String TAG = SyncJob.class.getSimpleName();

    public abstract void fetchData();

    public interface OnUpdateListener {
        void start(String id);
        void notifyData(String id, Object object);
        void jobDone(String id);
        void error(String id, String message);
    }

    private String mId;
    private OnUpdateListener mListener;
    private List<OnUpdateListener> mListenerList = new LinkedList<>();

    public void setIdentifier(String id) {
        mId = id;
    }

    public String getIdentifier() {
        return mId;
    }

    /**
     * Each listener is added to the list only once but always becomes the current one. Binding A,
     * then B, then A again leaves the list as [A, B] with A current, so runStart reaches only A.
     */
    protected void bindUpdateListener(OnUpdateListener listener) {
        mListener = listener;

        if (mListenerList.isEmpty())
            mListenerList.add(listener);
        else if (!mListenerList.contains(listener))
            mListenerList.add(listener);
    }

    protected OnUpdateListener getUpdateListener() {
        return mListener;
    }

    /**
     * Does nothing until a listener has been bound.
     */
    protected void runStart() {
        if (mListener != null) {
            mListener.start(getIdentifier());
        }
    }

    /**
     * Listeners are called in binding order; with none bound the call does nothing.
     */
    protected void runNotifyData(Object object) {
        if (!mListenerList.isEmpty()) {
            for (OnUpdateListener listener : mListenerList)
                listener.notifyData(getIdentifier(), object);
        }
    }

    protected void runJobDone() {
        if (!mListenerList.isEmpty()) {
            for (OnUpdateListener listener : mListenerList)
                listener.jobDone(getIdentifier());
        }
    }

    protected void runError(String message) {
        if (!mListenerList.isEmpty()) {
            for (OnUpdateListener listener : mListenerList)
                listener.error(getIdentifier(), message);
        }
    }
}
