/*
 * Holds shared constants: preference and option keys, request and result codes, bulk-action ids,
 * streaming quality tags and bitrates, transfer-source ids, billing product ids and download item
 * states. Two fields, SCREEN_WIDTH and IS_PRO_BUILD, are not final, so any class can change them
 * at runtime and every reader sees the change.
 */
package com.altarel.rpplayer.config;

public class Constants {
    /**
     * Holds 0 until some code assigns it, so reads made before then see 0.
     */
    public static int SCREEN_WIDTH;

    public static final String VERSION = "v1.53";
    public static boolean IS_PRO_BUILD = true;

    public static final float MINIMUM_SUPPORT_PC_VERSION = 2.1f;

    public static final int LIMIT_CONCURRENT = 2;
    /**
     * These result codes all share the 0x1000 bit and each adds one distinct lower bit, so no two
     * codes are equal and their low bits never overlap.
     */
    public static final int RESULT_BACKGROUND = 0x1001;
    public static final int RESULT_BACKGROUND_FORCE = 0x1002;
    public static final int RESULT_BACKGROUND_UPLOAD = 0x1010;
    public static final int RESULT_BACKGROUND_DOWNLOAD = 0x1008;
    public static final int RESULT_BACKGROUND_DELETE = 0x1004;
    public static final int RESULT_BACKGROUND_CAST = 0x1020; //4096 +32
    public static final int RESULT_BACKGROUND_FAV = 0x1040; //4096 +64
    /**
     * Stays below 65536, the limit the Android support libraries put on activity request codes,
     * which only keep the lower 16 bits.
     */
    public static final int COMMON_REQUEST_CODE = 50981;
    public static final int LIMIT_PC_MEDIA_INFO_NON_PREMIUM = 3;

    /**
     * Bulk-action ids 1 to 5, one per operation on selected items; the values must stay distinct
     * so each action can be told apart.
     */
    public static final int MUL_SEL_DELETE = 1;
    public static final int MUL_SEL_DOWNLOAD = 2;
    public static final int MUL_SEL_SHARE = 3;
    public static final int MUL_SEL_CLOUD_UPLOAD = 4;
    public static final int MUL_SEL_PC_UPLOAD = 5;

    public static final String UNKNOWN = "Unknown";

    // Prompt if VDS playback using data
    public static final String VDSPromptWhenOnCellular = "VDS_PROMPT_WHEN_ON_CELLULAR";
    // Prompt if UPDW using data
    public static final String UPDWPromptWhenOnCellular = "UPDW_PROMPT_WHEN_ON_CELLULAR";
    public static final String UPDWTransferInBackground = "UPDW_TRANSFER_IN_BACKGROUND";
    public static final String UPDWNotifyWhenInterrupted = "UPDW_NOTIFY_WHEN_INTERRUPTTED";
    public static final String NOPromptWhenOnCellular = "SKIP_PROMPT_ON_CELLULAR";

    public static final String MAX_TASK_LIMIT = "UPDW_MAX_TASK_LIMIT";

    /**
     * A smaller tag means higher quality: 0 is highest, then 1 high, 2 medium and 3 low.
     */
    public static final int STREAMING_TAG_BITRATE_HIGH = 1;
    public static final int STREAMING_TAG_BITRATE_MEDIUM = 2;
    public static final int STREAMING_TAG_BITRATE_LOW = 3;
    public static final int STREAMING_TAG_BITRATE_HIGHEST = 0;

    /**
     * Cloud rates fall from 4900 to 2300 to 800; the _PD pair gives lower alternatives for the
     * high and medium levels, 3300 and 1400.
     */
    public static final int STREAMING_CLOUD_BITRATE_HIGH = 4900;
    public static final int STREAMING_CLOUD_BITRATE_MEDIUM = 2300;
    public static final int STREAMING_CLOUD_BITRATE_LOW = 800;
    public static final int STREAMING_CLOUD_BITRATE_HIGH_PD = 3300;
    public static final int STREAMING_CLOUD_BITRATE_MEDIUM_PD = 1400;

    public static final int STREAMING_PC_BITRATE_HIGH = 2500;
    public static final int STREAMING_PC_BITRATE_MEDIUM = 1500;
    public static final int STREAMING_PC_BITRATE_LOW = 900;

    /**
     * Negative, so it can never collide with any of the positive rates above.
     */
    public static final int STREAMING_PC_BITRATE_HIGHEST = -1;

    /**
     * Source ids are the strings "1" to "4", so compare them with equals rather than ==.
     */
    public static final String Source_Download_TagToDownload = "1";
    public static final String Source_Sync_FromPCAndCloud = "2";
    public static final String Source_Upload_ToPCAndCloud = "3";
    public static final String Source_Download_TagToCloudDownload = "4";

    /**
     * One-character regex class matching a comma, tab, newline, carriage return or form feed;
     * "a,b\tc".split(REGEX_SKIP) gives ["a", "b", "c"]. Plain spaces are not matched.
     */
    public static final String REGEX_SKIP = "[,\t\n\r\f]";

    public static final String CLOUD_DEVICE_ID = "rpcloudt2d";         //deviceID for cloud
    public static final String CLOUD_PREFIX = "clo";
    public static final String PC_PREFIX = "dev";
    public static final String BILLING_SKU_2388_ANNUALLY = "rpm.prem.googleplay.annual.23.88";
    public static final String BILLING_SKU_4788_ANNUALLY = "rpm.prem.googleplay.annual.47.88";
    public static final String BILLING_SKU_4788_ANNUALLY_TRIAL = "rpm.prem.googleplay.trial.annual.47.88";
    public static final String BILLING_SKU_199_MONTHLY = "rpm.prem.googleplay.monthly.1.99";
    public static final String BILLING_SKU_299_MONTHLY = "rpm.prem.googleplay.monthly.2.99";
    public static final String BILLING_SKU_399_MONTHLY = "rpm.prem.googleplay.monthly.3.99";
    public static final String BILLING_SKU_499_MONTHLY = "rpm.prem.googleplay.monthly.4.99";

    public static final String APP_INSTALL_VERSION = "app.install.version";
    public static final String IS_FRESH_IN_LOGIN = "is.frest.inlogin";
    public static final String IS_FIRST_LAUNCH = "is.first.launch";
    public static final String IS_FIRST_OOH = "is.first.ooh";   // out of home

    public static final String APP_OPEN_COUNTS = "app.open.counts";
    public static final String PLAYER_OPEN_COUNTS = "player.open.counts";
    public static final String OPEN_DEBUG = "app.debug";
    public static final String ENABLE_PROD_VERSION = "ENABLE_PROD_VERSION";

    public static final boolean DEBUG_MODE = false;                     //release version ,shoule be false

    /**
     * Failure and skip outcomes are negative, SKIP is 0, transfer states use 1 to 4, and title
     * resolution uses 10 and 11. SKIP (0) and SKIPPED (-3) are separate values and must not be
     * mixed up.
     */
    public static final int TAG2DOWN_ITEM_STATUS_SKIPPED = -3;
    public static final int TAG2DOWN_ITEM_STATUS_FAILED_PENDING_RETRY = -2;
    public static final int TAG2DOWN_ITEM_STATUS_FAILED = -1;
    public static final int TAG2DOWN_ITEM_STATUS_SKIP = 0;
    public static final int TAG2DOWN_ITEM_STATUS_PENDING_DOWNLOAD = 1;
    public static final int TAG2DOWN_ITEM_STATUS_DOWNLOADED = 2;
    public static final int TAG2DOWN_ITEM_STATUS_DOWNLOADING = 3;
    public static final int TAG2DOWN_ITEM_STATUS_CANCELLED = 4;
    public static final int TAG2DOWN_ITEM_STATUS_PENDINGTITLE = 10;
    public static final int TAG2DOWN_ITEM_STATUS_RESOLVINGTITLE = 11;


    public static final String VQStreamingfromPC = "VQ_STREAMING_FROM_PC";
    public static final String VQStreamingfromCloud = "VQ_STREAMING_FROM_CLOUD";
    public static final String VQfromTagtoDownload = "VQ_FROM_TAG_TO_DOWNLOAD";

    public static final String ENABLE_PEOPLERECOGNITION = "ENABLE_PEOPLERECOGNITION";

    public static final String REAL_COM = "https://www.altarel.com";
}
