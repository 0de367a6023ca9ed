/*
 * Polls a cloud status endpoint for the signed-in user and applies each changed section to local
 * state. autoSync posts a message that runs syncLatestStatus one second later. Each successful
 * response, failed parse or error posts the message again at once, so polls run back to back until
 * release clears the handler or no user is signed in. Each sync method compares one per-section
 * modification date with the stored entity, saves the entity through AppPref when the date differs
 * and may start a refresh; mSince tracks the highest date seen and seeds the next request.
 * MyHandler runs on the looper of the thread that first calls getInstance.
 */
package com.altarel.rpplayer.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.http.action.UserAccountInfoRequest;
import com.altarel.rpplayer.http.action.cloud.CloudStatusRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.CloudStatusEntity;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.sync.CloudMediaInfoSyncHandler;
import com.altarel.rpplayer.sync.PCDeviceSyncHandler;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;

public class CloudStatusManager{
    private static final String TAG = CloudStatusManager.class.getSimpleName();
    /**
     * Preference key under which the stored CloudStatusEntity is saved after every change.
     */
    private static final String PREF = "cloud.status.info";
    private static final int TASK_REQUEST = 1001;

    /**
     * Set to null by release; every repost checks it, so a response arriving after release does
     * not restart polling.
     */
    private MyHandler mHandler;
    private Context mContext;
    private static CloudStatusManager mInstance;

    private CloudStatusEntity mCloudStatusEntity;
    /**
     * Zero means no date seen yet; the request then sends 0 unchanged instead of adding one.
     */
    private long mSince = 0;

    private CloudStatusManager(Context c){
        mContext = c;
        // Clearing the key before reading discards the entity saved by an earlier instance, so the
        // stored dates start from createEntity.
        AppPref.removePref(PREF);
        mCloudStatusEntity = (CloudStatusEntity) AppPref.getPrefObject(PREF, CloudStatusEntity.createEntity());
        // Handler's no-argument constructor binds to the current thread's Looper, so the first
        // getInstance call needs a thread that has one.
        mHandler = new MyHandler();
    }

    public static CloudStatusManager getInstance(Context c){
        if(mInstance == null){
            // There is no locking here, so the first call should come from a single thread.
            mInstance = new CloudStatusManager(c);
        }
        return mInstance;
    }

    public void autoSync(){
        // Each call queues one more message, and each message starts its own repeating chain of
        // polls.
        mHandler.sendEmptyMessageDelayed(TASK_REQUEST, 1000);
    }

    public void release(){
        if(mHandler != null){
            // Dropping pending messages and the handler ends the chain; clearing mInstance makes
            // the next getInstance build a new manager, with mSince back at 0.
            mHandler.removeMessages(TASK_REQUEST);
            mHandler = null;
        }
        mInstance = null;
    }

    private void syncLatestStatus(){
        // With no user signed in, nothing is requested and nothing is reposted, so polling stops
        // until autoSync is called again.
        if(!UserManager.getInstance().isLogin()){
            return;
        }
        // mSince holds the newest modification date seen; the request asks for the changes after it,
        // e.g. 5000 becomes a request for 5001 onward, and mSince itself stays as it is.
        CloudStatusRequest statusRequest = new CloudStatusRequest(mSince > 0 ? mSince + 1 : mSince);
        statusRequest.fetchDataByGet(new RPCoreRequest.Executor(){
            @Override
            public void response(String response, int statusCode){
                // Only 200 and 201 are parsed; any other code is handled like an unparsable body
                // and the poll is retried at once.
                CloudStatusEntity status = (statusCode == 200 || statusCode == 201)
                        ? GsonUtil.fromJson(response, CloudStatusEntity.class) : null;
                if(status == null){
                    LogUtil.e(TAG, "Get cloud status failed. code: " + statusCode);
                    if(mHandler != null){
                        mHandler.sendEmptyMessage(TASK_REQUEST);
                    }
                    return;
                }
                // Without modDates no section is compared and mSince stays as it was; storage and
                // locale are still applied on their own.
                if(status.getModDates() != null){
                    syncPCDevices(status);
                    syncCloudMyMedia(status);
                    syncConsumables(status);
                    syncMessages(status);
                    syncPlans(status);
                    syncSharedByMe(status);
                    syncSharedToMe(status);
                    syncSharedToMeMedia(status);
                    syncUser(status);
                }
                if(status.getStorage() != null){
                    syncStorage(status);
                }
                syncOther(status);
                if(mHandler != null){
                    mHandler.sendEmptyMessage(TASK_REQUEST);
                }
            }

            @Override
            public void error(String message, int statusCode){
                if(mHandler != null){
                    mHandler.sendEmptyMessage(TASK_REQUEST);
                }
            }
        });
    }

    private void syncPCDevices(CloudStatusEntity status){
        // A section counts as changed whenever its date differs from the stored one, newer or
        // older; the stored date is saved before the device refresh starts.
        if(status.getModDates().getDevices() != mCloudStatusEntity.getModDates().getDevices()){
            mCloudStatusEntity.getModDates().setDevices(status.getModDates().getDevices());
            AppPref.setPrefObject(PREF, mCloudStatusEntity);
            PCDeviceSyncHandler.getInstance(mContext).refresh();
            LogUtil.i(TAG, "syncPCDevices");
        }
        // mSince only grows, e.g. at 5000 a devices date of 4800 leaves it unchanged and 5200
        // raises it to 5200; after all sections it holds their largest date.
        if(mSince < status.getModDates().getDevices()){
            mSince = status.getModDates().getDevices();
        }
    }

    private void syncCloudMyMedia(CloudStatusEntity status){
        if(status.getModDates().getMyMedia() != mCloudStatusEntity.getModDates().getMyMedia()){
            mCloudStatusEntity.getModDates().setMyMedia(status.getModDates().getMyMedia());
            AppPref.setPrefObject(PREF, mCloudStatusEntity);
            // Cloud media is one of three sections that start follow-up work; shared, consumables,
            // plans and messages only record their date.
            CloudMediaInfoSyncHandler.getInstance(mContext).refresh();
            LogUtil.i(TAG, "syncCloudMyMedia");
        }
        if(mSince < status.getModDates().getMyMedia()){
            mSince = status.getModDates().getMyMedia();
        }
    }

    private void syncSharedByMe(CloudStatusEntity status){
        if(status.getModDates().getSharedByMe() != mCloudStatusEntity.getModDates().getSharedByMe()){
            mCloudStatusEntity.getModDates().setSharedByMe(status.getModDates().getSharedByMe());
            AppPref.setPrefObject(PREF, mCloudStatusEntity);
        }
        if(mSince < status.getModDates().getSharedByMe()){
            mSince = status.getModDates().getSharedByMe();
        }
    }

    private void syncSharedToMe(CloudStatusEntity status){
        if(status.getModDates().getSharedToMe() != mCloudStatusEntity.getModDates().getSharedToMe()){
            mCloudStatusEntity.getModDates().setSharedToMe(status.getModDates().getSharedToMe());
            AppPref.setPrefObject(PREF, mCloudStatusEntity);
        }
        if(mSince < status.getModDates().getSharedToMe()){
            mSince = status.getModDates().getSharedToMe();
        }
    }

    private void syncSharedToMeMedia(CloudStatusEntity status){
        if(status.getModDates().getSharedToMeMedia() != mCloudStatusEntity.getModDates().getSharedToMeMedia()){
            mCloudStatusEntity.getModDates().setSharedToMeMedia(status.getModDates().getSharedToMeMedia());
            AppPref.setPrefObject(PREF, mCloudStatusEntity);
        }
        if(mSince < status.getModDates().getSharedToMeMedia()){
            mSince = status.getModDates().getSharedToMeMedia();
        }
    }

    private void syncConsumables(CloudStatusEntity status){
        if(status.getModDates().getConsumables() != mCloudStatusEntity.getModDates().getConsumables()){
            mCloudStatusEntity.getModDates().setConsumables(status.getModDates().getConsumables());
            AppPref.setPrefObject(PREF, mCloudStatusEntity);
        }
        if(mSince < status.getModDates().getConsumables()){
            mSince = status.getModDates().getConsumables();
        }
    }

    private void syncPlans(CloudStatusEntity status){
        if(status.getModDates().getPlans() != mCloudStatusEntity.getModDates().getPlans()){
            mCloudStatusEntity.getModDates().setPlans(status.getModDates().getPlans());
            AppPref.setPrefObject(PREF, mCloudStatusEntity);
        }
        if(mSince < status.getModDates().getPlans()){
            mSince = status.getModDates().getPlans();
        }
    }

    private void syncMessages(CloudStatusEntity status){
        if(status.getModDates().getMessages() != mCloudStatusEntity.getModDates().getMessages()){
            mCloudStatusEntity.getModDates().setMessages(status.getModDates().getMessages());
            AppPref.setPrefObject(PREF, mCloudStatusEntity);
        }
        if(mSince < status.getModDates().getMessages()){
            mSince = status.getModDates().getMessages();
        }
    }

    private void syncStorage(CloudStatusEntity status){
        // The first storage seen is kept as that very object; later polls copy used and allocated
        // into it. The user's storage is updated only when one of them differs, and storage never
        // moves mSince.
        if(mCloudStatusEntity.getStorage() == null){
            mCloudStatusEntity.setStorage(status.getStorage());
            UserManager.getInstance().updateUserStorage(status.getStorage().getUsed(),
                    status.getStorage().getAllocated());
            AppPref.setPrefObject(PREF, mCloudStatusEntity);
        }else if(status.getStorage().getAllocated() != mCloudStatusEntity.getStorage().getAllocated()
                || status.getStorage().getUsed() != mCloudStatusEntity.getStorage().getUsed()){
            mCloudStatusEntity.getStorage().setAllocated(status.getStorage().getAllocated());
            mCloudStatusEntity.getStorage().setUsed(status.getStorage().getUsed());
            UserManager.getInstance().updateUserStorage(status.getStorage().getUsed(),
                    status.getStorage().getAllocated());
            AppPref.setPrefObject(PREF, mCloudStatusEntity);
        }
    }

    private void syncUser(CloudStatusEntity status){
        if(status.getModDates().getUser() != mCloudStatusEntity.getModDates().getUser()){
            mCloudStatusEntity.getModDates().setUser(status.getModDates().getUser());
            AppPref.setPrefObject(PREF, mCloudStatusEntity);
            // The user date is saved before the account request, so a failed fetch is only logged
            // and is not retried until the date changes again.
            UserAccountInfoRequest userAccountRequest = new UserAccountInfoRequest();
            userAccountRequest.fetchDataByGet(new RPCoreRequest.Executor(){
                @Override
                public void response(String response, int statusCode){
                    if(statusCode == 201 || statusCode == 200){
                        UserEntity userE = new Gson().fromJson(response, UserEntity.class);
                        if(userE != null){
                            // updateToLatestUserInfo logs the user out if the fetched token has
                            // already expired.
                            UserManager.getInstance().updateToLatestUserInfo(userE);
                        }else{
                            LogUtil.e(TAG, "Get user info failed");
                        }
                    }else{
                        LogUtil.e(TAG, "Get user info failed. code: " + statusCode);
                    }
                }

                @Override
                public void error(String message, int statusCode){
                    LogUtil.e(TAG, message);
                }
            });
        }
        if(mSince < status.getModDates().getUser()){
            mSince = status.getModDates().getUser();
        }
    }

    private void syncOther(CloudStatusEntity status){
        // Copies the locale on every successful poll, whatever its value, and saves the entity
        // again.
        mCloudStatusEntity.setLocale(status.getLocale());
        AppPref.setPrefObject(PREF, mCloudStatusEntity);
    }

    private class MyHandler extends Handler{

        @Override
        public void handleMessage(Message msg){
            // Only TASK_REQUEST is handled; any other message is ignored.
            if(msg.what == TASK_REQUEST){
                syncLatestStatus();
            }
        }
    }
}
