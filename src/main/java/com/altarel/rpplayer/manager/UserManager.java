/*
 * Holds the signed-in user and drives what happens on sign-in and sign-out. Construction registers
 * an RP_USER_LOGIN job with SyncDataManager and initialises four sync handlers. open restores the
 * user saved in preferences and binds a listener that tells each LoginNotification whether a user
 * is signed in. loginSuccess accepts a user only with an unexpired token, saves it, sets the
 * authorization token, and starts device probing and cloud status polling. doLogout cancels
 * requests, clears providers and sync state, drops the saved user and notifies each
 * LoginNotification.
 */
package com.altarel.rpplayer.manager;

import android.content.Context;

import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.http.core.Authorization;
import com.altarel.rpplayer.http.core.RPDispatcher;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.http.pojo.pc.DeviceEntity;
import com.altarel.rpplayer.library.provider.DownloadMIProvider;
import com.altarel.rpplayer.library.provider.FavoriteProvider;
import com.altarel.rpplayer.library.provider.PCDeviceProvider;
import com.altarel.rpplayer.library.provider.TransferProvider;
import com.altarel.rpplayer.sync.AudioSyncHandler;
import com.altarel.rpplayer.sync.CloudMediaInfoSyncHandler;
import com.altarel.rpplayer.sync.PCDeviceSyncHandler;
import com.altarel.rpplayer.sync.VideoSyncHandler;
import com.altarel.rpplayer.sync.core.SyncDataManager;
import com.altarel.rpplayer.sync.core.SyncJob;
import com.altarel.rpplayer.tracker.DeviceStatusTracker;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.transfer.Tag2DownloadManager;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.util.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserManager{
    private static final String TAG = UserManager.class.getSimpleName();
    private static UserManager mInstance;
    private Context mContext;
    /**
     * Makes open run once; release only resets this flag, so the next open restores and binds
     * again.
     */
    private boolean isInitialized = false;
    private UserEntity mUser;
    /**
     * Keyed by tag; registering an existing tag replaces its notification.
     */
    private Map<String, LoginNotification> mLoginNotifyMap;

    private static final String PREF_USER_KEY = UserManager.class.getCanonicalName() + ".User";

    private UserManager(Context c){
        this.mContext = c;
        mLoginNotifyMap = new HashMap<>();
        SyncDataManager.getInstance().add("RP_USER_LOGIN", new LoginJob());
        PCDeviceSyncHandler.getInstance(mContext).init();
        CloudMediaInfoSyncHandler.getInstance(mContext).init();
        VideoSyncHandler.getInstance(mContext).init();
        AudioSyncHandler.getInstance(mContext).init();
    }

    public static synchronized UserManager getInstance(Context c){
        if(mInstance == null){
            mInstance = new UserManager(c);
        }
        return mInstance;
    }

    /**
     * Without a context it falls back to the application instance; the synchronized overload
     * repeats the null check under its lock.
     */
    public static UserManager getInstance(){
        if(mInstance == null){
            mInstance = getInstance(MyApplication.getInstance());
        }
        return mInstance;
    }

    public void open(){
        if(isInitialized)
            return;
        DeviceStatusTracker.getInstance().init();
        // The cached user is restored only after the listener is bound, through the same
        // loginSuccess path, so an expired cached token leaves no user signed in.
        UserEntity latestUser = (UserEntity) AppPref.getPrefObject(PREF_USER_KEY, null);
        SyncDataManager.getInstance().bindUpdateListener("RP_USER_LOGIN", new SyncJob.OnUpdateListener(){
            @Override
            public void start(String action){
            }
            @Override
            public void notifyData(String action, Object object){
                // Both notifyData and error report the current login state rather than the job's
                // result, e.g. an error while signed in still calls loginSuccess.
                for(Map.Entry<String, LoginNotification> entry : mLoginNotifyMap.entrySet()){
                    if(isLogin()){
                        entry.getValue().loginSuccess();
                    }else{
                        entry.getValue().logout();
                    }
                }
            }

            @Override
            public void error(String action, String error){
                for(Map.Entry<String, LoginNotification> entry : mLoginNotifyMap.entrySet()){
                    if(isLogin()){
                        entry.getValue().loginSuccess();
                    }else{
                        entry.getValue().logout();
                    }
                }
            }
            @Override
            public void jobDone(String action){
            }
        });
        if(latestUser != null){
            // CACHED_USER tells EventTracker.identify that this user came from preferences.
            loginSuccess(latestUser, UserType.CACHED_USER);
        }
        isInitialized = true;
    }

    public void release(){
        isInitialized = false;
    }

    public void setLoginNotification(String tag, LoginNotification l){
        mLoginNotifyMap.put(tag, l);
    }

    public void removeLoginNotification(String tag){
        mLoginNotifyMap.remove(tag);
    }

    public void refresh(){
        SyncDataManager.getInstance().refresh("RP_USER_LOGIN");
    }

    public void clear(){
        // Empties the job's data and drops all notifications, but keeps mUser and the saved user.
        SyncDataManager.getInstance().emptyData("RP_USER_LOGIN");
        mLoginNotifyMap.clear();
    }

    public boolean isLogin(){
        return mUser != null;
    }

    public void loginSuccess(UserEntity user, UserType userType){
        // Expiry is compared in epoch seconds, as the server gives it; an expired token leaves the
        // previous user, if any, unchanged.
        if(new Date().getTime() / 1000 >= user.getUserTokenExpiry()){
            LogUtil.i(TAG, "User token expired. Need to login");
            return;
        }
        this.mUser = user;
        Authorization.getInstance().setAuthorizationToken(mUser.getUserToken());
        AppPref.setPrefObject(PREF_USER_KEY, mUser);
        EventTracker.getInstance().identify(userType);
        DeviceStatusTracker.getInstance().startProbeDevice();
        // Sign-out removes the PC device job, so a later sign-in registers it again.
        PCDeviceSyncHandler.getInstance(mContext).init();
        // Every successful login queues another poll start.
        CloudStatusManager.getInstance(mContext).autoSync();
        Tag2DownloadManager.getInstance(mContext);
    }

    public void updateToLatestUserInfo(UserEntity user){
        // Unlike loginSuccess, an expired token here signs the user out completely.
        if(new Date().getTime() / 1000 >= user.getUserTokenExpiry()){
            LogUtil.i(TAG, "User token expired. Need to login");
            logout();
            return;
        }
        this.mUser = user;
        Authorization.getInstance().setAuthorizationToken(mUser.getUserToken());
        AppPref.setPrefObject(PREF_USER_KEY, mUser);
        // Reruns the login job, which refreshes PC devices and cloud media before reporting.
        refresh();
    }

    /**
     * A status poll may answer after the user signed out: then there is no user to update.
     */
    public void updateUserStorage(long used, long capacity){
        // A local copy makes the null check and both setters use the same object even if mUser
        // changes meanwhile.
        UserEntity user = mUser;
        if (user == null) {
            return;
        }
        // Argument order is used then capacity, matching CloudStatusManager's call of used first,
        // allocated second.
        user.setAllocatedStorage(capacity);
        user.setUsedStorage(used);
    }

    public void logout(){
        doLogout();
    }

    private void doLogout(){
        RPDispatcher.getInstance().getDispatcher().cancelAll();
        PCDeviceSyncHandler.getInstance(null).clear();
        CloudMediaInfoSyncHandler.getInstance(null).clear();
        // Releasing stops the status poll and drops that singleton, so the next login's autoSync
        // starts a new manager with mSince at 0.
        CloudStatusManager.getInstance(mContext).release();
        PCDeviceProvider.getInstance(mContext).deleteAll();
        Authorization.getInstance().removeAll();
        DownloadMIProvider.getInstance(mContext).deleteAll();
        TransferProvider.getInstance(mContext).deleteAll();
        TransferCentre.getInstance(mContext).cancelAllTask();
        EventTracker.getInstance().restore();
        FavoriteProvider.getInstance(mContext).deletePCAndCloud();
        // mUser is cleared before the notifications run, so any listener calling isLogin sees
        // false.
        mUser = null;
        // With the saved user removed, the next open restores nobody.
        AppPref.removePref(PREF_USER_KEY);
        for(Map.Entry<String, LoginNotification> entry : mLoginNotifyMap.entrySet()){
            entry.getValue().logout();
        }
    }

    public UserEntity getUser(){
        return mUser;
    }

    public List<DeviceEntity> getAllPCDevicesIgnoreStatus(){
        List<DeviceEntity> pcDevs = new ArrayList<>();
        if(isLogin()){
            List<DeviceEntity> allDev = getUser().getDevices();
            DeviceEntity allDev1;
            // The null check sits in the loop condition, so a user without a device list gives an
            // empty list; devices are filtered only by isPCDevice, whatever their status.
            for(int i = 0; allDev != null && i < allDev.size(); i++){
                allDev1 = allDev.get(i);
                if(allDev1.isPCDevice()){
                    pcDevs.add(allDev1);
                }
            }
        }
        return pcDevs;
    }

    public boolean isFirstLaunchAPP(){
        // Defaults to true until firstLaunchAPPDone stores false.
        return AppPref.getPref("is.first.launch", true);
    }

    public void firstLaunchAPPDone(){
        AppPref.setPref("is.first.launch", false);
    }

    /**
     * Passed to EventTracker.identify to mark how the user was signed in.
     */
    public enum UserType{
        CACHED_USER, SIGNUP_USER, SIGNIN_USER
    }

    public interface LoginNotification{
        void loginSuccess();

        void logout();
    }

    private class LoginJob extends SyncJob{
        @Override
        public void fetchData(){
            PCDeviceSyncHandler.getInstance(null).refresh();
            CloudMediaInfoSyncHandler.getInstance(null).refresh();
            // Reports with a null payload after both refreshes; the listener bound in open ignores
            // the payload and sends only the login state.
            runNotifyData(null);
        }
    }
}
