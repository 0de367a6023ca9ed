/*
 * Keeps one PC's media list in step with the local database through a sync job whose key ends in
 * the PC's instance id. The constructor registers the job with forceRefresh set, so fetches go
 * straight to the full media request until autoSync clears the flag. After that, each fetch first
 * asks the PC for its modDate and downloads the list only when it differs from mModDate, while
 * setOrderBy sets the flag again. clear zeroes mModDate so the next check reloads, and release
 * removes the job from the manager.
 */
package com.altarel.rpplayer.sync;

import android.content.Context;

import com.google.gson.Gson;
import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.http.action.device.MediaInfoRequest;
import com.altarel.rpplayer.http.action.device.PCMediaInfoStatusRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.http.pojo.pc.PCModDateEntity;
import com.altarel.rpplayer.library.PCLibrary;
import com.altarel.rpplayer.library.action.PCAction;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.core.SyncDataManager;
import com.altarel.rpplayer.sync.core.SyncJob;
import com.altarel.rpplayer.ui.common.RPSortType;

import java.util.List;

/**
 * PC端媒体信息同步：
 * 强制刷新时直接获取PC端的多媒体信息；
 * 否则先获取modDate，仅在modDate发生变化时才重新获取PC端的多媒体信息，
 * 并同步到本地数据库，有更新时通过回调通知到UI层
 * */
public class PCDeviceMediaInfoSyncHandler {

	private Context mContext;
	
	private DevicePingEntity mEntity;
	/** 排序方式 */
	private RPSortType mSort ;
	/** 记录modDate是否发生变化 */
	private long mModDate;

	/** 同步任务标识 */
	private String mIdentifier;
	/** 是否需要强制刷新 */
	private boolean forceRefresh;
	
	public PCDeviceMediaInfoSyncHandler(Context context, DevicePingEntity entity) {
		mSort = RPSortType.DATE;
		this.forceRefresh = true;
		this.mContext = context;
		// setDevicePingEntity has to run first because startSyncPC registers the job under the
		// mIdentifier it builds.
		setDevicePingEntity(entity);
		startSyncPC();
	}
	
	/** 设置排序方式 */
    public void setOrderBy(RPSortType orderBy){
    	forceRefresh = true;
    	this.mSort = orderBy;
    }
    
    public RPSortType getOrderBy() {
    	return this.mSort;
    }
	
	/** 设置正在获取媒体信息的PC*/
	public void setDevicePingEntity(DevicePingEntity entity) {
		mEntity = entity;
		// For example, instance id abc gives "RP_PC_DEVICE_MEDIA_INFO-abc"; the job itself is
		// added only in the constructor.
		mIdentifier = "RP_PC_DEVICE_MEDIA_INFO-" + mEntity.getInstanceId();
	}
	
	/** 初始化同步接口 */
	private void startSyncPC() {
		// 只做初始化工作
		SyncDataManager.getInstance().add(mIdentifier, new PCMediaInfoJob());
	}

	/** 设置更新数据的监听器 */
    public void setOnSyncDateUpdateListener(SyncJob.OnUpdateListener listener) {
    	SyncDataManager.getInstance().bindUpdateListener(mIdentifier, listener);
    }
    
    /** 刷新数据 */
    public void refresh(){
    	SyncDataManager.getInstance().refresh(mIdentifier);
    }
    
    /** 自动同步不会强制刷新 */
    public void autoSync(){
    	this.forceRefresh = false;
    	refresh();
    }
    
    /** 复位数据 */
    public void clear(){
    	SyncDataManager.getInstance().emptyData(mIdentifier);
    	// Zero differs from any nonzero modDate the PC reports, so the next autoSync reloads the
    	// list.
    	mModDate =0;
    }
    
    /** 释放同步任务 */
    public void release(){
    	mSort  = RPSortType.DATE;
    	SyncDataManager.getInstance().removeJob(mIdentifier);
    }
	
	private class PCMediaInfoJob extends SyncJob {

		public PCMediaInfoJob() {
		}
		
		@Override
		public void fetchData() {
			if(!UserManager.getInstance().isLogin()){
				return;
			}
			
			if (forceRefresh){
				fetchCloudMediaInfo();
				return;
			}
			
			// 获取modDate
			PCMediaInfoStatusRequest request = new PCMediaInfoStatusRequest(mEntity);	
			
			request.fetchDataByGet(new RPCoreRequest.Executor() {
				@Override
				public void response(String resultJson, int resultCode) {
					PCModDateEntity entity = new Gson().fromJson(resultJson, PCModDateEntity.class);
					// forceRefresh is tested again because setOrderBy can set it while the modDate
					// request is in flight.
					if (mModDate == entity.getModDate() && !forceRefresh) {	
						// 相等 不作处理
						runJobDone();
					} else {
						// modDate is stored before starting the fetch; if that fetch fails it is
						// cleared so the next check reloads.
						mModDate = entity.getModDate();	
						// 不等于 同步pc数据
						fetchCloudMediaInfo();
					}
				}

				@Override
				public void error(String error, int resultCode) {
					// Zeroing mModDate makes the next successful check download the list; the code
					// tested below is the one treated as unauthorized, and other failures name the
					// PC in a connection message.
					mModDate = 0;
					// 未授权
					if (resultCode == -10838) {
						runError(mContext.getString(R.string.pc_resolve_unauthorized));	
					} else {
						runError(mContext.getString(R.string.failed_to_connect) + " " + mEntity.getInstanceName());	
					}
				}
			});
		}
		
		private void fetchCloudMediaInfo() {
			MediaInfoRequest request = new MediaInfoRequest(mEntity, mSort);		
			
			request.fetchDataByGet(new RPCoreRequest.Executor() {
				@Override
				public void response(String resultJson, int resultCode) {
					
					DeviceMediaInfo devices = new Gson().fromJson(resultJson, DeviceMediaInfo.class);
					List<DeviceMediaInfo.MediaInfo> lists = devices.getResults();			
					// The list goes to PCLibrary for this instance before the database sync,
					// whether or not anything changed.
					PCLibrary.getInstance().updateVideoList(mEntity.getInstanceId(),lists);
					
					//更新数据或插入数据
					boolean isUpdateUI = PCAction.getInstance(mContext).syncData(mEntity.getInstanceId(),lists);
					// Listeners get data only when PCAction reports a change, but runJobDone is
					// signalled either way.
					if (isUpdateUI) {
						runNotifyData(lists);
					}
					
					runJobDone();
				}

				@Override
				public void error(String error, int resultCode) {
					mModDate = 0;
					runError(mContext.getString(R.string.failed_to_connect) + " " + mEntity.getInstanceName());	
				}
			});
		}
	}

}
