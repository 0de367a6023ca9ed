/*
 * Sends app usage events and user-profile fields to Mixpanel through one shared instance built
 * from the first Context given to getInstance. Building it binds the Mixpanel client and at once
 * runs identifyRestore, which flushes, resets and re-identifies under an id taken from the device,
 * with UserType set to "Unknown". Each report method builds a small property map and tracks one
 * named event, mostly turning source types into strings through EventTracker. After login,
 * identify moves the distinct id to the account id and pushes profile fields; refreshing user
 * properties then re-registers the UserType super property, so later events carry it. close only
 * flushes queued events.
 */
package com.altarel.rpplayer.tracker;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.altarel.rpplayer.config.AppProperties;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.http.pojo.pc.DeviceEntity;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.PCDeviceSyncHandler;
import com.altarel.rpplayer.ui.common.RPSourceType;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.NetworkUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MixPanelEvent {
    /**
     * Lazily created singleton; it keeps the Context from the first getInstance call, and later
     * callers share it.
     */
    private static MixPanelEvent ourInstance;
    private Context mContext;
    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    private MixpanelAPI mMixpanel=null;
    /**
     * Set to true by identifyWithUserId whenever a client exists, whether or not the id changed.
     */
    private boolean sIsUserIdentifiedToMixpanel = false;
    /**
     * Value registered as the UserType super property. identifyRestore sets it back to "Unknown",
     * and refreshUserProfileUserProperties replaces it with EventTracker.getUserType for a
     * logged-in user.
     */
    private String mUserType="Unknown";
    /**
     * Filled by identify from AppProperties.getInstanceId once a user id other than "0" has been
     * identified.
     */
    private String mDeviceId;//default device id
    private long mComputerUseTick=-1;
    private long  mCloudUseTick=-1;
    private static final String COMPUTER_USING = "computerUsing";
    private static final String CLOUD_USING = "cloudUsing";
    private static final String TAG ="MixPanelEvent";
    /**
     * Distinct id used when the instance id is invalid or reads "unknown" in any letter case.
     */
    private static final String DEFAULT_ID="rp-android";


    /**
     * Keys for People profile fields, written through People.set by the refreshUserProfile methods
     * below.
     */
    private static final String USER_PROFILE_PROPERTY_USER_TYPE = "user_type";
    private static final String USER_PROFILE_PROPERTY_FIRST_NAME = "first_name";
    private static final String USER_PROFILE_PROPERTY_LAST_NAME = "last_name";
    private static final String USER_PROFILE_PROPERTY_EMAIL = "email";

    private static final String USER_PROFILE_PROPERTY_LANGUAGE = "language";
    private static final String USER_PROFILE_PROPERTY_REGION = "region";
    private static final String USER_PROFILE_PROPERTY_CARRIER_NAME = "carrier_name";

    private static final String USER_PROFILE_PROPERTY_PARTNER = "partner";
    private static final String USER_PROFILE_PROPERTY_PARTNER_SDK = "partner_sdk";
    private static final String USER_PROFILE_PROPERTY_LAST_OS = "last_OS";
    private static final String USER_PROFILE_PROPERTY_LAST_ACTIVATED = "last_activated";
    private static final String USER_PROFILE_PROPERTY_ACCOUNT_TYPE = "account_type";

    /**
     * The first call creates the instance with its context. Later calls return that same object
     * and ignore the context they pass.
     */
    public static MixPanelEvent getInstance(Context context){
        if(ourInstance==null){
            ourInstance =new MixPanelEvent(context);
        }
        return ourInstance;
    }

    private MixPanelEvent(Context context) {
       mContext = context;
       // The constructor needs the client before identifyRestore runs, because identifyRestore
       // does nothing while mMixpanel is null.
       mMixpanel=MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
       android.util.Log.d(TAG,"mixpanel id:"+mMixpanel.getDistinctId());
        // Resets the identity before any event is tracked, so even the first event goes out under
        // the device id.
        identifyRestore();
        android.util.Log.d(TAG,"mixpanel after restore id:"+mMixpanel.getDistinctId());
    }


    /**
     * Flushes queued events but keeps the instance, so later getInstance calls return the same
     * object, which can still track.
     */
    public static synchronized void close(){
        if(ourInstance!=null){
            ourInstance.destroyMixpanel();
        }
    }

    /**
     * Picks the distinct id used before login. An instance id such as "a1b2" is returned as is. A
     * missing id, or "Unknown" in any letter case, gives "rp-android".
     */
    private String getDefaultID() {
        String deviceID = AppProperties.getInstanceId();
        String deviceName = AppProperties.getDeviceName();
        android.util.Log.d(TAG, "deviceName:" + deviceName + " deviceID:" + deviceID);
        String defaultID = DEFAULT_ID;
        if (StringUtil.isStringValid(deviceID) &&
                !deviceID.equalsIgnoreCase("unknown")) {
            defaultID = deviceID;
        }
        return defaultID;
    }

    /**
     * Sends the open time in epoch milliseconds, the default zone's display name and its raw
     * offset in milliseconds (UTC+1 gives 3600000). If a put throws, the event is still sent with
     * the fields added before the failure.
     */
    public void reportAppOpen(){
        final JSONObject props = new JSONObject();

        try {
            props.put("time",System.currentTimeMillis());
            TimeZone tz = TimeZone.getDefault();
            android.util.Log.d(TAG, tz.getDisplayName() + tz.getRawOffset());
            props.put("tiemzone", tz.getDisplayName());
            props.put("raw_offset", tz.getRawOffset());
        }catch (JSONException e){
            e.printStackTrace();
        }

        mMixpanel.track("appOpen",props);
    }

    public void reportFirstAppOpen(){
        mMixpanel.track("FirstAppOpen");
    }

    /**
     * The reason string becomes the property key and the type becomes its value, so each distinct
     * reason shows up as its own property.
     */
    public void reportFeedBack(String reason,String type){
        Map<String, Object> props = new HashMap<String, Object>();
        props.put(reason,type);
        mMixpanel.trackMap("Feedback",props);
    }

    /**
     * Destination is always the local source; only Source varies with the argument.
     */
    public void reportPlayback(RPSourceType source,float rate){
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("Destination", EventTracker.getSourceString(RPSourceType.LOCAL));
        props.put("Source", EventTracker.getSourceString(source));
        // Sends a boolean, not the rate: 1.005 gives false, and 1.25 or 0.5 gives true.
        props.put("PlaybackSpeed", Math.abs(rate-1.0F) > 0.01);
        mMixpanel.trackMap("VideoPlay",props);
    }

    /**
     * Sends the same VideoPlay event name as reportPlayback. Destination "Cast" sets it apart.
     */
    public void reportCast(RPSourceType car){

        Map<String, Object> props = new HashMap<String, Object>();
        props.put("Destination","Cast");
        props.put("Source", EventTracker.getSourceString(car));
        mMixpanel.trackMap("VideoPlay",props);
    }

    /**
     * Only PC maps to "PC"; every other source type maps to "Device".
     */
    private String getTag2DestType(RPSourceType type){
        switch (type){
            case PC:
                return  "PC";
            default:
                return "Device";
        }
    }

    public void reportTagtoDownload(String tag,RPSourceType type){
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("Domain",tag);
        props.put("Destination", getTag2DestType(type));
        mMixpanel.trackMap("Tag2Download",props);
    }
    public void reportUpload(RPSourceType dest){
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("Source", EventTracker.getSourceString(RPSourceType.LOCAL));
        props.put("Destination",  EventTracker.getSourceString(dest));
        mMixpanel.trackMap("Upload",props);
    }

    public void reportDownload(RPSourceType sourceType){
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("Source", EventTracker.getSourceString(sourceType));
        mMixpanel.trackMap("Download",props);
    }

    public void reportShare(RPSourceType sourceType){
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("Source", EventTracker.getSourceString(sourceType));
        mMixpanel.trackMap("Share",props);
    }

    public void reportSigninFail(String message){
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("ErrorMsg",message);
        props.put("Result","Failure");
        mMixpanel.trackMap("SignIn",props);
    }

    public void reportSignUpFail(String message){
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("ErrorMsg",message);
        props.put("Result","Failure");
        mMixpanel.trackMap("SignUp",props);
    }

    /**
     * Only SIGNIN_USER and SIGNUP_USER produce an event; any other type sends nothing.
     */
    public void reportSignIn(UserManager.UserType type){
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("Result","Success");
        switch (type){
            case SIGNIN_USER:
                mMixpanel.trackMap("SignIn",props);
                break;
            case SIGNUP_USER:
                mMixpanel.trackMap("SignUp",props);
                break;
        }
    }

    /**
     * Purchase is sent as the string "true" or "false". The trigger and selection codes are turned
     * into labels by EventTracker.
     */
    public void reportUpsell (int trigger,int selection,boolean purchase){
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("Purchase",String.valueOf(purchase));
        props.put("Trigger",EventTracker.getTriggerSource(trigger));
        props.put("Selection",EventTracker.getUpsellSelection(selection));
        mMixpanel.trackMap("Upsell",props);
    }

    /**
     * Builds the "Computer" event. With a device id, the access flags come from that one device.
     * With an empty id, each flag is true if any device has it set. Connection details are looked
     * up only for a matched device when offline is false.
     */
    void reportComputer(String  deviceID,boolean offline){

        // If no sync handler is available, no Computer event is sent at all.
        PCDeviceSyncHandler pcHandler= PCDeviceSyncHandler.getInstance(null);
        if(pcHandler==null){
            return ;
        }
        Map<String, Object> props = new HashMap<String, Object>();
        boolean avaiable=false;
        boolean libraryEnable=false;
        boolean includeRemoteAccess=false;
        boolean includeRelayAccess=false;
        DeviceEntity selectedDevice=null;
        List<DeviceEntity> deviceEntities=pcHandler.getDeviceList();
        if(deviceEntities!=null){
            if(StringUtil.isStringValid(deviceID)){
                for(DeviceEntity deviceEntiry:deviceEntities){
                    if(deviceID.equalsIgnoreCase(deviceEntiry.getId())){
                        selectedDevice=deviceEntiry;
                        DeviceEntity.Properties property= deviceEntiry.getProperties();
                        if(property!=null){
                            libraryEnable=property.isLibraryAccess();
                            includeRemoteAccess=property.isOutHomeAccess();
                            includeRelayAccess=property.isRelayAccess();
                        }
                        break;
                    }
                }
            }else {
                for(DeviceEntity deviceEntiry:deviceEntities) {
                    DeviceEntity.Properties property= deviceEntiry.getProperties();
                    if(property==null) {
                        continue;
                    }

                    if(property.isLibraryAccess())
                        libraryEnable=true;
                    if( property.isOutHomeAccess()){
                        includeRemoteAccess=true;
                    }
                    if(property.isRelayAccess()){
                        includeRelayAccess=true;
                    }

                    // Flags are only ever set, never cleared, so the loop can stop once all three
                    // are true.
                    if(libraryEnable&&includeRemoteAccess&&includeRelayAccess){
                        break;
                    }
                }
            }
            // Available depends only on whether the list has entries, not on whether the requested
            // id matched. A null list leaves it false.
            avaiable=!deviceEntities.isEmpty();
        }
        props.put("Available",String.valueOf(avaiable));
        boolean connected=false;

        // Stays true unless a parsable address says otherwise, so a connected device whose address
        // has no colon reports Local.
        boolean isLan=true;
        // only a known device that is currently pinging counts as connected
        if(selectedDevice!=null && !offline){
            List<DevicePingEntity> pingEntities=pcHandler.getActivePCList();
            if(pingEntities!=null){
                for(DevicePingEntity pingEntity:pingEntities){
                    if(deviceID.equalsIgnoreCase(pingEntity.getInstanceId())){
                        connected=true;
                        String ip=pingEntity.getInstanceIp();
                        int pos=StringUtil.isStringValid(ip)?ip.indexOf(":"):-1;
                        if(-1!=pos){
                            String url=ip.substring(0,pos);
                            LogUtil.i(TAG,"computer event ip:"+url);
                            isLan= NetworkUtil.isLocal(url);
                        }
                        break;
                    }
                }
            }
        }

        props.put("MobileAccess",String.valueOf(libraryEnable));
        props.put("RemoteAccess",String.valueOf(includeRemoteAccess));
        props.put("RelayAccess",String.valueOf(includeRelayAccess));
        props.put("Connected",String.valueOf(connected));
        // ConnectionType is only included for a connected device, so a disconnected one has no
        // such key.
        if(connected){
            props.put("ConnectionType",isLan?"Local":"Remote");
        }

        mMixpanel.trackMap("Computer",props);

    }

    public void reportAppUpdate(String oldV,String newV){
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("OldVersion",oldV);
        props.put("UpdatedVersion",newV);
        mMixpanel.trackMap("AppUpdated",props);
    }

    public void reportDelete(RPSourceType source){
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("Source",EventTracker.getSourceString(source));
        mMixpanel.trackMap("videoDelete",props);
    }

    public void reportPlaybackSpeed(float rate){
        Map<String, Object> props = new HashMap<String, Object>();
        // The raw rate is sent as a string, for example 1.5 becomes "1.5", unlike the boolean sent
        // by reportPlayback.
        props.put("Speed",String.valueOf(rate));
        mMixpanel.trackMap("PlaybackSpeed",props);
    }

    /**
     * Only flushes; the client is not released, so tracking can go on afterwards.
     */
    private void destroyMixpanel(){
        if(mMixpanel!=null){
            mMixpanel.flush();
        }
    }

    void reportSignOut(){
        // The SignOut event is tracked without any properties.
        mMixpanel.trackMap("SignOut",null);
    }

    /**
     * The order matters. Flushing first sends events queued under the old identity before reset
     * drops the stored distinct id and super properties. The device id is then identified, and
     * UserType "Unknown" is registered again because reset cleared it.
     */
    public void identifyRestore(){
        if (mMixpanel!=null) {
            String deviceID=getDefaultID();

            mMixpanel.flush();
            mMixpanel.reset();
            android.util.Log.d(TAG, "mixpanel restore before id:" + mMixpanel.getDistinctId() + " new:" + deviceID);
            identifyWithUserId(deviceID);
            mUserType="Unknown";
            updateSuperProperties();
            android.util.Log.d(TAG, "mixpanel restore id:" + mMixpanel.getDistinctId());
        }
    }

    /**
     * Calls identify on both events and People only when the id differs from the current distinct
     * id, so repeat calls cost nothing. userId must not be null, because equals is called on it.
     */
    public void identifyWithUserId(String userId)
    {
        if (mMixpanel != null) {
            android.util.Log.d(TAG,"Mixpanel identity: " + userId);
            if (!userId.equals(mMixpanel.getDistinctId())) {
                mMixpanel.identify(userId);
                final MixpanelAPI.People people = mMixpanel.getPeople();
                people.identify(userId);
            }else{
                android.util.Log.d(TAG,"same userId, do nothing");
            }
            sIsUserIdentifiedToMixpanel = true;
        }
    }
    /**
     * A user who is not logged in, or whose id is "0", only gets the sign-in or sign-up event. The
     * identity stays on the device id and no profile fields are pushed.
     */
    public synchronized void identify(UserManager.UserType type) {

        final UserEntity userEntity;
        String id;
        if (UserManager.getInstance().isLogin()) {
            userEntity=UserManager.getInstance().getUser();
            id=userEntity.getId();
        } else {
            id="0";
        }
         /* pre registered case, userID=0*/
        if(id.equals("0")){
            reportSignIn(type);
            return;

        }
        identifyWithUserId(id);

        mDeviceId = AppProperties.getInstanceId();
        android.util.Log.d(TAG, "login get identity: " + id+" deviceID:"+mDeviceId);
        if(id!="0") {
            setUserProfileProperties();
        }
        reportSignIn(type);
    }

    /**
     * Pushes every profile field in turn. Each refresh method checks for itself that a client and
     * a People object exist, and some also check login, so one failed check skips only its own
     * field.
     */
    private void setUserProfileProperties() {
        refreshUserProfileUserProperties();
        refreshUserProfileLastActivated();
        refreshUserProfileLastOs();
        refreshUserProfilePartner();
        refreshUserProfilePartnerSdk();
        refreshUserProfileRegionLanguage();
        refreshUserProfileCarrierName();
    }

    /**
     * Returns early when there is no logged-in user. Null name and email fields are sent as "" so
     * older values are overwritten. mUserType takes the user type, and the super properties are
     * registered again so that later events carry it.
     */
    public synchronized  void refreshUserProfileUserProperties() {
        if (mMixpanel == null) {
            return;
        }
        // get a reference to the user object
        final UserEntity user;
        if(UserManager.getInstance().isLogin()){
            user=UserManager.getInstance().getUser();
        }else {
            user = null;
        }
        if (user == null) {
            return;
        }


        final MixpanelAPI.People people = mMixpanel.getPeople();
        if (people == null) {
            return;
        }

        //basic profile properties
        String sProperty = user.getEmail();
        people.set(USER_PROFILE_PROPERTY_EMAIL, sProperty != null ? sProperty : "");

        sProperty = user.getFirstName();
        people.set(USER_PROFILE_PROPERTY_FIRST_NAME, sProperty != null ? sProperty : "");

        sProperty = user.getLastName();
        people.set(USER_PROFILE_PROPERTY_LAST_NAME, sProperty != null ? sProperty : "");

        sProperty = EventTracker.getUserType(user);
        people.set(USER_PROFILE_PROPERTY_USER_TYPE, sProperty != null ? sProperty : "");
        mUserType=sProperty;
        updateSuperProperties();
    }
    /**
     * Registered super properties are attached to every later track call, so this must run again
     * whenever mUserType changes.
     */
    private void updateSuperProperties(){
        // Super properties
        JSONObject superProperties=new JSONObject();
        try {
            superProperties.put("UserType", mUserType);
            mMixpanel.registerSuperProperties(superProperties);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Stamps the profile with the current time, only for a logged-in user.
     */
    public void refreshUserProfileLastActivated() {
        if (!UserManager.getInstance().isLogin()) {
            return;
        }

        if (mMixpanel == null) {
            return;
        }

        final MixpanelAPI.People people = mMixpanel.getPeople();
        if (people == null) {
            return;
        }

        people.set(USER_PROFILE_PROPERTY_LAST_ACTIVATED, new Date());
    }

    /**
     * Needs no login and writes to whichever People identity is current, the device id included.
     */
    public void refreshUserProfileLastOs() {
        if (mMixpanel == null) {
            return;
        }

        final MixpanelAPI.People people = mMixpanel.getPeople();
        if (people == null) {
            return;
        }

        people.set(USER_PROFILE_PROPERTY_LAST_OS, "Android");
    }

    /**
     * Returns unless a user is logged in and a client and People object are available.
     */
    public void refreshUserProfilePartner() {
        if (!UserManager.getInstance().isLogin()) {
            return;
        }

        if (mMixpanel == null) {
            return;
        }

        final MixpanelAPI.People people = mMixpanel.getPeople();
        if (people == null) {
            return;
        }

        if(StringUtil.isStringValid(null)){
            people.set(USER_PROFILE_PROPERTY_PARTNER, null);
        }
    }

    public void refreshUserProfilePartnerSdk()
    {
        if (!UserManager.getInstance().isLogin()) {
            return;
        }

        if (mMixpanel == null) {
            return;
        }

        final MixpanelAPI.People people = mMixpanel.getPeople();
        if (people == null) {
            return;
        }


    }

    /**
     * Takes both values from the default locale; a US English locale gives region "US" and
     * language "en".
     */
    public void refreshUserProfileRegionLanguage() {
        if (mMixpanel == null) {
            return;
        }

        final MixpanelAPI.People people = mMixpanel.getPeople();
        if (people == null) {
            return;
        }

        final Locale defaultLocale = Locale.getDefault();
        people.set(USER_PROFILE_PROPERTY_REGION, defaultLocale.getCountry());
        people.set(USER_PROFILE_PROPERTY_LANGUAGE, defaultLocale.getLanguage());
    }

    public void refreshUserProfileCarrierName() {
        if (mMixpanel == null) {
            return;
        }

        final MixpanelAPI.People people = mMixpanel.getPeople();
        if (people == null) {
            return;
        }

        final TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator name is lowercased before it is stored. When it is null, the carrier field
        // is left as it was.
        final String networkOperator = telephonyManager.getNetworkOperatorName();
        if (networkOperator != null) {
            people.set(USER_PROFILE_PROPERTY_CARRIER_NAME, networkOperator.toLowerCase());
        }
    }
}
