/*
 * Pages through the logged-in user's cloud media list as the sync job "RP_CLOUD_MEDIA_INFO",
 * merging each page into local storage and passing it to the bound listener. The singleton holds
 * the request offset and sort order, which the inner job reads at each fetch, so setOrderBy and
 * the offset chosen by refresh or nextPage apply to the next request. refresh restarts at offset
 * 0, while nextPage continues from the offset recorded after the last parsed response.
 */
package com.altarel.rpplayer.sync;

import android.content.Context;

import com.google.gson.Gson;
import com.altarel.rpplayer.http.action.cloud.CloudMediaInfoRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.library.action.CloudAction;
import com.altarel.rpplayer.library.provider.CloudProvider;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.core.SyncDataManager;
import com.altarel.rpplayer.sync.core.SyncJob;
import com.altarel.rpplayer.ui.common.RPSortType;
import com.altarel.rpplayer.util.LogUtil;

/**
 * 用于处理云端的视频列表
 * */
public class CloudMediaInfoSyncHandler {
	private static final String TAG = "CloudMediaInfoSyncHandler";

	private Context mContext;
	private static CloudMediaInfoSyncHandler mInstance;

	/**
	 * start is sent with the request; nextStart is the offset just past the last page received.
	 */
	private int start;
	private int nextStart;
	private RPSortType orderBy = RPSortType.DATE;
	
	private CloudMediaInfoSyncHandler(Context context) {
		this.mContext = context;
	}
	
	public static CloudMediaInfoSyncHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CloudMediaInfoSyncHandler(context);
        }
        return mInstance;
    }
	
    public void init() {
    	SyncDataManager.getInstance().add("RP_CLOUD_MEDIA_INFO", new CloudJob());
    }
    
    /**
     * 设置更新数据的监听器
     * */
    public void setOnSyncDateUpdateListener(SyncJob.OnUpdateListener listener) {
    	
    	SyncDataManager.getInstance().bindUpdateListener("RP_CLOUD_MEDIA_INFO", listener);
    }
    
    /** 刷新数据 */
    public void refresh() {
    	this.start = 0;
    	SyncDataManager.getInstance().refresh("RP_CLOUD_MEDIA_INFO");
    }
    
    /** 设置排序方式 */
    public void setOrderBy(RPSortType orderBy){
    	this.orderBy = orderBy;
    }
    
    /**
     * 获取下一页数据
     * 
     */
    public void nextPage(){
    	// Advances start past the results already received, then fetches from that offset.
    	this.start = nextStart;
    	SyncDataManager.getInstance().refresh("RP_CLOUD_MEDIA_INFO");
    }
    
    public void clear(){
    	SyncDataManager.getInstance().emptyData("RP_CLOUD_MEDIA_INFO");
    }
    
    
    
	/**云端处理类*/
	private class CloudJob extends SyncJob {

		@Override
		public void fetchData() {
			// Without a login the job returns without reporting done or an error.
			if(!UserManager.getInstance().isLogin()){
				return;
			}
			
			CloudMediaInfoRequest request = new CloudMediaInfoRequest(start,orderBy);
			
			request.fetchDataByGet(new RPCoreRequest.Executor() {
				@Override
				public void response(String resultJson, int resultCode) {
					
					Gson gson = new Gson();
					CloudMediaInfo cloudInfo = gson.fromJson(resultJson, CloudMediaInfo.class);
					
					// A null parse is only logged; an empty page, at any offset, deletes every
					// cloud row; other pages are merged through CloudAction.
					if (cloudInfo == null) {
						LogUtil.i(TAG, "Cannot get cloud media library");
					} else if (cloudInfo.getResults().size() == 0) {
						//清空
						CloudProvider.getInstance(mContext).deleteAll();
					} else {
						// 更新数据或插入数据
						CloudAction.getInstance(mContext).syncData(cloudInfo.getResults());
					}
					// For example, start 20 with 10 results gives nextStart 30; a null result
					// leaves it alone but is still passed to the listener before the job is marked
					// done.
					if (cloudInfo != null) {
						nextStart = start + cloudInfo.getResults().size();
					}
					runNotifyData(cloudInfo);
					
					runJobDone();
				}

				@Override
				public void error(String error, int resultCode) {
					// A failure leaves nextStart as it was.
					runError(error);
				}
			});
		}
	}

}
