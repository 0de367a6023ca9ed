/*
 * Sends app analytics events to the AppsFlyer SDK. start initializes the SDK with this object as
 * the conversion listener and then starts it. Each report method builds a fresh attribute map
 * seeded with the current user type, adds values for that event and logs one named event. The user
 * type stays "Unknown" until identify finds a logged-in user, and identifyRestore sets it back.
 * Labels for sources, triggers and selections come from EventTracker.
 */
package com.altarel.rpplayer.tracker;

import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.http.pojo.pc.DeviceEntity;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.PCDeviceSyncHandler;
import com.altarel.rpplayer.ui.common.RPSourceType;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.NetworkUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerTracker implements AppsFlyerConversionListener {
    private static final String TAG = AppsFlyerTracker.class.getSimpleName();

    /**
     * Passed both to init and to start.
     */
    private static final String DEV_ID = "YOUR_APPSFLYER_DEV_KEY";
    private Context mContext;
    /**
     * Sent as UserType with every event; set by identify and reset by identifyRestore.
     */
    private String mUserType = "Unknown";
    private static AppsFlyerTracker mInstance;

    private AppsFlyerTracker(Context context) {
        this.mContext = context;
    }

    /**
     * Package-private; only the first context is kept and later ones are ignored.
     */
    static AppsFlyerTracker getInstance(Context context) {
        if (mInstance == null)
            mInstance = new AppsFlyerTracker(context);

        return mInstance;
    }

    /**
     * init must come before start because it registers the key and this listener before start
     * sends the launch. The result of the launch only goes to the log.
     */
    public void start() {
        AppsFlyerLib.getInstance().init(DEV_ID, this, mContext);
        AppsFlyerLib.getInstance().setDebugLog(false);
        AppsFlyerLib.getInstance().start(mContext, DEV_ID, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                LogUtil.i(TAG, "AppsFlyerLib launch success");
            }

            @Override
            public void onError(int i, String s) {
                LogUtil.e(TAG, "AppsFlyerLib launch failed to be sent:\n" +
                        "Error code: " + i + "\n"
                        + "Error description: " + s);
            }
        });
    }

    /**
     * A new map is built on each call so that one event's extra keys never carry over into another
     * event.
     */
    private Map<String, Object> getValuesMap() {
        Map<String, Object> data = new HashMap<>();
        data.put("UserType", mUserType);
        return data;
    }

    void reportFirstAppOpen() {
        AppsFlyerLib.getInstance().logEvent(mContext, "FirstAppOpen", getValuesMap());
    }

    public void reportFeedBack(String key, String issue) {
        Map<String, Object> data = getValuesMap();
        data.put(key, issue);
        AppsFlyerLib.getInstance().logEvent(mContext, "Feedback", data);
    }

    /**
     * Destination is always the local source. PlaybackSpeed is true only when the speed differs
     * from 1.0 by more than 0.01: 1.5 gives 0.5 and true, while 1.005 gives 0.005 and false.
     */
    public void reportPlayback(RPSourceType type, float speed) {
        Map<String, Object> data = getValuesMap();
        data.put("Destination", EventTracker.getSourceString(RPSourceType.LOCAL));
        data.put("Source", EventTracker.getSourceString(type));
        boolean change = Math.abs(speed - 1.0f) > 0.01;
        data.put("PlaybackSpeed", change ? true: false);
        AppsFlyerLib.getInstance().logEvent(mContext, "VideoPlay", data);
    }

    /**
     * Logs the same VideoPlay event as playback, told apart by Destination "Cast" and carrying no
     * PlaybackSpeed.
     */
    public void reportCast(RPSourceType type) {
        Map<String, Object> data = getValuesMap();
        data.put("Destination", "Cast");
        data.put("Source", EventTracker.getSourceString(type));
        AppsFlyerLib.getInstance().logEvent(mContext, "VideoPlay", data);
    }

    public void reportTagtoDownload(String domain) {
        Map<String, Object> data = getValuesMap();
        data.put("Domain", domain);
        AppsFlyerLib.getInstance().logEvent(mContext, "Tag2Download", data);
    }

    /**
     * Reverses playback's pair: the given type is the destination and local is the source.
     */
    public void reportUpload(RPSourceType type) {
        Map<String, Object> data = getValuesMap();
        data.put("Destination", EventTracker.getSourceString(type));
        data.put("Source", EventTracker.getSourceString(RPSourceType.LOCAL));
        AppsFlyerLib.getInstance().logEvent(mContext, "Upload", data);
    }

    public void reportDownload(RPSourceType type) {
        Map<String, Object> data = getValuesMap();
        data.put("Source", EventTracker.getSourceString(type));
        AppsFlyerLib.getInstance().logEvent(mContext, "Download", data);
    }

    public void reportShare(RPSourceType type) {
        Map<String, Object> data = getValuesMap();
        data.put("Source", EventTracker.getSourceString(type));
        AppsFlyerLib.getInstance().logEvent(mContext, "Share", data);
    }

    public void reportSigninFail(String message) {
        Map<String, Object> data = getValuesMap();
        data.put("ErrorMsg", message);
        data.put("Result", "Failure");
        AppsFlyerLib.getInstance().logEvent(mContext, "SignIn", data);
    }

    public void reportSignUpFail(String message) {
        Map<String, Object> data = getValuesMap();
        data.put("ErrorMsg", message);
        data.put("Result", "Failure");
        AppsFlyerLib.getInstance().logEvent(mContext, "SignUp", data);
    }

    /**
     * Purchase is sent as the string "true" or "false". The Upsell event is always logged, and
     * then a separate purchase event is tried.
     */
    public void reportUpsell(int trigger, int selection, boolean purchased, String revenue, String currency) {
        Map<String, Object> data = getValuesMap();
        data.put("Purchase", String.valueOf(purchased));
        data.put("Trigger", EventTracker.getTriggerSource(trigger));
        data.put("Selection", EventTracker.getUpsellSelection(selection));
        AppsFlyerLib.getInstance().logEvent(mContext, "Upsell", data);

        reportPurchasedEvent(selection, purchased, revenue ,currency);
    }

    /**
     * A purchase event is logged only when purchased is true and EventTracker maps the selection
     * to an event name; a null name logs nothing. Revenue and currency are passed as given under
     * the SDK's af_revenue and af_currency keys.
     */
    private void reportPurchasedEvent(int selection, boolean purchased, String revenue, String currency) {
        Map<String, Object> data = getValuesMap();
        if (purchased) {
            String event = EventTracker.getUpsellPurchasedSelection(selection);
            if (null != event) {
                data.put("af_revenue", revenue);
                data.put("af_currency", currency);
                AppsFlyerLib.getInstance().logEvent(mContext , event, data);
            }
        }
    }

    /**
     * Logs one Computer event. With a valid deviceId, the access flags come from the matching
     * device alone. Without one, they are OR-ed across all devices. Connected and ConnectionType
     * are set only for a matched device that is not offline.
     */
    public void reportComputer(String deviceId, boolean offline) {
        // Returns without logging when no handler instance is returned.
        PCDeviceSyncHandler pcDeviceSyncHandler = PCDeviceSyncHandler.getInstance(null);
        if (null == pcDeviceSyncHandler)
            return;
        Map<String, Object> data = getValuesMap();
        boolean remoteAccess = false;
        boolean mobileAccess = false;
        boolean relayAccess = false;
        boolean connected = false;
        // Stays true, reported as Local, unless a connected device's address yields an IP to test.
        boolean local = true;

        List<DeviceEntity> devices = pcDeviceSyncHandler.getDeviceList();
        int nCount = null != devices ? devices.size():0;
        // Available only tells whether any device is listed, whether or not deviceId matched one
        // of them.
        boolean available = nCount > 0;

        if (devices != null) {
            DeviceEntity curDevice = null;
            for (DeviceEntity device : devices) {
                // With a valid deviceId this loop only searches for that device, and the continue
                // skips other devices so their properties never set the flags.
                if (StringUtil.isStringValid(deviceId)) {
                    if (deviceId.equalsIgnoreCase(device.getId())) {
                        curDevice = device;
                        break;
                    }
                    continue;
                }

                DeviceEntity.Properties prop = device.getProperties();
                if (null == prop) {
                    continue;
                }
                if (prop.isLibraryAccess()) {
                    mobileAccess = true;
                }
                if (prop.isOutHomeAccess()) {
                    remoteAccess = true;
                }
                if (prop.isRelayAccess()) {
                    relayAccess = true;
                }
                // Once all three flags are true, no later device can change them, so the scan
                // stops early.
                if (mobileAccess && remoteAccess && relayAccess) {
                    break;
                }
            }

            // The matched device's properties overwrite the flags; if it has none they stay false,
            // because the search pass set nothing.
            if (null != curDevice) {
                DeviceEntity.Properties prop = curDevice.getProperties();
                if (null != prop) {
                    mobileAccess = prop.isLibraryAccess();
                    remoteAccess = prop.isOutHomeAccess();
                    relayAccess = prop.isRelayAccess();
                }

                if (!offline) { // calculate current connection of the computer. an offline computer is not connected.
                    List<DevicePingEntity> pcDevices = pcDeviceSyncHandler.getActivePCList();
                    if (pcDevices != null) {
                        for (DevicePingEntity pcDevice : pcDevices) {
                            // Connected is only worked out when offline is false; an offline
                            // computer reports Connected=false.
                            if (deviceId.equalsIgnoreCase(pcDevice.getInstanceId())) {
                                connected = true;
                                String ipWithPort = pcDevice.getInstanceIp();
                                int nPos = null != ipWithPort ? ipWithPort.indexOf(":") : -1;
                                if (StringUtil.isStringValid(ipWithPort) && -1 != nPos) {
                                    String ip = ipWithPort.substring(0, nPos);
                                    LogUtil.i(TAG, "computer event ip:" + ip);
                                    local = NetworkUtil.isLocal(ip);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Flags are sent as the strings "true" or "false".
        data.put("Available", String.valueOf(available));
        data.put("MobileAccess", String.valueOf(mobileAccess));
        data.put("RemoteAccess", String.valueOf(remoteAccess));
        data.put("RelayAccess", String.valueOf(relayAccess));
        data.put("Connected", String.valueOf(connected));
        // ConnectionType is left out entirely when the computer is not connected.
        if (connected) {
            data.put("ConnectionType", local ? "Local" : "Remote");
        }
        AppsFlyerLib.getInstance().logEvent(mContext, "Computer", data);
    }

    public void reportSignOut() {
        AppsFlyerLib.getInstance().logEvent(mContext, "SignOut", getValuesMap());
    }

    public void identifyRestore() {
        mUserType = "Unknown";
    }

    /**
     * Returns without any change if no user is logged in or the stored user is null. Otherwise it
     * sets the user type first so that the sign-in event carries it.
     */
    public void identify(UserManager.UserType type) {
        UserEntity user = null;
        if (UserManager.getInstance().isLogin()) {
            user = UserManager.getInstance().getUser();
        }

        if (null == user)
            return;

        mUserType = EventTracker.getUserType(user);
        reportSignIn(type);
    }

    /**
     * Only SIGNIN_USER and SIGNUP_USER produce an event, each sent with Result "Success"; any
     * other type logs nothing.
     */
    private void reportSignIn(UserManager.UserType type) {
        String event = null;
        Map<String, Object> data = getValuesMap();
        data.put("Result","Success");

        switch (type) {
            case SIGNIN_USER:
                event = "SignIn";
                break;
            case SIGNUP_USER:
                event = "SignUp";
                break;
            default:
                break;
        }

        if (event == null)
            return;

        AppsFlyerLib.getInstance().logEvent(mContext, event, data);
    }

    @Override
    public void onConversionDataSuccess(Map<String, Object> map) {

    }

    @Override
    public void onConversionDataFail(String s) {

    }

    @Override
    public void onAppOpenAttribution(Map<String, String> map) {

    }

    @Override
    public void onAttributionFailure(String s) {

    }
}
