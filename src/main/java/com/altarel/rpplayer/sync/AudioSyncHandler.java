/*
 * Registers a local audio scan as the sync job "RP_AUDIO" in SyncDataManager and hands its results
 * to the listener bound under that key. init adds the job, whose fetchData starts an AudioAction
 * scan; AudioAction calls back through the DataNotificationListener methods, and both of them
 * forward the result with runNotifyData.
 */
package com.altarel.rpplayer.sync;

import android.content.Context;

import com.altarel.rpplayer.library.action.AudioAction;
import com.altarel.rpplayer.sync.core.SyncDataManager;
import com.altarel.rpplayer.sync.core.SyncJob;
import com.altarel.rpplayer.ui.listener.DataNotificationListener;

public class AudioSyncHandler {
	private Context mContext;
	private static AudioSyncHandler mInstance;

	private AudioSyncHandler(Context context){
		mContext = context;
	}
	/**
	 * Lazily creates one instance; on later calls the context argument is ignored and the first
	 * one is kept.
	 */
	public static AudioSyncHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AudioSyncHandler(context);
        }

        return mInstance;
    }
	
	public void init() {
    	SyncDataManager.getInstance().add("RP_AUDIO", new AudioActionJob(mContext));
    }
	/**
     * 设置更新数据的监听器
     * */
    public void setOnSyncDateUpdateListener(SyncJob.OnUpdateListener listener) {
    	
    	SyncDataManager.getInstance().bindUpdateListener("RP_AUDIO", listener);
    }
    
	public void refresh(){
		SyncDataManager.getInstance().refresh("RP_AUDIO");
	}
	
	
	
	private class AudioActionJob extends SyncJob implements DataNotificationListener{
	
		private AudioAction mAudioAction;
		private Context mContext;

		public AudioActionJob(Context context) {
			this.mContext = context;
			mAudioAction = AudioAction.getInstance(mContext);
			mAudioAction.setDataNotificationListener(this);
		}

		@Override
		public void fetchData() {
			mAudioAction.startScan();
		}

		@Override
		public void startNotify(Object result) {
			runNotifyData(result);
		}

		@Override
		public void endNotify(Object result) {
			// End-of-scan results take the same path as start results, so listeners see both as
			// ordinary data notifications.
			startNotify(result);
		}
		
	}
}
