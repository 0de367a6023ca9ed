package com.altarel.rpplayer.config;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * This class encapsulates different system configuration information
 * such as storage locations and user preferences.
 * Overriding this provides a way to customize application behavior.
 */
public abstract class AppConfig extends AppPref
{
    /**
     * The id is mixed into per-config preference keys such as the sharing confirmation key, so two
     * configs with the same id share one stored sharing answer.
     */
    private final String mId;
    private final Map<ConfigurationOptions, Boolean> mConfiguration;
    private final Map<StorageLocations, String> mStorageLocations;

    private static final String PREF_SDK_CALLER = "SDK_Caller_%s";
    /**
     * Preference key for the Verizon MDN provided by the SDK caller.
     */
    public static final String PREF_SDK_CALLER_VERIZON_MDN = "SDK_Caller.Verizon.MDN";
    private static final String PREF_PUBLIC_SDK_EXTERNAL_USER_IDENTIFIERS = "PublicSDK.External_User_Identifiers";
    private static final String EXTERNAL_USERS_HAVE_BEEN_ALIASED_TO_RT_GUID = "SDK_Caller.Verizon.MDN.has_been_aliased_to_guid";

    private static final String PREF_VERIZON_SPECIAL_PROMOTION_EXPIRATION_DIALOG_SHOWN = "Verizon_Special_Promotion_Expiration_Dialog_Shown";

    public static final String PREF_USER_ONBOARDING_PASSED = "rp_on_boarding_passed";
    public static final String PREF_USER_ACCEPT_TERMS = "rp_terms_accept";
    public static final String PREF_PARTNER_AFFILIATION = "partner_affiliation";

    public static final String PREF_UNLIMITED_ENTITLEMENT_REVOKED = "unlimited_entitlement_revoked";

    /**
     * Preference key recording whether the first edit of the SDK caller's content has been handled.
     */
    public static final String PREF_DID_HANDLE_FIRST_EDIT_RTPP = "did_handle_first_edit_rtpp";

    private static final String PREF_USER_PERFORMED_LOGIN_WHILE_IN_SERVICE_MODE = "user_performed_login_while_in_service_mode";

    /**
     * Storage locations.
     */
    protected enum StorageLocations
    {
        ASSET_CACHE_DIRECTORY_NAME,
        TRANSIENT_DEVICE_DOWNLOAD_DIRECTORY_NAME,
        RTA_DOWNLOAD_DIRECTORY_NAME,
        DYNAMIC_ASSET_CACHE_DIRECTORY_NAME,
        CURATION_CACHE_DIRECTORY_NAME,
        PERSISTENT_IMAGE_CACHE_DIRECTORY_NAME,
        VOICE_NARRATIONS_DIRECTORY_NAME,
        EXTERNAL_APPS_SHARING_DIRECTORY_NAME,
        DOWNLOADED_IMAGE_DIRECTORY_NAME,
        DEFAULT_EXPORT_DIRECTORY_NAME,
    }

    /**
     * Configuration options.
     */
    protected enum ConfigurationOptions
    {
        SHOULD_RETURN_RESULT_TO_CALLER_INTENT_ON_NEW_INTENT,
        SEND_RESULT_ON_PLAYER_DISMISS,
        ALLOW_PUBLISH_TO_CLOUD,
        ALLOW_REALTIMES_SAVE_MENU,
        SHOW_SAVE_DIALOG_ON_BACK_KEY_PRESS,
        SEND_RESULT_CANCELLED_ON_TERMINATE,
        SHOW_UPDATE_PROMPT_ON_PREMIUM_TRIGGER,
        SAVE_REALTIMES_EXPORTS_TO_VIDEO,
        CONTENT_FILTER_ADD_MORE_BUTTON_ENABLED,
        SCENE_EDITING_ENABLED,
        OVERRIDE_UNKNOWN_TO_FREE_USER_ACCOUNT_TYPE,
        USER_HAS_TO_ENABLE_SHARING,
        USE_EXTERNAL_NARRATION_FILE_NAMING,
        STORE_EDITED_CONTENT_IN_MEDIA_LIBRARY,
        ENFORCE_ACCOUNT_TYPE_CHECKING,
        CREATING_ALBUMS_BY_SDK_SPEC,
        KEEP_TRACK_OF_INITIALLY_RESOLVED_RT_GROUP,
        SHOULD_QUIT_APP_FROM_VIDEO_PRESENTER,
        KEEP_TRACK_OF_CASTED_RT_GROUP,
        SHOULD_ENFORCE_PLAYBACK_DURATION_UPON_RESOLVING_RTG,
        SHOULD_SHOW_CONTEXT_IN_PLAYER_BEFORE_FIRST_RUN,
        VERY_PRIVATE_SHARING,
        SHOULD_DISPLAY_ALBUM_CREATED_TOAST,
        IS_WATERMARK_REMOVAL_PREMIUM_OPTION,
        ARE_FEATURED_TRACKS_PREMIUM_OPTIONS,
        ARE_TRANSITIONS_PREMIUM_OPTIONS,
        SHOULD_REGISTER_CONTACT_MANAGER_OBSERVER,
        SHOULD_MATCH_ADDRESS_BOOK_AGAINST_CONTACTS_INFO,
        SHOULD_DISPLAY_KDDI_CONTACT_BUTTONS,
        SHOULD_SHOW_PROFILE_COMPLETION,
        ARE_FILTERS_PREMIUM,
        ARE_ALL_ACCOUNTS_NON_FREE,
        CAN_UNLINK_KDDI_ACCOUNT,
        USER_CAN_CANCEL_PROFILE_COMPLETION,
        SHOULD_OFFER_AUTOBACKUP,
        CAN_SHOW_SHARE_VIEW_MESSAGE_FRAME,
        CAN_SAVE_STORY_TO_LOCAL_DB,
        IS_AUTOBACKUP_ENABLED,
        IS_FIRST_AND_LAST_NAME_REQUIRED,
        IS_REAL_STORAGE_ALLOWED,

        SHOULD_TERMINATE_ON_SDK_INVOCATION_ERROR,

        IS_WATERMARK_ENABLED,
        DOES_SHARING_REDUCE_CLOUD_STORAGE
    }

    /**
     * Derived classes should override (not overloading) the getter functions
     * below this constructor and as their constructor populate the
     * configuration and storage maps with the desired configuration changes
     * using the setConfiguration and setStorageLocation functions.
     *
     * @param id the app config id
     */
    protected AppConfig(String id)
    {
        mId = id;

        // Both maps are sized to the number of enum constants, so a subclass that configures every
        // option never causes a rehash. Adding constants to either enum needs no change here.
        mConfiguration = new HashMap<>(ConfigurationOptions.values().length);
        mStorageLocations = new HashMap<>(StorageLocations.values().length);
    }

    /**
     * Returns the app config id.
     *
     * @return app config id string
     */
    public String getId()
    {
        return mId;
    }

    /**
     * Sets a configuration option.
     * Derived classes need to call this function on their constructors for
     * each configuration option that they need to configure.
     *
     * @param option configuration option
     * @param value new value
     */
    protected final synchronized void setConfiguration(ConfigurationOptions option, Boolean value)
    {
        // Putting the same option twice keeps only the last value. Passing null is accepted but
        // makes the later read of that option throw.
        mConfiguration.put(option, value);
    }

    /**
     * Gets a configuration option.
     * @param option configuration option
     * @return current configuration value
     */
    protected final synchronized boolean getBoolean(ConfigurationOptions option)
    {
        // The stored Boolean is auto-unboxed here, so an option that no subclass constructor ever
        // set makes the map return null and this throws a NullPointerException instead of
        // returning false. Every option read by a public getter must therefore be set before the
        // getter is called.
        return mConfiguration.get(option);
    }

    /**
     * Sets a storage location.
     * Derived classes need to call this function on their constructors for
     * each storage location that they need to configure.
     *
     * @param location storage location
     * @param value new location
     */
    protected final synchronized void setStorageLocation(StorageLocations location, String value)
    {
        mStorageLocations.put(location, value);
    }

    /**
     * Gets a storage location.
     * @param location storage location
     * @return current storage location
     */
    protected final synchronized String getStorageLocation(StorageLocations location)
    {
        // An unset location comes back as null. The directory helpers pass that straight into the
        // File constructor as the child name.
        return mStorageLocations.get(location);
    }

    /**
     * Does sharing reduce the user's cloud storage?
     *
     * @return true if sharing reduces cloud storage
     */
    public boolean doesSharingReduceCloudStorage()
    {
        return getBoolean(ConfigurationOptions.DOES_SHARING_REDUCE_CLOUD_STORAGE);
    }

    /**
     * Indicates whether there is an message frame for the share view.
     * @return true if can be displayed
     */
    public boolean canShowShareViewMessageFrame()
    {
        return getBoolean(ConfigurationOptions.CAN_SHOW_SHARE_VIEW_MESSAGE_FRAME);
    }

    /**
     * Is restricted (very private) sharing active?
     * @return true if restricted sharing is active
     */
    public boolean isRestrictedSharingActive()
    {
        return getBoolean(ConfigurationOptions.VERY_PRIVATE_SHARING);
    }

    /**
     * Determines if adding of more transitions triggers premium.
     * @return true if premium, false otherwise
     */
    public boolean areTransitionsPremiumOptions()
    {
        return getBoolean(ConfigurationOptions.ARE_TRANSITIONS_PREMIUM_OPTIONS);
    }

    /**
     * Determines if auto-backup is offered
     * @return true if AB should be offered on supported devices
     */
    public boolean canOfferAutoBackup()
    {
        return getBoolean(ConfigurationOptions.SHOULD_OFFER_AUTOBACKUP);
    }

    /**
     * Determines if the user can cancel the profile completion dialog or if it is necessary to complete a profile.
     * @return true if profile completion can be cancelled
     */
    public boolean userCanCancelProfileCompletion()
    {
        return getBoolean(ConfigurationOptions.USER_CAN_CANCEL_PROFILE_COMPLETION);
    }

    /**
     * Determines if the KDDI account can be unlinked.
     * @return true if the KDDI account can be unlinked
     */
    public boolean canUnlinkKDDIAccount()
    {
        return getBoolean(ConfigurationOptions.CAN_UNLINK_KDDI_ACCOUNT);
    }

    /**
     * Are all accounts consideres non-free
     * @return true if all accounts are non-free
     */
    public boolean areAllAccountsNonFree()
    {
        return getBoolean(ConfigurationOptions.ARE_ALL_ACCOUNTS_NON_FREE);
    }

    /**
     * Determine if adding of more filters triggers premium
     * @return true if premium, false otherwise
     */
    public boolean areFiltersPremiumOptions()
    {
        return getBoolean(ConfigurationOptions.ARE_FILTERS_PREMIUM);
    }

    /**
     * Determines if the profile completion dialog is shown.
     * @return true if the profile completion dialog is shown
     */
    public boolean shouldShowProfileCompletion()
    {
        return getBoolean(ConfigurationOptions.SHOULD_SHOW_PROFILE_COMPLETION);
    }

    /**
     * Should buttons for contacting KDDI support with feedback or help be displayed
     * @return true if buttons for contacting KDDI should be displayed
     */
    public boolean shouldDisplayKDDIContactButtons()
    {
        return getBoolean(ConfigurationOptions.SHOULD_DISPLAY_KDDI_CONTACT_BUTTONS);
    }

    /**
     * Should Address Book contacts be matched against contacts info?
     * @return true if a matching should take place, false otherwise
     */
    public boolean shouldMatchAddressBookAgainstContactsInfo()
    {
        return getBoolean(ConfigurationOptions.SHOULD_MATCH_ADDRESS_BOOK_AGAINST_CONTACTS_INFO);
    }

    /**
     * Should a listener be registered to track changes in the Address Book?
     * @return true if a listener should be registered, false otherwise.
     */
    public boolean shouldRegisterAdressBookContactsObserver()
    {
        return getBoolean(ConfigurationOptions.SHOULD_REGISTER_CONTACT_MANAGER_OBSERVER);
    }

    /**
     * Determines if featured tracks are premium options
     * @return true if premium options, false otherwise
     */
    public boolean areFeaturedTracksPremiumOptions()
    {
        return getBoolean(ConfigurationOptions.ARE_FEATURED_TRACKS_PREMIUM_OPTIONS);
    }

    /**
     * Is watermark removal a premium option?
     * @return true if watermark removal is a premium option
     */
    public boolean isWatermarkRemovalPremiumOption()
    {
        return getBoolean(ConfigurationOptions.IS_WATERMARK_REMOVAL_PREMIUM_OPTION);
    }

    /**
     * Should the MP show a dedicated view for the SDK when the MP is started before the RTA first run.
     * @return if the app should show the SDK context in the player when the MP experience is started before the
     * first run phase of RealTimes has completed
     */
    public boolean shouldShowContextMenuInMediaPlayerBeforeFirstRun()
    {
        return getBoolean(ConfigurationOptions.SHOULD_SHOW_CONTEXT_IN_PLAYER_BEFORE_FIRST_RUN);
    }

    /**
     * Provides the ability to toggle whether or not this application should keep track of the
     * RTGroup originally resolved from the SDK invocation.
     *
     * @return {@code true} if the originally resolved RTGroup should be kept track of
     */
    public boolean shouldKeepTrackOfInitiallyResolvedRTGroup()
    {
        return getBoolean(ConfigurationOptions.KEEP_TRACK_OF_INITIALLY_RESOLVED_RT_GROUP);
    }

    /**
     * Provides the ability to toggle whether or not this application should create albums according to the
     * SDK spec.
     * @return {@code true} if the albums should be created as-per the SDK specification
     */
    public boolean shouldCreateAlbumBySDKSpec()
    {
        return getBoolean(ConfigurationOptions.CREATING_ALBUMS_BY_SDK_SPEC);
    }

    /**
     * Provides the ability to toggle whether or not this application should enforce the account type checking
     * functionality while running in Service Mode
     * @return {@code true} if service mode should enforce account type checking
     */
    public boolean shouldEnforceAccountTypeChecking()
    {
        return getBoolean(ConfigurationOptions.ENFORCE_ACCOUNT_TYPE_CHECKING);
    }

    /**
     * Provides the ability to toggle whether or not this application should store
     * edited content in the user's MediaLibrary.
     * @return {@code true} if the content should be stored within MediaLibrary
     */
    public boolean shouldStoreEditedContentInMediaLibrary()
    {
        return getBoolean(ConfigurationOptions.STORE_EDITED_CONTENT_IN_MEDIA_LIBRARY);
    }

    /**
     * Provides the ability to toggle whether or not this application should use external
     * narration file naming instead of internally generated narration file naming.
     * @return {@code true} if the internal naming can be overwritten by the external caller
     */
    public boolean shouldUseExternalNarrationFileNaming()
    {
        return getBoolean(ConfigurationOptions.USE_EXTERNAL_NARRATION_FILE_NAMING);
    }

    /**
     * Provides the ability to toggle whether or not this application should require
     * the user to actively enable sharing.
     * see {@link #setUserAllowedSharing()} and {@link #hasUserEnabledSharing()}.
     * @return {@code true} if passive sharing is not an option
     */
    public boolean shouldUserEnableSharing()
    {
        return getBoolean(ConfigurationOptions.USER_HAS_TO_ENABLE_SHARING);
    }

    /**
     * Provides a way to accept unknown user account types and treat them as free users.
     * @return {@code true} if unknown user account types should be treated as free users
     */
    public boolean shouldOverrideUnknownToFreeUserAccount()
    {
        return getBoolean(ConfigurationOptions.OVERRIDE_UNKNOWN_TO_FREE_USER_ACCOUNT_TYPE);
    }

    /**
     * Provides the ability to state whether the add more content filter button should be enabled.
     * @return {@code true} if the add more filter button should be available
     */
    public boolean shouldEnableAddMoreContentFilterButton()
    {
        return getBoolean(ConfigurationOptions.CONTENT_FILTER_ADD_MORE_BUTTON_ENABLED);
    }

    /**
     * Provides the ability to state whether RealTimes exports should be saved to video.
     * @return {@code true} if RealTimes exports should be saved to video
     */
    public boolean shouldSaveRealtimesExportToVideo()
    {
        return getBoolean(ConfigurationOptions.SAVE_REALTIMES_EXPORTS_TO_VIDEO);
    }

    /**
     * Provides the ability to state whether the user should show the update prompt on premium triggers
     * @return {@code true} will show a prompt to update app on premium trigger
     */
    public boolean shouldShowUpdatePromptOnPremiumTrigger()
    {
        return getBoolean(ConfigurationOptions.SHOW_UPDATE_PROMPT_ON_PREMIUM_TRIGGER);
    }

    /**
     * Provides the ability to state whether a result should be sent to the caller when the player is dismissed.
     * @return {@code true} if a result should be sent when the player is dismissed
     */
    public boolean shouldSendResultOnPlayerDismiss()
    {
        return getBoolean(ConfigurationOptions.SEND_RESULT_ON_PLAYER_DISMISS);
    }

    /**
     * Provides the ability to state whether or not the Save menu should be available in RealTimes.
     * @return {@code true} if the save/overflow menu should be available when in RealTimes
     */
    public boolean shouldAllowRealtimesSaveMenu()
    {
        return getBoolean(ConfigurationOptions.ALLOW_REALTIMES_SAVE_MENU);
    }

    /**
     * Provides the ability to state whether content can be published to the cloud.
     * @return {@code true} if the content can be published to the cloud
     */
    public boolean shouldAllowPublishToCloud()
    {
        return getBoolean(ConfigurationOptions.ALLOW_PUBLISH_TO_CLOUD);
    }

    /**
     * Provides the ability to state whether or not the SDK client should be notified of a
     * {@link android.app.Activity#RESULT_CANCELED} response when the application is terminated.
     * @return {@code true} if the SDK client should get a {@link android.app.Activity#RESULT_CANCELED} response when the
     * application is terminated.
     */
    public boolean shouldSendResultCancelledOnTerminate()
    {
        return getBoolean(ConfigurationOptions.SEND_RESULT_CANCELLED_ON_TERMINATE);
    }

    /**
     * Provides the ability to state whether or not the dialog prompting to save edits should be displayed to
     * the user when the Back key is pressed.
     * @return {@code true} if the dialog should be presented to the user on pressing of [Hard] Back key
     */
    public boolean shouldShowSaveDialogOnBackKeyPress()
    {
        return getBoolean(ConfigurationOptions.SHOW_SAVE_DIALOG_ON_BACK_KEY_PRESS);
    }

    /**
     * Provides the ability to state whether the app should quit when the video player reaches the end.
     * @return {@code true} if the app should quit from the video player on end
     */
    public boolean shouldQuitAppFromVideoPlayerOnEnd()
    {
        return getBoolean(ConfigurationOptions.SHOULD_QUIT_APP_FROM_VIDEO_PRESENTER);
    }

    public boolean shouldReturnResultToCallerIntentOnNewIntent()
    {
        return getBoolean(ConfigurationOptions.SHOULD_RETURN_RESULT_TO_CALLER_INTENT_ON_NEW_INTENT);
    }

    /**
     * Provides the ability to toggle whether or not this application should keep track of the
     * casted RTGroup.
     *
     * @return {@code true} if the casted RTGroup should be kept track of
     */
    public boolean shouldKeepTrackOfCastedRTGroup()
    {
        return getBoolean(ConfigurationOptions.KEEP_TRACK_OF_CASTED_RT_GROUP);
    }

    /**
     * Provides the ability to state whether or not a story may be stored in the local database.
     * @return {@code true} if stories can be saved to the local database
     */
    public boolean canSaveStoryToLocalDb()
    {
        return getBoolean(ConfigurationOptions.CAN_SAVE_STORY_TO_LOCAL_DB);
    }

    /**
     * Enables or disables terminating the SDK experience when an invocation error occurs.
     * @return {@code true} if an SDK invocation error should result in terminating.
     */
    public boolean shouldTerminateOnSDKInvocationError()
    {
        return getBoolean(ConfigurationOptions.SHOULD_TERMINATE_ON_SDK_INVOCATION_ERROR);
    }

    /**
     * Indicate that the user can/has enabled sharing.
     */
    public void setUserAllowedSharing()
    {
        if (shouldUserEnableSharing())
        {
            // The flag is written only when active enabling is required. When it is not required
            // nothing is stored, because hasUserEnabledSharing then reports true without reading
            // preferences.
            setPref(String.format(USER_ALLOWED_SHARING_VIA_REALTIMES_FORMAT, mId), true);
        }
    }

    /**
     * The format puts the config id in front of a fixed suffix, so an id of "abc" gives the key
     * "abcSharingConfirmed".
     */
    public static final String USER_ALLOWED_SHARING_VIA_REALTIMES_FORMAT = "%sSharingConfirmed";

    /**
     * Has the user enabled sharing.
     * @return {@code true} if the user has enabled sharing
     */
    public boolean hasUserEnabledSharing()
    {
        // When active enabling is required, the answer defaults to false until
        // setUserAllowedSharing has stored true for this id.
        if (shouldUserEnableSharing())
        {
             return getPref(String.format(USER_ALLOWED_SHARING_VIA_REALTIMES_FORMAT, mId), false);
        }

        // Sharing counts as enabled whenever the config does not require the user to opt in.
        return true;
    }

    /**
     * Are other offers allowed
     * @return true if allowed, false otherwise
     */
    public boolean areOtherOffersAllowed()
    {
        // The base config never allows other offers. A subclass has to override this to change it.
        return false;
    }

    /**
     * Returns the voice narrations directory name.
     * @return directory name
     */
    public String getVoiceNarrationsDirectoryName()
    {
        return getStorageLocation(StorageLocations.VOICE_NARRATIONS_DIRECTORY_NAME);
    }

    /**
     * Returns the external apps sharing directory name.
     * @return directory name
     */
    public String getExternalAppsSharingDirectoryName()
    {
        return getStorageLocation(StorageLocations.EXTERNAL_APPS_SHARING_DIRECTORY_NAME);
    }

    /**
     * Returns the downloaded images directory name.
     * @return directory name
     */
    public String getDownloadImagesDirectoryName()
    {
        return getStorageLocation(StorageLocations.DOWNLOADED_IMAGE_DIRECTORY_NAME);
    }

    /**
     * Returns the directory to export media into.
     * @return directory name
     */
    public String getExportDirectoryName()
    {
        return getStorageLocation(StorageLocations.DEFAULT_EXPORT_DIRECTORY_NAME);
    }

    /**
     * Returns the location to store voice narrations.
     * @param create create on-the-fly
     * @return file object
     */
    public File getVoiceNarrationsDirectory(boolean create)
    {
        File sdcardDir = Environment.getExternalStorageDirectory();
        // The child name comes from the configured storage location. The directory sits under
        // shared external storage, not under the app's private files directory.
        File voiceNarrationsDir = new File(sdcardDir, getStorageLocation(StorageLocations.VOICE_NARRATIONS_DIRECTORY_NAME));

        if (create)
        {
            // The result of mkdirs is ignored. The isDirectory check below decides the outcome,
            // which also covers the case where the directory already existed.
            voiceNarrationsDir.mkdirs();
        }

        // Return the file object if the directory exists
        return (voiceNarrationsDir.isDirectory() ? voiceNarrationsDir : null);
    }

    /**
     * Returns the location to store clips that are shared to other
     * destinations.
     * @param create create on-the-fly
     * @return file object
     */
    public File getExternalAppsSharingDirectory(boolean create)
    {
        File sdcardDir = Environment.getExternalStorageDirectory();
        File externalAppsSharingDir = new File(sdcardDir, getStorageLocation(StorageLocations.EXTERNAL_APPS_SHARING_DIRECTORY_NAME));

        if (create)
        {
            externalAppsSharingDir.mkdirs();
        }

        // Return the file object if the directory exists
        return (externalAppsSharingDir.isDirectory() ? externalAppsSharingDir : null);
    }

    /**
     * Returns the location to store downloaded images to the device.
     * @param create create on-the-fly
     * @return file object
     */
    public File getDownloadImagesDirectory(boolean create)
    {
        File sdcardDir = Environment.getExternalStorageDirectory();
        File downloadImagesDir = new File(sdcardDir, getStorageLocation(StorageLocations.DOWNLOADED_IMAGE_DIRECTORY_NAME));

        if (create)
        {
            downloadImagesDir.mkdirs();
        }

        // Return the file object if the directory exists
        return (downloadImagesDir.isDirectory() ? downloadImagesDir : null);
    }

    /**
     * Returns the location to store downloaded featured tracks.
     * @param context to use
     * @param create create on-the-fly
     * @return file object
     */
    public File getFeaturedTracksDownloadDirectory(Context context, boolean create)
    {
        File appFilesDir = context.getFilesDir();
        // This uses the configured download directory name but places it under the app's private
        // files directory, not under external storage.
        File featuredTracksDownloadDir = new File(appFilesDir, getStorageLocation(StorageLocations.RTA_DOWNLOAD_DIRECTORY_NAME));

        if (create)
        {
            featuredTracksDownloadDir.mkdirs();
        }

        // Return the file object if the directory exists
        return (featuredTracksDownloadDir.isDirectory() ? featuredTracksDownloadDir : null);
    }

    /**
     * Returns the location to cache assets.
     * @param context to use
     * @param create create on-the-fly
     * @return file object
     */
    public File getCacheAssetsDirectory(Context context, boolean create)
    {
        File appFilesDir = context.getFilesDir();
        File cacheAssetsDir = new File(appFilesDir, getStorageLocation(StorageLocations.ASSET_CACHE_DIRECTORY_NAME));

        if (create)
        {
            cacheAssetsDir.mkdirs();
        }

        // Return the file object if the directory exists
        return (cacheAssetsDir.isDirectory() ? cacheAssetsDir : null);
    }

    /**
     * Returns the location to download media to the device.
     * @param context to use
     * @param create create on-the-fly
     * @return file object
     */
    public File getTransientDeviceDownloadDirectory(Context context, boolean create)
    {
        File appFilesDir = context.getFilesDir();
        File transientDeviceDownloadDir = new File(appFilesDir, getStorageLocation(StorageLocations.TRANSIENT_DEVICE_DOWNLOAD_DIRECTORY_NAME));

        if (create)
        {
            transientDeviceDownloadDir.mkdirs();
        }

        // Return the file object if the directory exists
        return (transientDeviceDownloadDir.isDirectory() ? transientDeviceDownloadDir : null);
    }

    /**
     * Returns the location to record audio content.
     * @param context to use
     * @param create create on-the-fly
     * @return file object
     */
    public File getAudioRecorderOutputDirectory(Context context, boolean create)
    {
        // Unlike the helpers above, the create flag is not used here, and the files directory
        // itself is returned rather than a subdirectory.
        return context.getFilesDir();
    }

    /**
     * Returns the root location to store auto-backup content.
     * @param context to use
     * @param create create on-the-fly
     * @return file object
     */
    public File getAutoBackupRootDirectory(Context context, boolean create)
    {
        return context.getFilesDir();
    }

    /**
     * Returns the location to store temporary files under Aviary.
     * @param context to use
     * @param create create on-the-fly
     * @return file object
     */
    public File getAviaryTempDirectory(Context context, boolean create)
    {
        return context.getFilesDir();
    }

    /**
     * Returns the location to cache dynamically downloaded assets.
     * @param context to use
     * @param create create on-the-fly
     * @return file object
     */
    public File getDynamicAssetCacheDirectory(Context context, boolean create)
    {
        File appFilesDir = context.getFilesDir();
        File dynamicAssetCacheDir = new File(appFilesDir, getStorageLocation(StorageLocations.DYNAMIC_ASSET_CACHE_DIRECTORY_NAME));

        if (create)
        {
            dynamicAssetCacheDir.mkdirs();
        }

        // Return the file object if the directory exists
        return (dynamicAssetCacheDir.isDirectory() ? dynamicAssetCacheDir : null);
    }

    /**
     * Returns the location where cache responses get stored.
     * @param context to use
     * @param create create on-the-fly
     * @return file object
     */
    public File getCacheResponseDirectory(Context context, boolean create)
    {
        return context.getFilesDir();
    }

    /**
     * Returns the location to store curation cache files.
     * @param context to use
     * @param create create on-the-fly
     * @return file object
     */
    public File getCurationCacheDirectory(Context context, boolean create)
    {
        File appFilesDir = context.getFilesDir();
        File curationCacheDir = new File(appFilesDir, getStorageLocation(StorageLocations.CURATION_CACHE_DIRECTORY_NAME));

        if (create)
        {
            curationCacheDir.mkdirs();
        }

        // Return the file object if the directory exists
        return (curationCacheDir.isDirectory() ? curationCacheDir : null);
    }

    /**
     * Returns the location to the store persistent images.
     * @param context to use
     * @param create create on-the-fly
     * @return file object
     */
    public File getPersistentImageCacheDirectory(Context context, boolean create)
    {
        File appFilesDir = context.getFilesDir();
        File persistentImageCacheDir = new File(appFilesDir, getStorageLocation(StorageLocations.PERSISTENT_IMAGE_CACHE_DIRECTORY_NAME));

        if (create)
        {
            persistentImageCacheDir.mkdirs();
        }

        // Return the file object if the directory exists
        return (persistentImageCacheDir.isDirectory() ? persistentImageCacheDir : null);
    }

    /**
     * Returns the location to store preroll images.
     * @param context to use
     * @param create create on-the-fly
     * @return file object
     */
    public File getPrerollImageDirectory(Context context, boolean create)
    {
        return context.getFilesDir();
    }

    /**
     * Returns the location to use as a temporary location to
     * write to while transcoding is in progress.
     * @param context to use
     * @param create create on-the-fly
     * @return file object
     */
    public File getTranscodeTempDirectory(Context context, boolean create)
    {
        // This can return null when external storage is unavailable. The create flag is not used.
        return context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
    }

    /**
     * Returns the location in the cache directory to store transient video item thumbnails.
     * @param context to use
     * @param create create on-the-fly
     * @return file object
     */
    public File getTransientVideoItemThumbnailCacheDirectory(Context context, boolean create)
    {
        // This is the app cache directory, which the system may clear, so thumbnails kept here
        // must be rebuildable.
        return context.getCacheDir();
    }
}
