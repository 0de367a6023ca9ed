/*
 * Forwards analytics events from the app to the MixPanelEvent, AppsFlyerTracker and FirebaseEvent
 * delegates. open must run first: until then getInstance returns null. open builds the single
 * instance and starts the AppsFlyerTracker once. Most report methods pass the same arguments to
 * both the Mixpanel and the flyer delegates; Firebase receives only upsell data. The static
 * helpers turn source types, user flags and integer codes into the event strings.
 */
package com.altarel.rpplayer.tracker;

import android.content.Context;

import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.library.PCLibrary;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.ui.common.RPSourceType;

import java.net.URI;
import java.net.URISyntaxException;

public class EventTracker {

    private static final String TAG = "EventTracker";

    // Event and attribute names
    static final String FEEDBACK_EVENT = "Feedback";
    /**
     * Package-visible names for events and attributes, kept together here.
     */
    static final String UPDATE_VER_ATTR = "UpdatedVersion";
    static final String OLD_VER_ATTR = "OldVersion";
    static final String RESULT_FAIL = "Failure";
    static final String RESULT_SUCC = "Success";
    static final String SOURCE_ATTR = "Source";
    static final String DEST_ATTR = "Destination";
    static final String RESULT_ATTR = "Result";
    static final String USER_TYPE_ATTR = "UserType";
    static final String EXIT_ATTR = "Exit";
    static final String SPEED_EVENT = "PlaybackSpeed";
    static final String VIDEO_PLAY_EVENT = "VideoPlay";
    static final String TAG2_EVENT = "Tag2Download";
    static final String UPLOAD_EVENT = "Upload";
    static final String DOWNLOAD_EVENT = "Download";
    static final String SHARE_EVENT = "Share";
    static final String SIGN_IN_EVENT = "SignIn";
    static final String SIGN_OUT_EVENT = "SignOut";
    static final String SIGN_UP_EVENT = "SignUp";
    static final String ERROR_MSG_ATTR = "ErrorMsg";
    static final String DOMAIN_ATTR = "Domain";
    static final String SPEED_ATTR = "Speed";
    static final String UPSELL_EVENT = "Upsell";
    static final String PURCHASE_ATTR = "Purchase";
    static final String SELECTION_ATTR = "Selection";
    static final String PLAYBACK_SPEED_ATTR = "PlaybackSpeed";
    static final String UPSELL_YEARLY_EVENT = "YearlyPurchase";
    static final String UPSELL_MONTHLY_EVENT = "MonthlyPurchase";
    static final String TRIGGER_ATTR = "Trigger";
    static final String COMPUTER_EVENT = "Computer";
    static final String APP_UPDATE_EVENT = "AppUpdated";
    static final String FIRST_OPEN_EVENT = "FirstAppOpen";
    static final String DEST_CAST_VALUE = "Cast";
    // Singleton instance
    private static EventTracker ourInstance = null;

    private AppsFlyerTracker mFlyerTracker;
    private MixPanelEvent mMixPanelEvent;
    private FirebaseEvent mFirebaseEvent;


    public static EventTracker getInstance() {
        // Returns null before open and stays set after close, because close does not clear the
        // instance.
        return ourInstance;
    }

    // Init method
    public static synchronized void open(Context context) {
        // Only the first open creates the instance and starts AppsFlyerTracker; later calls do
        // nothing.
        if (ourInstance == null) {
            ourInstance = new EventTracker(context);
            AppsFlyerTracker.getInstance(context).start();
        }
    }

    // Close method
    public static synchronized void close() {
        if (ourInstance != null) {

            ourInstance.destroyMixpanel();

        }
    }

    /**
     * Private so that creation goes only through open, which also starts the flyer tracker.
     */
    private EventTracker(Context context) {
        mMixPanelEvent = MixPanelEvent.getInstance(context);
        mFlyerTracker = AppsFlyerTracker.getInstance(context);
        mFirebaseEvent = FirebaseEvent.getInstance(context);
    }

    public void reportFirstAppOpen() {
        mMixPanelEvent.reportFirstAppOpen();
        mFlyerTracker.reportFirstAppOpen();
    }


    /**
     * Both delegates receive the same "Exit" key with the answer string.
     */
    private void reportFeedBack(String ack) {
        mMixPanelEvent.reportFeedBack("Exit",ack);
        mFlyerTracker.reportFeedBack("Exit",ack);
    }
    public void reportSurveyEventGreat(){
        reportFeedBack("Yes");
    }
    public void reportSurveyEventDoBetter(){
        reportFeedBack("No");
    }
    public void reportSurveyEventLater(){
        reportFeedBack("Later");
    }
    /**
     * Cancelling the survey is recorded as "No", the same answer as reportSurveyEventDoBetter.
     */
    public void reportSurveyEventCancelled(){
        reportFeedBack("No");
    }


    public void reportAppOpen() {
    }

    public void reportAppUpdate(String oldVersion,String updatedVersion) {

    }

    public void reportPlayback(RPSourceType type, float speed) {

        mMixPanelEvent.reportPlayback(type, speed);
        mFlyerTracker.reportPlayback(type, speed);

    }

    public void reportCast(RPSourceType type) {

        mMixPanelEvent.reportCast(type);
        mFlyerTracker.reportCast(type);
    }

    public void reportTagToDownload(String domain, RPSourceType type) {

        try {
            // Keeps only the host part. A string without a scheme parses as a relative URI, so
            // getHost returns null. On a URISyntaxException the original string is passed on
            // unchanged.
            URI uri = new URI(domain);
            domain = uri.getHost();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        mMixPanelEvent.reportTagtoDownload(domain, type);
        // The flyer delegate gets only the domain; the source type goes to Mixpanel alone.
        mFlyerTracker.reportTagtoDownload(domain);
    }
    public void reportDelete(RPSourceType type) {


    }


    public void reportUpload(RPSourceType type) {
        mMixPanelEvent.reportUpload(type);
        mFlyerTracker.reportUpload(type);
    }

    public void reportDownload(RPSourceType type) {
        mMixPanelEvent.reportDownload(type);
        mFlyerTracker.reportDownload(type);
    }

    public void reportShare(RPSourceType type) {

      mMixPanelEvent.reportShare(type);
        mFlyerTracker.reportShare(type);
    }

    public void reportSignInFail(String error) {
        mMixPanelEvent.reportSigninFail(error);
        mFlyerTracker.reportSigninFail(error);
    }

    public void reportSignUpFail(String error) {
        mMixPanelEvent.reportSignUpFail(error);
        mFlyerTracker.reportSignUpFail(error);
    }
    public void reportUpsell(int trigger, int selection, boolean purchased, String sku,String offerId) {

        // Firebase sees only the trigger and whether a purchase happened; the selection, SKU and
        // offer id go to the other delegates.
        mFirebaseEvent.reportUpsell(trigger, purchased);
        mMixPanelEvent.reportUpsell(trigger, selection, purchased);
        mFlyerTracker.reportUpsell(trigger,selection,purchased,sku,offerId);

    }
    public void reportUpsell(int trigger, int selection, boolean purchased) {
        // For callers with no SKU or offer, both are sent as empty strings.
        reportUpsell( trigger,  selection, purchased, "","");
    }

    public void computerInUseBegin() {


    }

    public void cloudInUseBegin() {


    }

    public void computerInUseEnd() {
        // Reads the current computer id from PCLibrary at call time and reports it with the
        // offline flag set to false.
        mMixPanelEvent.reportComputer( PCLibrary.getInstance().getCurrentComputerId(),false);
        mFlyerTracker.reportComputer( PCLibrary.getInstance().getCurrentComputerId(),false);
    }

    public void cloudInUseEnd() {


    }

    public void reportComputer(String computerId) {
        mMixPanelEvent.reportComputer( computerId,false);
        mFlyerTracker.reportComputer( computerId,false);

    }
    public void reportOfflineComputer(String computerId) {

        // Same event as reportComputer, but with the offline flag set to true.
        mMixPanelEvent.reportComputer( computerId,true);
        mFlyerTracker.reportComputer( computerId,true);

    }

    public void reportPlaybackSpeed(float speed) {
        // Only the Mixpanel delegate records playback speed.
        mMixPanelEvent.reportPlaybackSpeed( speed);
    }

    public synchronized void restore() {
        // Synchronized like identify, so a restore and an identify never interleave their calls to
        // the delegates.
        identifyRestore();
        reportSignOut();
    }
    private void reportSignOut() {
        mMixPanelEvent.reportSignOut();
        mFlyerTracker.reportSignOut();

    }
    private void identifyRestore() {
        mMixPanelEvent.identifyRestore();
        mFlyerTracker.identifyRestore();
    }

    public synchronized void identify(UserManager.UserType userType) {
        mMixPanelEvent.identify(userType);
        mFlyerTracker.identify(userType);
    }

    static String getSourceString(RPSourceType type) {

        String str = "";
        // PC maps to COMPUTER_EVENT ("Computer"), CLOUD to "Cloud", and every other type to
        // "Local". A null type throws a NullPointerException in the switch.
        switch (type) {
            case PC:
                str = COMPUTER_EVENT;
                break;
            case CLOUD:
                str = "Cloud";
                break;
            default:
                str = "Local";
        }

        return str;
    }

    static String getUserType(UserEntity user) {
        // Checks in order: premium, then RP20 Plus, then RP20 Express, so a user with several
        // flags gets the first match.
        return user.isPremium() ? "Premium" :
                (user.hasRP20Plus() ? "Rpplus" :
                        (user.hasRP20Express() ? "Rp20express" : "Free"));
    }
    /**
     * 1 gives "Yearly", 2 gives "Monthly", and any other value, including 0, gives "None".
     */
    static String getUpsellSelection(int selection) {
        switch (selection) {
            case 1:
                return "Yearly";
            case 2:
                return "Monthly";
            default:
                return "None";
        }
    }

    /**
     * Returns null for any selection other than 1 or 2, so callers must handle the case where
     * nothing was bought.
     */
    static String getUpsellPurchasedSelection(int selection) {
        switch (selection) {
            case 1:
                return UPSELL_YEARLY_EVENT;
            case 2:
                return UPSELL_MONTHLY_EVENT;
            default:
                return null;
        }
    }

    /**
     * Codes 0 to 4 map to fixed names; any other value, including negative ones, maps to
     * "Upload2cloud".
     */
    static String getTriggerSource(int trigger) {
        switch (trigger) {
            case 0:
                return "Computer";
            case 1:
                return "FirstRun";
            case 2:
                return "Banner";
            case 3:
                return "Settings";
            case 4:
                return "Cloud";
            default:
                return "Upload2cloud";
        }
    }


    private void destroyMixpanel() {

    }



}
