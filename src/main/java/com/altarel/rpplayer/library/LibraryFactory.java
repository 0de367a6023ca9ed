/*
 * Creates the audio and video actions and the PC device and transfer providers once per process,
 * then starts media scans as background tasks.
 */
package com.altarel.rpplayer.library;

import android.content.Context;
import android.os.AsyncTask;

import com.altarel.rpplayer.library.action.AudioAction;
import com.altarel.rpplayer.library.action.VideoAction;
import com.altarel.rpplayer.library.provider.PCDeviceProvider;
import com.altarel.rpplayer.library.provider.TransferProvider;

public class LibraryFactory
{
    private static final String TAG = "LibraryFactory";
    private static LibraryFactory instance = null;
    private Context mContext = null;
    private AudioAction mAudioAction;
    private VideoAction mVideoAction;

    /**
     * The provider instances are fetched only so that they are created now; the returned objects
     * are not kept.
     */
    private LibraryFactory(Context context) {
        mContext = context;

        // init actions
        mAudioAction = AudioAction.getInstance(mContext);
        mVideoAction = VideoAction.getInstance(mContext);

        // init providers
        PCDeviceProvider.getInstance(mContext);
        TransferProvider.getInstance(mContext);
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static LibraryFactory getInstance(Context context) {
        if (instance == null) {
            synchronized (LibraryFactory.class) {
                if (instance == null) {
                    instance = new LibraryFactory(context);
                }
            }
        }

        return instance;
    }

    /**
     * Audio and video scans are queued as two separate AsyncTask jobs, audio first, so neither
     * runs on the caller's thread.
     */
    public void startScan() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                mAudioAction.startScan();
            }
        });

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                mVideoAction.startScan();
            }
        });
    }

    /**
     * Queues only the video action's extra scan.
     */
    public void extraScan() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                mVideoAction.startExtraScan();
            }
        });
    }
}
