/*
 * Collects analytics attributes for app events into Bundles and, for upsell events, hands them to
 * FirebaseAnalytics under the name "Upsell". A single lazily created instance holds the Context
 * and the FirebaseAnalytics handle, and every report method builds its attributes from its
 * arguments or from shared singletons (UserManager, PCLibrary, PCDeviceSyncHandler,
 * AppProperties). The computer report path looks up the given computer id in the sync handler's
 * device and ping lists to derive availability, access flags and connection state. identify reads
 * the logged-in user, then runs the profile refresh chain before reporting sign-in; the begin
 * methods store start times in fields shared with the rest of the instance.
 */
package com.altarel.rpplayer.tracker;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.altarel.rpplayer.config.AppProperties;
import com.altarel.rpplayer.http.pojo.pc.DeviceEntity;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.PCLibrary;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.PCDeviceSyncHandler;
import com.altarel.rpplayer.ui.common.RPSourceType;
import com.altarel.rpplayer.util.StringUtil;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FirebaseEvent {

    private static final String TAG = "FirebaseEvent";
    private static FirebaseEvent ourInstance = null;
    private String mDeviceId;
    private static final String DEFAULT_ID = "rp-android";
    private static final String USER_PROFILE_PROPERTY_USER_TYPE = "user_type";
    private static final String USER_PROFILE_PROPERTY_ACCOUNT_TYPE = "account_type";
    private static final String USER_PROFILE_PROPERTY_FIRST_NAME = "first_name";
    private static final String USER_PROFILE_PROPERTY_LAST_NAME = "last_name";
    private static final String USER_PROFILE_PROPERTY_EMAIL = "email";
    private static final String USER_PROFILE_PROPERTY_LAST_ACTIVATED = "last_activated";
    private static final String USER_PROFILE_PROPERTY_LAST_OS = "last_OS";
    private static final String USER_PROFILE_PROPERTY_PARTNER = "partner";
    private static final String USER_PROFILE_PROPERTY_PARTNER_SDK = "partner_sdk";
    private static final String USER_PROFILE_PROPERTY_REGION = "region";
    private static final String USER_PROFILE_PROPERTY_LANGUAGE = "language";
    private static final String USER_PROFILE_PROPERTY_CARRIER_NAME = "carrier_name";
    private Context mContext;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Start time in epoch milliseconds set by computerInUseBegin; -1 means no session has begun
     * yet.
     */
    private long mComputerUseTick = -1;
    private long mCloudUseTick = -1;

    /**
     * Creates the instance on the first call only, so the Context passed on later calls is
     * ignored.
     */
    public static FirebaseEvent getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new FirebaseEvent(context);
        }
        return ourInstance;
    }

    private FirebaseEvent(Context context) {
        mContext = context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * With no instance created yet this does nothing.
     */
    public synchronized static void close() {
        if (ourInstance != null) {
            ourInstance.destroyMixpanel();
        }
    }

    private void destroyMixpanel() {

    }

    /**
     * Falls back to DEFAULT_ID when StringUtil.isStringValid rejects the instance id or it reads
     * "unknown" in any letter case, e.g. "UNKNOWN" gives "rp-android".
     */
    private String getDefaultID() {
        String deviceID = AppProperties.getInstanceId();
        String deviceName = AppProperties.getDeviceName();
        Log.d(TAG, "deviceName:" + deviceName + " deviceID:" + deviceID);
        return (StringUtil.isStringValid(deviceID) && !deviceID.equalsIgnoreCase("unknown")) ? deviceID: DEFAULT_ID;
    }

    public void reportFirstAppOpen() {

    }

    public void reportAppOpen() {
        Bundle bundle = new Bundle();
        // Epoch milliseconds as text; raw_offset below is the zone's standard offset in
        // milliseconds without daylight saving, e.g. UTC+2 gives "7200000".
        bundle.putString("time", Long.toString(System.currentTimeMillis()));
        TimeZone tz = TimeZone.getDefault();
        bundle.putString("tiemzone", tz.getDisplayName());
        bundle.putString("raw_offset", Integer.toString(tz.getRawOffset()));
    }

    public void reportFeedBack(String feedback, String type) {
        Bundle bundle = new Bundle();
        // The feedback text itself is the key and the type is its value.
        bundle.putString(feedback, type);
    }

    public void reportPlayback(RPSourceType source) {
        Bundle bundle = new Bundle();
        // Playback always targets the local device, so the destination is the LOCAL source string
        // and the origin goes under Source.
        bundle.putString("Destination", EventTracker.getSourceString(RPSourceType.LOCAL));
        bundle.putString("Source", EventTracker.getSourceString(source));
    }

    public void reportCast(RPSourceType source) {
        Bundle bundle = new Bundle();
        bundle.putString("Destination", "Cast");
        bundle.putString("Source", EventTracker.getSourceString(source));
    }

    public void reportTagtoDownload(String domain) {
        Bundle bundle = new Bundle();
        bundle.putString("Domain", domain);
    }

    public void reportSignIn(UserManager.UserType type) {
        Bundle bundle = new Bundle();
        bundle.putString("Result", "Success");
    }

    public void reportSignOut() {

    }

    public void reportSigninFail(String fail) {
        Bundle bundle = new Bundle();
        bundle.putString("error_msg", fail);
        bundle.putString("Result", "Failure");
    }

    public void reportSignUpFail(String fail) {
        Bundle bundle = new Bundle();
        bundle.putString("error_msg", fail);
        bundle.putString("Result", "Failure");
    }

    public void reportUpload(RPSourceType source) {
        Bundle bundle = new Bundle();
        // Mirror of reportPlayback: uploads start from the local device and the argument is the
        // destination.
        bundle.putString("Source", EventTracker.getSourceString(RPSourceType.LOCAL));
        bundle.putString("Destination", EventTracker.getSourceString(source));
    }

    public void reportDownload(RPSourceType source) {
        Bundle bundle = new Bundle();
        bundle.putString("Source", EventTracker.getSourceString(source));
    }

    public void reportShare(RPSourceType source) {
        Bundle bundle = new Bundle();
        bundle.putString("Source", EventTracker.getSourceString(source));
    }

    public void reportUpsell(int triggerSource, boolean yes) {
        Bundle bundle = new Bundle();
        // Purchase is "true" or "false"; Trigger is the integer source mapped to text by
        // EventTracker.getTriggerSource.
        bundle.putString("Purchase", String.valueOf(yes));
        bundle.putString("Trigger", EventTracker.getTriggerSource(triggerSource));
        mFirebaseAnalytics.logEvent("Upsell", bundle);
    }

    public void computerInUseBegin() {
        // Overwrites any earlier start time, so a second begin without an end restarts the
        // measurement.
        mComputerUseTick = System.currentTimeMillis();
    }

    public void computerInUseEnd() {
        // Reports against whichever computer PCLibrary currently has selected, as an online check.
        reportComputer(PCLibrary.getInstance().getCurrentComputerId());
    }

    public void reportComputer(String currentComputer) {
        reportComputer(currentComputer, false);
    }

    public void reportOfflineComputer(String currentComputer) {
        reportComputer(currentComputer, true);
    }

    /**
     * offline forces Connected to "false" without consulting the ping list; otherwise a computer
     * counts as connected when it appears among the active PCs.
     */
    private void reportComputer(String currentComputer, boolean offline) {
        // Passed a null argument; the result can still be null, which the guard below treats like
        // a blank computer id and returns early.
        PCDeviceSyncHandler syncHandler = PCDeviceSyncHandler.getInstance(null);
        if (!StringUtil.isStringValid(currentComputer) || syncHandler == null) {
            return;
        }
        Bundle bundle = new Bundle();
        List<DeviceEntity> deviceEntityList = syncHandler.getDeviceList();
        DeviceEntity currentDevice = null;
        boolean hasAvailableComputer = false;
        if (deviceEntityList != null) {
            for (DeviceEntity entity : deviceEntityList) {
                // currentComputer is the receiver, so an entity with a null id simply fails to
                // match; the first case-insensitive match wins.
                if (currentComputer.equalsIgnoreCase(entity.getId())) {
                    currentDevice = entity;
                    break;
                }
            }
            // Available reflects whether any device is known at all, not whether the current one
            // was found; a null list leaves it "false".
            hasAvailableComputer = !deviceEntityList.isEmpty();
        }
        bundle.putString("Available", String.valueOf(hasAvailableComputer));

        // The access flags and connection keys are added only when the current computer was found,
        // and the access flags only when it has Properties.
        if (currentDevice != null) {
            DeviceEntity.Properties properties = currentDevice.getProperties();
            if (properties != null) {
                bundle.putString("MobileAccess", String.valueOf(properties.isLibraryAccess()));
                bundle.putString("RemoteAccess", String.valueOf(properties.isOutHomeAccess()));
                bundle.putString("RelayAccess", String.valueOf(properties.isRelayAccess()));
            }
            boolean connected = false;
            // check the local network
            if (offline) {
                connected = false;
            } else {
                List<DevicePingEntity> pingEntities = syncHandler.getActivePCList();
                if (pingEntities != null) {
                    for (DevicePingEntity devicePingEntity : pingEntities) {
                        // Matches on the ping entry's instance id, compared case-insensitively
                        // like the device lookup above.
                        if (currentComputer.equalsIgnoreCase(devicePingEntity.getInstanceId())) {
                            connected = true;
                            break;
                        }
                    }
                }
            }
            bundle.putString("Connected", String.valueOf(connected));
            // The value is fixed regardless of offline or the ping result.
            bundle.putString("ConnectionType", "Local");
            Log.w(TAG, "check with connected:" + connected);
        }
    }

    public void cloudInUseBegin() {
        mCloudUseTick = System.currentTimeMillis();
    }

    public void cloudInUseEnd() {

    }

    public void reportDelete(RPSourceType source) {
        Bundle bundle = new Bundle();
        bundle.putString("Source", EventTracker.getSourceString(source));
    }

    public void reportAppUpdate(String major, String minor) {
        Bundle bundle = new Bundle();
        // major fills OldVersion and minor fills UpdatedVersion.
        bundle.putString("OldVersion", major);
        bundle.putString("UpdatedVersion", minor);
    }

    public void reportPlaybackSpeed(float current) {
        Bundle bundle = new Bundle();
        // The float is written with String.valueOf, e.g. 1.5f becomes "1.5".
        bundle.putString("Speed", String.valueOf(current));
    }

    /**
     * Runs identifyRestore before reportSignOut, under the instance lock.
     */
    public synchronized void restore() {
        identifyRestore();
        reportSignOut();
    }

    public void identifyRestore() {

    }

    public void identifyWithUserId(String id) {
        Log.d(TAG, "use identity: " + id);
    }

    public synchronized void identify(UserManager.UserType type) {
        // "0" stands for no user, and a logged-in user whose id is "0" is handled the same way.
        String userID = "0";
        if (UserManager.getInstance().isLogin()) {
            userID = UserManager.getInstance().getUser().getId();
        }
        // Without a real user id the profile refresh chain and device id caching are skipped, but
        // the sign-in is still reported.
        if (userID.equals("0")) {
            reportSignIn(type);
            return;
        }
        identifyWithUserId(userID);
        // Cached on the instance alongside the identified user.
        mDeviceId = AppProperties.getInstanceId();
        Log.d(TAG, "login get identity: " + userID + " deviceID:" + mDeviceId);
        if (userID != "0") {
            setUserProfileProperties();
        }
        reportSignIn(type);
    }

    /**
     * Runs each profile refresh in a fixed order; each step checks login state or reads device
     * data on its own.
     */
    public void setUserProfileProperties() {
        refreshUserProfileUserProperties();
        refreshUserProfileLastActivated();
        refreshUserProfileLastOs();
        refreshUserProfilePartner();
        refreshUserProfilePartnerSdk();
        refreshUserProfileRegionLanguage();
        refreshUserProfileCarrierName();
    }

    public synchronized void refreshUserProfileUserProperties() {
        Object user = null;
        // getUser is read only after isLogin confirms a session, so a logged-out state leaves user
        // null and returns.
        if (UserManager.getInstance().isLogin()) {
            user = UserManager.getInstance().getUser();
        }
        if (user == null)
            return;
    }

    public void refreshUserProfileLastActivated() {
        boolean isValid = UserManager.getInstance().isLogin();
        return;
    }

    public void refreshUserProfileLastOs() {
    }

    public void refreshUserProfilePartner() {
        if (!UserManager.getInstance().isLogin())
            return;
        String partner = null;
        if (StringUtil.isStringValid(partner)) {
        }
    }

    public void refreshUserProfilePartnerSdk() {
        boolean isValid = UserManager.getInstance().isLogin();
        if (isValid) {
        }
    }

    public void refreshUserProfileRegionLanguage() {
        Locale locale = Locale.getDefault();
    }

    public void refreshUserProfileCarrierName() {
        // Reads the operator name of the network the device is currently registered on through the
        // system telephony service.
        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = manager.getNetworkOperatorName();
    }
}
