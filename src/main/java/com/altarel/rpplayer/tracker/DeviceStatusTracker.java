/*
 * Watches whether PC devices found by the PC sync handler stay reachable, and reports changes to
 * one Listener. init registers this object for sync updates and login events. After login, a timer
 * makes the handler refresh periodically. Each device that arrives through notifyData gets one
 * StatusMonitor thread, keyed by instance id in mMonitorHashMap. Each monitor polls its device and
 * turns the results into connected, addrChanged and disconnected callbacks. Logout stops the
 * timer, stops and drops every monitor, and then calls Listener.logout.
 */
package com.altarel.rpplayer.tracker;

import android.content.Context;
import android.os.AsyncTask;

import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.http.action.device.PCMediaInfoStatusRequest;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.PCDeviceSyncHandler;
import com.altarel.rpplayer.sync.core.SyncJob;
import com.altarel.rpplayer.transfer.Tag2DownloadManager;
import com.altarel.rpplayer.util.BaseThread;
import com.altarel.rpplayer.util.CloudUtil;
import com.altarel.rpplayer.util.Connectivity;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 *Try to monitor RP-PC status
 *
 */
public class DeviceStatusTracker implements SyncJob.OnUpdateListener {
    private static final String TAG = DeviceStatusTracker.class.getSimpleName();
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still produce a
     * single tracker.
     */
    private static DeviceStatusTracker INSTANCE = null;

    /**
     * Null whenever probing is stopped; startProbeDevice replaces it with a fresh Timer each time.
     */
    private Timer      mProbeTimer     = null;
    /**
     * Maps instance id to its monitor thread; release and runStatusMonitor lock on this map
     * itself, so every access must hold that lock.
     */
    private HashMap<String, StatusMonitor> mMonitorHashMap = new HashMap<>();
    private Listener mListener = null;
    private final Context             mContext;
    private final PCDeviceSyncHandler mDeviceManager;
    /**
     * Uses the application context rather than any caller's context, because this singleton
     * outlives activities.
     */
    private DeviceStatusTracker() {
        mContext = MyApplication.getInstance().getApplicationContext();
        mDeviceManager = PCDeviceSyncHandler.getInstance(mContext);
    }

    public static synchronized DeviceStatusTracker getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DeviceStatusTracker();
        }
        return INSTANCE;
    }

    public void init() {
        // Without this registration the handler's device results never reach notifyData, so no
        // monitors are ever created.
        mDeviceManager.setOnSyncDateUpdateListener(this);
        UserManager.getInstance().setLoginNotification(TAG, new UserManager.LoginNotification() {
            @Override
            public void loginSuccess() {
                LogUtil.d(TAG, "user loginSuccess");
                startProbeDevice();
            }

            @Override
            public void logout() {
                stopProbeDevice();
                //stop all monitor thread
                LogUtil.d(TAG, "logout happened, release all saved devices");
                // release calls stopProbeDevice again, which does nothing here because mProbeTimer
                // was already set to null.
                release();
                //notify disconnected
                if (mListener != null) {
                    mListener.logout();
                }
            }
        });
    }

    private synchronized void stopProbeDevice() {
        if (mProbeTimer != null) {
            // Cancelling discards the scheduled refresh task; a cancelled Timer cannot be reused,
            // which is why the field is then cleared.
            mProbeTimer.cancel();
            LogUtil.d(TAG, "stopProbeDevice " + mProbeTimer.toString());
            mProbeTimer = null;
        }
    }

    public void startProbeDevice() {
        // Cancels any running timer first, so repeated logins never leave two timers refreshing in
        // parallel.
        if (mProbeTimer != null) {
            stopProbeDevice();
        }
        mProbeTimer = new Timer();
        //try to find rpcloud every 30min
        long delay = 30000*10; //first run delay 5min
        // The first refresh runs after 30000*10 = 300,000 ms (5 min), then every 30000*60 =
        // 1,800,000 ms (30 min).
        long interval = 30000*60;
        // The task runs on the Timer's own background thread, and the period is measured from the
        // end of the previous run.
        mProbeTimer.schedule(new TimerTask() {

            int count = 0;
            @Override
            public void run() {
                LogUtil.d(TAG, "pc ProbeDevice timer count=" + (count++));

                mDeviceManager.refresh();
            }
        }, delay, interval);
        LogUtil.d(TAG, "startProbeDevice " + mProbeTimer.toString());
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void release() {
        stopProbeDevice();
        // Stops each monitor under the map lock before clearing, so a device reported later gets a
        // brand-new monitor.
        synchronized (mMonitorHashMap) {
            //stop all monitor
            if (!mMonitorHashMap.isEmpty()) {
                Iterator<Map.Entry<String, StatusMonitor>> iterator = mMonitorHashMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, StatusMonitor> entry = iterator.next();
                    entry.getValue().stop();
                }
                mMonitorHashMap.clear();
            }
        }
    }

    private void deviceConnected(DevicePingEntity device) {
        if (mListener != null) {
            mListener.connected(device);
        }
    }

    private void deviceAddrChanged(DevicePingEntity device) {
        if (mListener != null) {
            mListener.addrChanged(device);
        }
    }

    private void deviceDisconnected(DevicePingEntity device) {
        if (mListener != null) {
            mListener.disconnected(device);
        }
    }

    @Override
    public void start(String tag) {

    }

    @Override
    public void jobDone(String tag) {

    }

    @Override
    public void notifyData(String tag, Object data) {
        switch (tag) {
            // Only this tag with a DevicePingEntity payload is acted on; other tags or payload
            // types are ignored.
            case "RP_PC_DEVICE": {
                if (data instanceof DevicePingEntity) {//setup status monitor thread for this device
                    DevicePingEntity device = (DevicePingEntity) data;
                    runStatusMonitor(device);
                }
            }
            default:
                break;

        }
    }

    @Override
    public void error(String tag, String message) {

    }

    /**
     * One polling thread per device; runStatusMonitor may swap mDevice from another thread when
     * the device's address changes.
     */
    class StatusMonitor extends BaseThread {
        private static final long WAIT_INTERVAL_OFFLINE = 5 * 60000; //5min
        private static final long WAIT_INTERVAL_ONLINE = 2 * 60000; //2min
        /**
         * In milliseconds these are 300,000 when offline, 120,000 when online, and 30,000 for a
         * quick retry.
         */
        private static final long WAIT_INTERVAL_30s = 30 * 1000; //30s
        private DevicePingEntity mDevice;

        StatusMonitor(DevicePingEntity device) {
            mDevice = device;
        }

        @Override
        protected String getThreadName() {
            return "statusMonitor" + mDevice.getInstanceName();
        }

        /**
         * Returns true only for a non-empty response that CloudUtil accepts as a logged-in user;
         * an IOException or an empty response gives false.
         */
        boolean ping() {
            boolean result = false;
            try {
                PCMediaInfoStatusRequest request = new PCMediaInfoStatusRequest(mDevice);
                String response = request.fetchDataResponse();
                if (StringUtil.isStringValid(response)) {
                    result = CloudUtil.isUserLoginSuccessByJson(response);
                }
            } catch (InterruptedIOException e) {
                e.printStackTrace();
                LogUtil.d(TAG, mDevice.getInstanceIp() + " happen exception");
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.d(TAG, mDevice.getInstanceIp() + " happen exception");
            }
            return result;
        }

        @Override
        public void run() {
            // Despite its name, this stamp is reset before every attempt, whether or not it
            // succeeds. It starts at now, so the first ping happens 2 min after start.
            long lastSuccessStamp = System.currentTimeMillis();
            String currentAddress = mDevice.getInstanceIp();
            int failedTime = 0;
            long waitTime = WAIT_INTERVAL_ONLINE;
            // Starts as connected because runStatusMonitor already fired deviceConnected when it
            // created this monitor.
            boolean connected = true;

            while (mIsRunning) {
                long delta = System.currentTimeMillis() - lastSuccessStamp;
                // Sleeps only the remaining part of the interval, then re-evaluates mIsRunning
                // before any ping.
                if (delta < waitTime) {
                    sleep(waitTime - delta);
                    continue;
                }
                lastSuccessStamp = System.currentTimeMillis();
                //check network if connected
                if (Connectivity.isConnected(mContext)) { //network on
                    boolean success = ping();
                    if (success) {
                        failedTime = 0;
                        waitTime = WAIT_INTERVAL_ONLINE;
                        //check address if changed
                        String address = mDevice.getInstanceIp();
                        // mDevice may have been replaced with a new address. addrChanged fires
                        // only while the device is connected; a device that was offline adopts the
                        // new address and reports connected instead.
                        if (!address.equals(currentAddress)) {
                            LogUtil.d(TAG, "got ip change from " + currentAddress + " to " + address);
                            currentAddress = address;
                            //address changed, notify current if actived
                            if (connected) {//need notify
                                deviceAddrChanged(mDevice);
                            }
                        }
                        if (!connected) {
                            connected = true;
                            //notify device connected event
                            deviceConnected(mDevice);
                            LogUtil.d(TAG, "device:" + mDevice.getInstanceName() + " connected");
                        }
                    } else {//means no user login, or network down
                        //increase failed time
                        failedTime++;
                        // Trace: failures 1 and 2 retry after 30 s. Failure 3 reports disconnected
                        // and backs off to 5 min, and later failures keep the 5 min wait.
                        if (failedTime > 2) {
                            if (connected) {
                                connected = false;
                                //notify device offline
                                deviceDisconnected(mDevice);
                                LogUtil.d(TAG, "device:" + mDevice.getInstanceName() + " disconnected");
                                //change wait time to 5min
                                waitTime = WAIT_INTERVAL_OFFLINE;
                            }
                        } else {//retry after 30sec
                            waitTime = WAIT_INTERVAL_30s;
                        }
                    }
                } else {//wait 30sec
                    // With no network the ping is skipped and not counted as a failure, so
                    // failedTime is unchanged and the check retries in 30 s.
                    waitTime = WAIT_INTERVAL_30s;
                }

            }
        }
    }

    /**
     * Callbacks arrive on background threads: the monitor threads, the AsyncTask executor or the
     * login notifier.
     */
    public interface Listener {
        void connected(DevicePingEntity device);
        void addrChanged(DevicePingEntity device);
        void disconnected(DevicePingEntity device);
        void logout();
    }

    /**
     * Runs the work on AsyncTask's executor, so the caller never blocks on the map lock. A device
     * already in the map only has its entry swapped when its IP differs, ignoring case, and no
     * callback fires.
     */
    private void runStatusMonitor(final DevicePingEntity device) {
        if (device == null) {
            LogUtil.d(TAG, "device is null @runStatusMonitor");
            return;
        }
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mMonitorHashMap) {
                    StatusMonitor monitor = mMonitorHashMap.get(device.getInstanceId());
                    if (monitor != null) {
                        String oldAddress = monitor.mDevice.getInstanceIp();
                        LogUtil.w(TAG, device.getInstanceName() + " ip(" + device.getInstanceIp()
                            + ") already in checklist, old ip is " + oldAddress);
                        //update address
                        if (!oldAddress.equalsIgnoreCase(device.getInstanceIp())) {
                            monitor.mDevice = device;
                            LogUtil.i(TAG, "update device addr");
                        }
                        return;
                    }
                    //create new monitor, and add to hashmap, start thread
                    Tag2DownloadManager.getInstance();
                    StatusMonitor newMonitor = new StatusMonitor(device);
                    mMonitorHashMap.put(device.getInstanceId(), newMonitor);
                    newMonitor.start();
                }
                // Reached only for a new monitor, and called after the lock is released so
                // listener code never runs while holding the map.
                deviceConnected(device);
                LogUtil.w(TAG, device.getInstanceName() + " ip(" + device.getInstanceIp() + ") add to checklist");
            }
        });
    }
}
