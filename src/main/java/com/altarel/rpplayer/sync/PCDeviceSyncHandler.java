/*
 * Builds the user's PC lists from the cloud device list: each PC device is pinged on its network
 * interfaces, checked for a library and for a login on the PC, and then recorded in the device
 * provider. One sync job under "RP_PC_DEVICE" does the work, and the singleton binds its own
 * fan-out listener to that key so every listener added through setOnSyncDateUpdateListener
 * receives the job's start, data, done and error events. mDeviceList and mPCList accumulate by id
 * across syncs, while mActivePCList is replaced each sync by the PCs that passed every check.
 * Pings run in parallel on a cached thread pool, but devices are handled one after another.
 */
package com.altarel.rpplayer.sync;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.altarel.rpplayer.http.action.cloud.DevicesRequest;
import com.altarel.rpplayer.http.action.cloud.StartRelayRequest;
import com.altarel.rpplayer.http.action.device.PCMediaInfoStatusRequest;
import com.altarel.rpplayer.http.action.device.PingRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.http.pojo.pc.DeviceEntity;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.provider.PCDeviceProvider;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.core.SyncDataManager;
import com.altarel.rpplayer.sync.core.SyncJob;
import com.altarel.rpplayer.util.CloudUtil;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PCDeviceSyncHandler {
	private static final String TAG = "PCDeviceSyncHandler";

	private static PCDeviceSyncHandler mInstance;
	private Context mContext;
	private List<SyncJob.OnUpdateListener> mListenerList;
	private List<DevicePingEntity> mPCList;
	private List<DevicePingEntity> mActivePCList;
	private List<DeviceEntity> mDeviceList;

	private ExecutorService mExecutor = Executors.newCachedThreadPool();
	/**
	 * init binds this to the job; it forwards each event to the listeners in mListenerList in the
	 * order they were added, so setOnSyncDateUpdateListener only appends to that list.
	 */
	private SyncJob.OnUpdateListener updateListener = new SyncJob.OnUpdateListener() {

		@Override	
		public void start(String identify) {
			for(SyncJob.OnUpdateListener mListener : mListenerList){
				mListener.start(identify);
			}
		}

		@Override
		public void notifyData(String identify, Object data) {
			for(SyncJob.OnUpdateListener mListener : mListenerList){
				mListener.notifyData(identify, data);
			}
		}

		@Override
		public void jobDone(String identify) {
			for(SyncJob.OnUpdateListener mListener : mListenerList){
				mListener.jobDone(identify);
			}
		}

		@Override
		public void error(String identify, String error) {
			for(SyncJob.OnUpdateListener mListener : mListenerList){
				mListener.error(identify, error);
			}
		}
		
	};

	private PCDeviceSyncHandler(Context context) {
		mContext = context;
		mPCList = new ArrayList<DevicePingEntity>();
		mActivePCList = new ArrayList<DevicePingEntity>();
		mListenerList = new ArrayList<SyncJob.OnUpdateListener>();
		mDeviceList = new ArrayList<DeviceEntity>();
	}

	public static PCDeviceSyncHandler getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new PCDeviceSyncHandler(context);
		}

		return mInstance;
	}

	/**
	 * Registers the job and binds the fan-out listener under the same key; clear removes the job
	 * again.
	 */
	public void init() {
		SyncDataManager.getInstance().add("RP_PC_DEVICE",
				new PCDeviceJob(mContext));
		SyncDataManager.getInstance().bindUpdateListener("RP_PC_DEVICE",
				updateListener);
	}

	/**
	 * 设置更新数据的监听器
	 * */
	public void setOnSyncDateUpdateListener(SyncJob.OnUpdateListener listener) {
		mListenerList.add(listener);
	}

	/** 刷新数据 */
	public void refresh() {
		SyncDataManager.getInstance().refresh("RP_PC_DEVICE");
	}

	public void clear() {
		mPCList.clear();
		mActivePCList.clear();
		mDeviceList.clear();
		SyncDataManager.getInstance().removeJob("RP_PC_DEVICE");
	}

	/**
	 * 移除更新数据的监听器
	 */
	public void removeListener(SyncJob.OnUpdateListener listener) {
		mListenerList.remove(listener);
	}

	/**
	 * 获取PC列表
	 */
	public List<DevicePingEntity> getPCList() {
		return this.mPCList;
	}

	/**
	 * 获取可用的PC列表
	 */
	public List<DevicePingEntity> getActivePCList() {
		// mActivePCList is swapped for a new list at the end of each sync, so a reference taken
		// earlier keeps the previous sync's PCs; the other getters return lists that are updated
		// in place.
		return this.mActivePCList;
	}

	/**
	 * 获取设备列表
	 */
	public List<DeviceEntity> getDeviceList() {
		return this.mDeviceList;
	}

	/**
	 * Upserts by instance id: a matching entry is replaced at its position, otherwise the entity
	 * is appended, so one id never gets two entries through this method.
	 */
	private void addToPCList(DevicePingEntity entity) {
		boolean hasAdded = false;
		for (int i = 0; i < mPCList.size(); i++) {
			if (mPCList.get(i).getInstanceId()
					.equals(entity.getInstanceId())) {
				mPCList.set(i, entity);
				hasAdded = true;
				break;
			}
		}

		if (!hasAdded) {
			mPCList.add(entity);
		}
	}

	private void addToActivePCList(DevicePingEntity entity) {
		boolean hasAdded = false;
		for (int i = 0; i < mActivePCList.size(); i++) {
			if (mActivePCList.get(i).getInstanceId()
					.equals(entity.getInstanceId())) {
				mActivePCList.set(i, entity);
				hasAdded = true;
				break;
			}
		}

		if (!hasAdded) {
			mActivePCList.add(entity);
		}
	}

	private void removeFromActivePCList(DevicePingEntity entity) {
		for (int i = 0; i < mActivePCList.size(); i++) {
			DevicePingEntity item = mActivePCList.get(i);
			if (item.getInstanceId().equals(entity.getInstanceId())) {
				mActivePCList.remove(item);
			} 
		}
	}

	/**
	 * Same upsert by device id, skipping null slots; for example, device X returned again with new
	 * properties overwrites X at its old index.
	 */
	private void addToDeviceList(DeviceEntity entity) {
		boolean hasAdded = false;
		for (int i = 0; i < mDeviceList.size(); i++) {
			DeviceEntity item = mDeviceList.get(i);
	
			if( item == null){
				continue;
			}
			
			if (item.getId().equals(entity.getId())) {
				mDeviceList.set(i, entity);
				hasAdded = true;
				break;
			}
		}

		if (!hasAdded) {
			mDeviceList.add(entity);
		}
	}

	/**
	 * ping设备
	 * 
	 * @param deviceEntity
	 * @return 第一个ping成功的设备信息，都失败时返回null
	 */
	private DevicePingEntity pingDevice(DeviceEntity deviceEntity) {
		
		List<String> interfaces = deviceEntity.getInterfaces();
		// A device with no interfaces gets neither a ping nor a relay request.
		if (interfaces != null && interfaces.size() > 0) {
			
		} else {
			return null;
		}

		final String deviceId = deviceEntity.getId();
		DeviceEntity.Properties property = deviceEntity.getProperties();
		// Runnables on the pool cannot assign a local, so the first successful result is written
		// into this one-element array while holding pingEvent.
		final DevicePingEntity[] currentEntity = { null };// 实际使用的IP

		final Object pingEvent = new Object();

		for (int i = 0; i < interfaces.size(); i++) {
			final String host = interfaces.get(i);
			if(host.length() <= 8) {
				continue;
			}
			
			// 未登陆时暂不ping
			if (UserManager.getInstance().getUser() == null) {
				 // With no user, no ping starts, so the wait below runs its full 6 seconds before
				 // the relay step.
				 continue;
			}

			// Each interface is pinged on its own pool thread; each success wakes the waiting
			// thread, but only the first non-null result is kept.
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// ping interface
					DevicePingEntity entity = pingDeviceByIP(deviceId, host);
					if (entity == null) {
						LogUtil.i(TAG, "ping " + host + " is null");
						return;
					}

					synchronized (pingEvent) {
						// 优先获取第一个成功的信息 
						if (currentEntity[0] == null) {
							currentEntity[0] = entity;
						}
						pingEvent.notify();
					}

				}
			});
		}

		try {
			synchronized (pingEvent) {
				LogUtil.i(TAG, "synchronized: " + deviceId);
				// Waits at most 6000 ms; pings still running afterward finish on the pool, and
				// their results are not used.
				pingEvent.wait(6000);
			}

			// A success records the answering address on the DeviceEntity and returns without any
			// relay request.
			if (currentEntity[0] != null) {
				deviceEntity.setInterfaceused(currentEntity[0]
						.getInstanceIp());
				Log.d(TAG,"actual using ip:" + currentEntity[0].getInstanceIp());
				return currentEntity[0];
			}

		} catch (InterruptedException e) {
			// Interruption keeps the shared pool running for later syncs and restores the
			// interrupt flag.
			Thread.currentThread().interrupt();
			e.printStackTrace();
		}

		// 如果Properties已存在
		if (property != null) {
			// Only after every ping failed or timed out, and only for a device allowing both
			// out-of-home and relay access, is a relay start requested; its answer is just logged
			// and null is still returned, so the device counts as not ready in this sync.
			if (property.isOutHomeAccess() && property.isRelayAccess()) {
				// request start relay
				LogUtil.d(TAG, "start-relay-request");
				StartRelayRequest startReq = new StartRelayRequest(deviceId);
				startReq.fetchDataByPost(new RPCoreRequest.Executor() {
					@Override
					public void response(String resultJson, int resultCode) {
						LogUtil.d(TAG, "start-relay:" + resultJson + " code=" + resultCode);					
					}
					@Override
					public void error(String error, int resultCode) {
						LogUtil.d(TAG, "start-relay error:" + error + " code=" + resultCode);
					}
				});
			}
		}
		return null;
	}

	/**
	 * Ping 设备
	 */
	private DevicePingEntity pingDeviceByIP(String deviceId,
			String interfaceUrl) {
		try {
			// Runs on a pool thread and blocks on the request; a blank, non-JSON, unreadable or
			// failed response gives null, which the caller treats as a failed interface.
			PingRequest request = new PingRequest(deviceId, interfaceUrl);

			String result = request.fetchDataResponse();
			if (StringUtil.isStringValid(result) && GsonUtil.isJsonFormat(result)) {
				DevicePingEntity deviceV2 = GsonUtil.fromJson(result,
						DevicePingEntity.class);
				// The address that answered becomes the entity's instance IP, which pingDevice
				// copies to the DeviceEntity.
				deviceV2.setInstanceIp(interfaceUrl);
				return deviceV2;
			}
		} catch (IOException e) {
			LogUtil.w(TAG, "Ping device exception:" + e.getMessage());
		} catch (JsonSyntaxException e) {
			LogUtil.w(TAG, "Ping device exception:" + e.getMessage());
		}

		return null;
	}

	private boolean isUserLoginOnDevice(DevicePingEntity entity) {
		boolean isLogined = false;
		try {
			PCMediaInfoStatusRequest request = new PCMediaInfoStatusRequest(
					entity);
			// Blocking status request to the PC; CloudUtil judges the JSON, and an IOException
			// counts as not logged in.
			String result = request.fetchDataResponse();
			isLogined = CloudUtil.isUserLoginSuccessByJson(result);
		} catch (IOException e) {
			LogUtil.w(TAG, e.getMessage());
		}

		return isLogined;
	}

	private class PCDeviceJob extends SyncJob {

		private Context mContext;

		public PCDeviceJob(Context context) {
			this.mContext = context;
		}

		@Override
		public void fetchData() {
			// Without a login the job returns without reporting done or an error.
			if(!UserManager.getInstance().isLogin()){
				return;
			}
			
			new DevicesRequest().fetchDataByGet(new RPCoreRequest.Executor() {
				@Override
				public void response(String resultJson, int resultCode) {

					// The TypeToken keeps the element type so Gson builds DeviceEntity objects for
					// the list.
					Type type = new TypeToken<List<DeviceEntity>>() {}.getType();
					List<DeviceEntity> devices = GsonUtil.fromJson(resultJson,type);

					// 把设备数据更新到缓存 (an answer that comes after sign-out has no user to update)
					UserEntity user = UserManager.getInstance().getUser();
					if (user != null) {
						user.setDevices(devices);
					}
					
					// A null parse ends the callback without runJobDone, and mActivePCList keeps
					// its previous contents.
					if (devices == null) {
						return;
					}
					
					List<DevicePingEntity> newActivePCList = new ArrayList<DevicePingEntity>();

					for (DeviceEntity device : devices) {
						// Non-PC devices are neither stored nor reported.
						if (!device.isPCDevice()) {
							continue;
						}

						addToDeviceList(device);
						
						// A device is ready unless it has properties that deny library access;
						// missing properties do not block it. Each later failure sets ready to
						// false.
						boolean ready = true;
						DeviceEntity.Properties property = device.getProperties();
						if (property != null && !device.getProperties().isLibraryAccess()) {
							ready = false;
						}

						if (ready) {
							DevicePingEntity entity = pingDevice(device);
							if (entity != null) {
								DevicePingEntity.Library pcLibrary = null;
								try {
									// Only the first library is used, and its base URL goes into
									// the provider record; a PC without libraries is not ready.
									List<DevicePingEntity.Library> pcLibraries = entity.getLibraries();
									if (pcLibraries!=null && !pcLibraries.isEmpty()) {
										pcLibrary = pcLibraries.get(0);
									}
								} catch (IndexOutOfBoundsException e) {
								}

								String instanceId = entity.getInstanceId();
								if (pcLibrary != null) {
									boolean logined = isUserLoginOnDevice(entity);
									if (logined) {
										// 访问到资源了，把instanceId与entity关联成功
										String baseUrl = pcLibrary.getBaseUrl();

										// 数据和数据库进行数据同步
										PCDeviceProvider.getInstance(mContext).migration(
												instanceId,
												entity.getInstanceName(),
												entity.getVersion(), baseUrl,
												entity.getInstanceIp(), null);
										addToPCList(entity);
										newActivePCList.add(entity);

										// A ready PC is reported as a DevicePingEntity, while a
										// device that is not ready is reported below as its
										// DeviceEntity, so listeners have to check the type of the
										// data.
										runNotifyData(entity);
									} else {
										// 未登录,清除此pc设备信息
										PCDeviceProvider.getInstance(mContext).deleteByInstanceId(instanceId);
										ready = false;
									}
								} else {
									ready = false;
								}
							} else {
								ready = false;
							}
						}

						if (!ready) {
							runNotifyData(device);
						}
					}
					
					// The new list replaces mActivePCList only after every device is handled, so a
					// PC missing from this sync's results drops out of it.
					synchronized (mActivePCList) {
						mActivePCList = newActivePCList;
					}
					runJobDone();
				}

				@Override
				public void error(String error, int resultCode) {
					runError(error);
				}
			});
		}
	}

}
