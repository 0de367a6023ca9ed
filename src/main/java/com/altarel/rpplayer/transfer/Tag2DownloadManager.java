/*
 * Keeps one background polling thread per connected download device, plus one for a fixed virtual
 * cloud device. Each thread hands tagged downloads stored by DownloadMIProvider to that device or
 * to the cloud service, then tracks their progress. The singleton registers as the
 * DeviceStatusTracker listener, so connect, address-change and disconnect events start, update and
 * stop the threads held in a map keyed by instance ID, and logout tears them all down. Each thread
 * loops: it marks INIT rows as POSTED and sends a trigger request, polls status for rows in
 * progress, writes results back to the provider, and drains its cancel lists. Cloud work is held
 * to one active item by an in-progress flag that failed triggers, status callbacks and
 * finishVirtualCloud clear.
 */
package com.altarel.rpplayer.transfer;

import android.content.Context;
import android.database.Cursor;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.http.action.cloud.MediaDeleteRequest;
import com.altarel.rpplayer.http.action.cloud.VideoItemMediaInfoRequest;
import com.altarel.rpplayer.http.action.cloud.webdownload.CloudCancelDownloadRequest;
import com.altarel.rpplayer.http.action.cloud.webdownload.CloudGetDownloadStatusRequest;
import com.altarel.rpplayer.http.action.cloud.webdownload.CloudTag2DownloadRequest;
import com.altarel.rpplayer.http.action.device.webdownload.GetDownloadStatusRequest;
import com.altarel.rpplayer.http.action.device.webdownload.PCCancelDownloadRequest;
import com.altarel.rpplayer.http.action.device.webdownload.TriggerDownloadRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.CloudTagDownloadItem;
import com.altarel.rpplayer.http.pojo.pc.DeviceDownloadItemInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceDownloadList;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.entity.PCDeviceInfo;
import com.altarel.rpplayer.library.provider.DownloadMIProvider;
import com.altarel.rpplayer.tracker.DeviceStatusTracker;
import com.altarel.rpplayer.util.BaseThread;
import com.altarel.rpplayer.util.Connectivity;
import com.altarel.rpplayer.util.FileUtil;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class Tag2DownloadManager implements DeviceStatusTracker.Listener{
	private static final String TAG = Tag2DownloadManager.class.getSimpleName();
	private final Context mContext;
	private static Tag2DownloadManager INSTANCE;
	/**
	 * Every read and write of this map, including those from tracker callbacks and cancelDownload
	 * callers, happens inside synchronized (mMap).
	 */
	private HashMap<String, DeviceDownloadThread> mMap = new HashMap<String, DeviceDownloadThread>();
	/**
	 * Shared by all device threads; the first thread to run fetches it lazily, and a loop pass
	 * does no work while it is still null.
	 */
	DownloadMIProvider mProvider = null;
	
	private Tag2DownloadManager(Context context) {
		mContext = context;
		DeviceStatusTracker.getInstance().setListener(this);
		LogUtil.d(TAG, "Tag2DownloadManager create new instance");
		// virtual cloud download device
		PCDeviceInfo vcloudr = new PCDeviceInfo();
		vcloudr.setInstanceName(context.getString(R.string.realplayer_cloud));
		// The fixed ID "rpcloudt2d" is what the run loop, cancelDownload and finishVirtualCloud
		// compare against to choose cloud requests over device requests.
		vcloudr.setInstanceID("rpcloudt2d");
		DeviceDownloadThread vcloudt = new DeviceDownloadThread(vcloudr);
		vcloudt.start();
		mMap.put(vcloudr.getInstanceID(), vcloudt);
	}
	
	/**
	 * The context is used only when no instance exists yet; later calls return the existing
	 * manager and ignore the argument.
	 */
	public synchronized static Tag2DownloadManager getInstance(Context context) {
		if(INSTANCE == null) {    	
			INSTANCE = new Tag2DownloadManager(context);
		}
		return INSTANCE;
	}
	
	public synchronized static Tag2DownloadManager getInstance() {
		if(INSTANCE == null) {    	
			INSTANCE = new Tag2DownloadManager(MyApplication.getInstance().getApplicationContext());
		}
		return INSTANCE;
	}
	
	/**
	 * Stops every thread, empties the map and nulls INSTANCE, so the next getInstance call builds
	 * a new manager, which starts a fresh virtual cloud thread.
	 */
	public void release() {
		synchronized (mMap) {
			if(!mMap.isEmpty()) {
				Iterator<Map.Entry<String, DeviceDownloadThread>> iter = mMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, DeviceDownloadThread> entry = iter.next();
					entry.getValue().stop();
				}
				mMap.clear();
			}
			INSTANCE = null;
		}
	}
	
	/**
	 * Only queues the id on the device's thread, which performs the cancel on its next loop pass;
	 * an unknown deviceID is ignored without logging.
	 */
	public void cancelDownload(String deviceID, String miid) {
		synchronized (mMap) {
			DeviceDownloadThread item = mMap.get(deviceID);
			if (item != null) {
				LogUtil.d(TAG, deviceID + " " + item.mDevice.getInstanceName() + " cancelDownload id=" + miid + " " + item.mDevice.getBaseURL());
				item.cancelDownload(deviceID.equals("rpcloudt2d"), miid);
			}
		}
	}

	/**
	 * Sends a DELETE for the cloud download; both outcomes are only logged and no database row is
	 * touched here.
	 */
	private void doCancelVCDownload(final String id) {
		LogUtil.d(TAG, "doCancelVCDownload(id=" + id + ") begin");  
		new CloudCancelDownloadRequest(id).fetchDataByDelete(new RPCoreRequest.Executor() {  
			@Override  
			public void response(String body, int code) {  
				LogUtil.d(TAG, "doCancelVCDownload(id=" + id + ") end code=" + code + " body:" + body);
			}  
			@Override  
			public void error(String message, int code) {  
				LogUtil.d(TAG, "doCancelVCDownload(id=" + id + ") end err=" + code + " " + message);
			}  
		});  
	}
	
	/**
	 * Builds a media item carrying only the id and sends a delete request for it; the outcome is
	 * only logged.
	 */
	private void doDeleteVCloudItem(final String id) {
		CloudMediaInfo.MediaItem media = new CloudMediaInfo.MediaItem();
		media.setMediaId(id);
		new MediaDeleteRequest(media).fetchDataByDelete(new RPCoreRequest.Executor() {  
			@Override  
			public void response(String body, int code) {  
				LogUtil.d(TAG, "doDeleteVCloudItem(id=" + id + ") end code=" + code + " body:" + body);
			}  
			@Override  
			public void error(String message, int code) {  
				LogUtil.d(TAG, "doDeleteVCloudItem(id=" + id + ") end err=" + code + " " + message);
			}  
		});  
	}
	
	/**
	 * Clears the cloud thread's in-progress flag so its next pass may trigger the next INIT row.
	 * It then deletes the server media item when deleteServerItem is true, or else cancels the
	 * server download if the id is valid. For example, a status -1 reply leads to
	 * finishVirtualCloud(false, id), which sends a cancel request.
	 */
	public void finishVirtualCloud(boolean deleteServerItem, String id) {
		DeviceDownloadThread vthread;
		synchronized (mMap) {
			vthread = mMap.get("rpcloudt2d");
		}
		// The thread is looked up under the map lock, but the flag is written after the lock is
		// released.
		if (vthread != null) {
			vthread.mInProgress = false;
		}
		if(deleteServerItem) {
			doDeleteVCloudItem(id);
		} else if (StringUtil.isStringValid(id)) {
			doCancelVCDownload(id);
		}
	}
	
	@Override
	public void connected(DevicePingEntity entity) {
		if (entity == null) {
			return;
		}

		PCDeviceInfo pc = new PCDeviceInfo(entity);
		synchronized (mMap) {
			DeviceDownloadThread qItem = mMap.get(pc.getInstanceID());
			// A repeated connect event for an ID already in the map does not start a second
			// thread.
			if(qItem != null) {
				//already in
				LogUtil.d(TAG, entity.getInstanceName() + " already connected, ip:" + entity.getInstanceIp());
			} else {
				//new online device
				LogUtil.d(TAG, entity.getInstanceName() + " connected, ip:" + entity.getInstanceIp());
				DeviceDownloadThread downloadThread = new DeviceDownloadThread(pc);
				downloadThread.start();
				mMap.put(entity.getInstanceId(), downloadThread);
			}
		}
	}
	
	@Override
	public void addrChanged(DevicePingEntity entity) {
		if (entity == null) {
			return;
		}

		PCDeviceInfo pc = new PCDeviceInfo(entity);
		synchronized (mMap) {
			LogUtil.d(TAG, entity.getInstanceName() + " connected+address update, ip:" + entity.getInstanceIp());
			DeviceDownloadThread qItem = mMap.get(entity.getInstanceId());
			// Replacing mDevice in place keeps the running thread and its queued cancels; later
			// loop passes and requests use the new address.
			if(qItem != null) {
				//already in, update this
				qItem.mDevice = pc;
			} else {
				//not find in map
				LogUtil.w(TAG, "not find this device ==" + entity.toString());
			}
		}
	}

	@Override
	public void disconnected(DevicePingEntity entity) {
		synchronized (mMap) {
			LogUtil.d(TAG, entity.getInstanceName() + "disconnected, ip:" + entity.getInstanceIp());
			DeviceDownloadThread item = mMap.get(entity.getInstanceId());
			if (item != null) {
				// After removal, a later connected event for the same ID creates and starts a new
				// thread.
				item.stop();
				mMap.remove(entity.getInstanceId());
			}
		}
	}

	@Override
	public void logout() {
		release();
	}
	
	class DeviceDownloadThread extends BaseThread {

		public static final long DELAY_5s 		= 5 * 1000;			// 5s
		public static final long DELAY_10s 		= 10 * 1000;		// 10s
		public static final long DELAY_30s 		= 10 * 1000;		// 10s
		public static final long DELAY_60s 		= 60 * 1000;		// 60s
		
		private final String POSTED = Integer.toString(8001);
		private final String INIT = Integer.toString(8000);
		/**
		 * Id of the row currently being handled; the run loop overwrites it for each cursor row.
		 */
		private String mMID;
		private PCDeviceInfo mDevice;
		/**
		 * Filled by cancelDownload on caller threads and drained by the run loop; each list is
		 * guarded by its own monitor.
		 */
		private LinkedList<String> mCancelList = new LinkedList<String>();
		private LinkedList<String> mVCCancelList = new LinkedList<String>();
		/**
		 * Read and written by the loop thread, by network callbacks and by finishVirtualCloud.
		 */
		private boolean mInProgress = false;	//true for cloud download in progress.
		
		DeviceDownloadThread(PCDeviceInfo device) {
			mDevice = device;
		}
		
		@Override
		protected String getThreadName() {
			return mDevice.getInstanceName() + "#td";
		}
		
		@Override
		public void run() {
			if(mProvider == null) {
				mProvider = DownloadMIProvider.getInstance(mContext);
			}
			while (mIsRunning) {
				// While offline or without a provider, the thread sleeps 10s and retries fetching
				// the provider.
				if(Connectivity.isConnected(mContext) && mProvider != null) {
					final String deviceID = mDevice.getInstanceID();
					final boolean isCloudDevice = deviceID.equals("rpcloudt2d");
					// Stays at 10s unless some row in the doing list needs a status check, which
					// shortens the wait to 5s.
					long delay = DELAY_10s;
					Cursor todo = mProvider.queryTag2DownloadTodoList(INIT, deviceID);
					
					todo.moveToFirst();
					int count = todo.getCount();
					if (count > 0) {
						do {
							if(isCloudDevice && mInProgress){
								break; //we only need trigger a download as the while loop will do the status check. 
							}
							mMID = todo.getString(todo.getColumnIndex("mi_id"));
							final String tagURL = todo.getString(todo.getColumnIndex("mi_url"));
							final String createdate = todo.getString(todo.getColumnIndex("_CREATE_DATE"));
							LogUtil.d(TAG, "post-check miid:" + mMID + " " + deviceID);
							// Only a result of 1 or more triggers a request; otherwise the row is
							// only logged and left as it was.
							long result = mProvider.updateTag2DownloadItemStatus(mMID, deviceID, POSTED);
							LogUtil.d(TAG, "post-update item check=" + result + " " + mMID + " " + deviceID + " " + tagURL);
							if(result >= 1) {
								if(deviceID.equals("rpcloudt2d")) {
									// Setting the flag before the asynchronous request keeps
									// further rows from being triggered until the callback or
									// finishVirtualCloud clears it.
									if(!mInProgress) {
										mInProgress = true;
										triggerCloudDownload(tagURL, mMID, createdate);
									}
								} else {
									triggerDownload(tagURL, mMID);
								}
							} else {
								LogUtil.w(TAG, "error tagdown no record with miid=" + mMID + " url:" + tagURL);
							}
						} while (todo.moveToNext());
					}
					todo.close();
					
					//check status
					Cursor result = mProvider.queryTag2DownloadDoingList(deviceID);
					result.moveToFirst();
					boolean checking = false;
					int tCount = result.getCount();
					if (tCount > 0) {
						do {
							mMID = result.getString(result.getColumnIndex("mi_id"));
							int status = result.getInt(result.getColumnIndex("mi_status"));
							final String createdate = result.getString(result.getColumnIndex("_CREATE_DATE"));
							// Selects rows to poll: for example status 50 or -2 is checked, while
							// 2, -1 and 100 are skipped.
							if(status != 2 && ((status >= 0 && status < 100) || status == -2)) {
								if(deviceID.equals("rpcloudt2d")) {
									//don't need status update for in init.
									if(status != 8000) {
										getCloudDownloadStatus(mMID, createdate);
									}
								} else {
									getDownloadStatus(Integer.valueOf(mMID));
								}
								checking = true;
							} else {
								LogUtil.d(TAG, "skip status update id=" + mMID + " status=" + status);
							}
						} while (result.moveToNext());
						if(checking) {
							delay = DELAY_5s;
						}
					}
					result.close();
					
					// Sleeps only when both cancel lists are empty; otherwise it drains them and
					// waits a fixed 5s.
					if(mCancelList.isEmpty() && mVCCancelList.isEmpty()){
						sleep(delay);
					} else {
						//cancel item
						synchronized (mCancelList) {
							// Iterating under the list's lock makes concurrent cancelDownload
							// callers wait until the drain is done.
							for(String miid: mCancelList) {
								doCancelDownload(miid);
							}
							mCancelList.clear();
						}
						
						synchronized (mVCCancelList) {
							for(String miid: mVCCancelList) {
								// Each cloud cancel removes the local row first, then asks the
								// server to cancel and frees the in-progress slot.
								mProvider.deleteByMiID(miid);
								doCancelVCDownload(miid);
								mInProgress = false;
							}
							mVCCancelList.clear();
						}
						//delay 5s, UI may update
						sleep(DELAY_5s);
					}
				} else {
					sleep(DELAY_10s);
					if(mProvider == null) {
						mProvider = DownloadMIProvider.getInstance(mContext);
					}
				}
			}
		}
		
		/**
		 * The id must parse as an int; if not, the stack trace is printed and no request is sent.
		 */
		private void doCancelDownload(final String id) {
			LogUtil.d(TAG, "doCancelDownload(id=" + id + ") begin");
			int downloadId = 0;
			try {
				downloadId = Integer.parseInt(id);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return;
			}
			
			new PCCancelDownloadRequest(mDevice, downloadId).fetchDataByDelete(new RPCoreRequest.Executor() {
				@Override
				public void response(String body, int code) {
					LogUtil.d(TAG, "doCancelDownload(id=" + id + ") end code=" + code + " body:" + body);
				}
				@Override
		    	public void error(String message, int code) {
					LogUtil.d(TAG, "doCancelDownload(id=" + id + ") end err=" + code + " " + message);
		    	}
			});
		}
		
		/**
		 * A 2xx reply hands the body to didDownload, which replaces the row; any other code or a
		 * request error calls errorRestore so the next pass retries.
		 */
		public void triggerDownload(final String url, final String miid) {
			//use POST to trigger download
			new TriggerDownloadRequest(mDevice, url).fetchDataByPost(new RPCoreRequest.Executor() {  
				@Override  
				public void response(String body, int code) {
					if(code >= 200 && code < 300) {
						didDownload(url, miid, body);
			       	} else {
			       		LogUtil.w(TAG, "tagDownload error in response code=" + code + " body:" + body);
			       		errorRestore(url, miid);
			       	}
				}  
				
				@Override  
				public void error(String message, int code) {
					LogUtil.w(TAG, "tagDownload error code=" + code + " msg:" + message);
					errorRestore(url, miid);
				}  
			});  
		}
		
		/**
		 * Same flow as triggerDownload, but against the cloud service; success keeps mInProgress
		 * set so no second cloud item is triggered.
		 */
		public void triggerCloudDownload(final String url, final String miid, final String createDate) {
			//use POST to trigger download
			LogUtil.d(TAG, "triggerCloudDownload " + miid);
			new CloudTag2DownloadRequest(url).fetchDataByPost(new RPCoreRequest.Executor() {  
				@Override  
				public void response(String body, int code) {
					if(code >= 200 && code < 300) {
						didCloudDownload(url, miid, body, createDate);
						mInProgress = true;
			       	} else {
			       		LogUtil.w(TAG, "tagDownload error in response code=" + code + " body:" + body);
			       		errorRestore(url, miid);
			       	}
				}  
				@Override  
				public void error(String message, int code) {
					LogUtil.w(TAG, "tagDownload error code=" + code + " msg:" + message);
					errorRestore(url, miid);
				}  
			});  
		}

		/**
		 * Returns the row to INIT and clears mInProgress; on a non-cloud thread the flag is not
		 * read by the loop.
		 */
		private void errorRestore(String url, String miid) {
			String deviceID = mDevice.getInstanceID();
			long result = mProvider.updateTag2DownloadItemStatus(miid, deviceID, INIT);
			LogUtil.d(TAG, "errorRestore check ret=" + result + " miid:" + miid + " device:" + mDevice.getInstanceName() + " url:" + url);
			mInProgress = false;
		}
		
		/**
		 * Parses the device's reply, deletes the tag row for miid and inserts a sync row built
		 * from the id, status and quality the device returned.
		 */
		private void didDownload(String url, String miid, String body) {
			DeviceDownloadItemInfo item = GsonUtil.fromJson(body, DeviceDownloadItemInfo.class);
			LogUtil.d(TAG, "td succeed: id=" + item.getId() + " percent:" + item.getPercent() + " url:" + item.getUrl() + " status: " + item.getStatus());
			// remove old record
			int ret = mProvider.deleteByMiID(miid);
			LogUtil.d(TAG, "delete item check=" + ret + " " + miid + " " + mDevice.getInstanceID() + " url:" + url);
			// update sync db, not need update status here
			mProvider.insertforSyncUp("1", String.valueOf(item.getId()), mDevice.getInstanceID(), mDevice.getInstanceName(), url, String.valueOf(item.getStatus()), String.valueOf(item.getDownloadQuality()), null);
		}
		/**
		 * Same as didDownload for a cloud reply, but the original creation date is carried into
		 * the new sync row.
		 */
		private void didCloudDownload(String url, String miid, String body, String createDate) {
			LogUtil.d(TAG, "didCloudDownload " + miid);
			CloudTagDownloadItem item = GsonUtil.fromJson(body, CloudTagDownloadItem.class);
			LogUtil.d(TAG, "td succeed: id=" + item.getId() + " percent:" + item.getPercent() + " url:" + item.getUrl() + " status: " + item.getStatus());
			// remove old record
			int ret = mProvider.deleteByMiID(miid);
			LogUtil.d(TAG, "delete item check=" + ret + " " + miid + " " + mDevice.getInstanceID() + " url:" + url);
			// update sync db, not need update status here
			mProvider.insertforSyncUp("1", String.valueOf(item.getId()), mDevice.getInstanceID(), mDevice.getInstanceName(), url, String.valueOf(item.getStatus()), String.valueOf(item.getDownloadQuality()), createDate);
		}
		
		/**
		 * Uses only the first entry of the returned list; an empty or unparsable body changes
		 * nothing, and errors are only logged.
		 */
		private void getDownloadStatus(final int miid) {
			new GetDownloadStatusRequest( mDevice, miid).fetchDataByGet(new RPCoreRequest.Executor() {  
				@Override  
				public void response(String body, int code) {
					DeviceDownloadList statuslist = GsonUtil.fromJson(body, DeviceDownloadList.class);
					if(statuslist != null && statuslist.getResults() != null && statuslist.getResults().size() != 0) {
						DeviceDownloadList.Item item = statuslist.getResults().get(0);
						//update db
						mProvider.updateTag2DownloadStatus(String.valueOf(miid), mDevice.getInstanceID(), String.valueOf(item.getAssetID()), item.getTitle(), item.getStatus(), String.valueOf(item.getDownloadQuality()), item.getPercent());
					}
				}  
				@Override  
				public void error(String message, int code) {
					LogUtil.d(TAG, "getDownloadStatus for error:" + message + " code=" + code + " id=" + miid);
				}  
			});
		}
		
		/**
		 * Writes the cloud reply's status and parsed percent to the row. Status 2 fetches the
		 * media info and hands the item to TransferCentre. Statuses -1, -2 and 4, any non-2xx
		 * reply and any request error end the job through finishVirtualCloud(false, miid).
		 */
		private void getCloudDownloadStatus(final String miid, final String createDate) {
			LogUtil.d(TAG, "getCloudDownloadStatus " + miid);
			new CloudGetDownloadStatusRequest(miid).fetchDataByGet(new RPCoreRequest.Executor() {  
				@Override  
				public void response(String body, int code) {
					if(code >= 200 && code < 300) {
						final CloudTagDownloadItem item = GsonUtil.fromJson(body, CloudTagDownloadItem.class);
						if(item == null) {
							return;
						}
						int percent = StringUtil.convertPercent(item.getPercent());
						mProvider.updateTag2DownloadStatus(item.getId(), mDevice.getInstanceID(), "", item.getTitle(), item.getStatus(), String.valueOf(item.getDownloadQuality()), percent);
						
						// Any negative status or status 4 frees the in-progress slot here, before
						// the branches below act on it.
						if((item.getStatus() < 0) || (4 == item.getStatus())) {
							mInProgress = false;
							LogUtil.d(TAG, "cloud tag2download finish with " + body);
						}
						
						//tag download finish.
						if(item.getStatus() == 2) {
							new VideoItemMediaInfoRequest(item.getId()).fetchDataByGet(new RPCoreRequest.Executor() {  
								@Override  
								public void response(String body, int code) {
									if(code >= 200 && code < 300) {
										CloudMediaInfo.MediaItem media = GsonUtil.fromJson(body, CloudMediaInfo.MediaItem.class);
										if(media != null && StringUtil.isStringValid(media.getMediaId())) {
											//remove DB item
											mProvider.deleteByMiID(item.getId());
											//rename fileName
											media.setFileName(media.getTitle() + FileUtil.getExtension(media.getFileName()));
											media.setDeviceType("rpcloudt2d");
											//add cloud download item same as cloud download.
											TransferCentre.getInstance(mContext).addVirtualCloudDownload(media, mDevice.getInstanceID(), mDevice.getInstanceName(), createDate);
											// Returning here skips the finishVirtualCloud call
											// below, so no server cancel is sent for an item that
											// was handed over.
											return;
										}
									}
									finishVirtualCloud(false, miid);
								}
								@Override
								public void error(String message, int code) {
									finishVirtualCloud(false, miid);
								}
							});
						} else if(item.getStatus() == -1 || item.getStatus() == -2 || item.getStatus() == 4) {
							finishVirtualCloud(false, miid);
							LogUtil.d(TAG, "cloud tag2download failed " + item.getStatus());
						}
					} else {
						LogUtil.w(TAG, "tagDownload error in response code=" + code + " body:" + body);
						finishVirtualCloud(false, miid);
					}
				}  
				@Override  
				public void error(String message, int code) {
					LogUtil.d(TAG, "getCloudDownloadStatus for error:" + message + " code=" + code + " id=" + miid);
					finishVirtualCloud(false, miid);
				}  
			});
		}		
		
		/**
		 * Chooses the cloud or device list by the flag; the run loop performs the request, so the
		 * caller never blocks on the network.
		 */
		public void cancelDownload(boolean isVirtualCloudDownload, String miid) {
			//async add into delete list, will be delete in running loop
			if(isVirtualCloudDownload) {
				synchronized (mVCCancelList) {
					mVCCancelList.add(miid);
				}
			} else {
				synchronized (mCancelList) {
					mCancelList.add(miid);
				}
			}
		}
	}
}
