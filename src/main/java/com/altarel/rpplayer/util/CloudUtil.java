/*
 * Static helpers for the player app. They build localized help, privacy, terms, password-reset and
 * support URLs from the default Locale, and they work out the carrier identity from stored
 * overrides and then the SIM. The rest are small parsing, formatting, file, intent and preference
 * helpers. Persistent state lives in AppConfig preferences keyed by the PREFS_* constants,
 * LANGUAGE_CODE and "VERSION_CODE", so the getter and setter pairs meet through those keys.
 * Carrier lookup checks three sources in order: a stored CarrierId override, then a stored MCC/MNC
 * pair, then the operator code of a ready SIM. The URL builders read Locale.getDefault() on every
 * call, so their results follow a change of device language.
 */
package com.altarel.rpplayer.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonSyntaxException;
import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.config.AppConfig;
import com.altarel.rpplayer.http.core.CloudEnvironment;
import com.altarel.rpplayer.http.pojo.ErrorEntity;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.ui.common.URL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.Normalizer;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains utility methods
 */
public final class CloudUtil {

    /**
     * Log tag shared by the methods below; the anonymous AsyncTask in
     * reportKDDIPreinstallActivation reaches it as CloudUtil.TAG.
     */
    private static final String TAG = CloudUtil.class.getSimpleName();
    /**
     * Preference key read by getWatermarkPref, which treats a missing value as true.
     */
    public static final String PREFS_USE_WATERMARK = "useWatermark";
    /**
     * Preference key shared by getSetAudioStartTimeHintPref and setSetAudioStartTimeHintPref; an
     * absent value reads as true.
     */
    private static final String PREFS_SHOW_SET_AUDIO_START_TIME_HINT = "application.set.audio.strat.time";
    public static final String REAL_TIMES_PLAYER_ACTIVITY_NAME = ".Home";
    public static final String NOTIFICATION_PREFERENCES_DID_CHANGE = "prefsDidChange";
    /**
     * Host for the privacy-policy, terms-of-service and second terms URLs built in
     * getLocalizedExternalApplicationURL.
     */
    public static final String REALNETWORKS_HOST = "www.vendor.example";
    public static final String REALTIMES_HOST = "app.vendor.example";
    public static final String REALTIMES_DEV_HOST = "app.dev.vendor.example";

    /**
     * Keys for developer overrides; each is private, so it is read and written only through the
     * getters and setters further down, e.g. PREFS_MCC_OVERRIDE through getCarrierMccOverride and
     * setCarrierMccOverride.
     */
    private static final String PREFS_HOME_COUNTRY_OVERRIDE = "home.country.override";
    private static final String PREFS_MANUAL_DEVICE_ID = "manual.device.id";
    private static final String PREFS_CARRIER_ID_OVERRIDE = "carrier.override";
    private static final String PREFS_MDN_OVERRIDE = "mdn.override";
    private static final String PREFS_MCC_OVERRIDE = "carrier.mcc.override";
    private static final String PREFS_MNC_OVERRIDE = "carrier.mnc.override";
    public static final String PREFS_FIRST_SUGGESTED_REALTIMES_PLAYED = "firstSuggestedRealTimesPlayed";
    /**
     * Holds the user's phone number; getUserPhoneNumber returns an empty string, not null, when
     * nothing is stored.
     */
    private static final String PREFS_USER_PHONE_NUMBER = "user.phone.number";
    public static final String PREFS_FIRST_KDDI_SIGN_IN_COMPLETED = "first_kddi_sign_in_completed";

    private static final String ZENDESK_CODE_es = "es";
    private static final String ZENDESK_CODE_de = "de";
    private static final String ZENDESK_CODE_fr = "fr";
    private static final String ZENDESK_CODE_ja = "ja";
    private static final String ZENDESK_CODE_it = "it";
    private static final String ZENDESK_CODE_ko = "ko";
    private static final String HELP_CODE_en_us = "en-us";
    private static final String HELP_CODE_en_gb = "en-gb";
    private static final String HELP_CODE_pt_br = "pt-br";
    private static final String HELP_CODE_cnt = "zh-tw"; // ZenDesk's code for Chinese Traditional.

    /**
     * Preference key holding the last seen Locale.toString() value, e.g. "en_US"; getLanguageCode
     * fills it on first use and didLanguageCodeChange refreshes it.
     */
    public static final String LANGUAGE_CODE = "locale";

    public static final String ZENDESK_FEEDBACK = "https://feedback.example/api/v2/tickets.json";
    public static final String ZENDESK_HELP = "https://helpdesk.example/api/v2/tickets.json";
    /**
     * Tag values taken by getLocalizedExternalApplicationURL, together with INFO_DEVICES_SHARING,
     * INFO_SHARE_ITEMS and INFO_COLLECTIONS; each needs a distinct number and its own switch case,
     * or the call logs an error and returns null.
     */
    public static final int INFO_HELP_URL = 1;
    public static final int INFO_FORGOT_PASSWORD_URL = 2;
    public static final int INFO_TERMS_OF_SERVICE_URL = 3;
    public static final int INFO_PRIVACY_URL = 7;
    public static final int INFO_TERMS_COVI_URL = 8;

    private static final String INFO_HELP_URL_base = "https://support.example/hc/";
    private static final String INFO_HELP_URL_suffix = "/sections/200624313";
    private static final String INFO_HELP_URL_KDDI_suffix = "/sections/201105887";

    public static final String INFO_TV_CREATE_ACC_URL_STRING="https://vendor.example";

    public static final int INFO_DEVICES_SHARING = 4;
    public static final int INFO_COLLECTIONS = 6;
    public static final int INFO_SHARE_ITEMS = 5;

    public static final String INFO_LEARN_DEVICE_SHARING = "howto/devicesharing?dest=app";
    public static final String INFO_LEARN_SHARE = "howto/share?dest=app";
    public static final String INFO_LEARN_COLLECTIONS = "howto/collections?dest=app";

    public static final String INFO_PRIVACY = "privacy-policy/";
    public static final String INFO_TERMS_OF_SERVICE = "terms/";
    public static final String INFO_COVI_TERMS_OF_SERVICE = "terms_realcv";
    private static final String INFO_PASSWORD_RESET_base = "https://reset.example/realplayer?dest=app&languagecode=";

    /**
     * Together these make "dest=app&lang="; the caller appends the language value after the final
     * equals sign.
     */
    public static final String PARAM_DEST_APP = "dest=app";
    public static final String LANGUAGE_CODE_PARAMS = "lang=";
    public static final String INFO_TERMS_OF_SERVICE_QUERY_PARAMETERS = PARAM_DEST_APP + "&" + LANGUAGE_CODE_PARAMS;

    public static final URL INFO_HELP_URL_KDDI = new URL("https://support.example/hc/ja/sections/201105887-app-for-au-Android");

    /**
     * Help page with no language segment, chosen when the locale matches none of the localized
     * help entries.
     */
    private static final URL INFO_HELP_URL_DEFAULT = new URL("https://support.example/hc/sections/200624313");
    /**
     * Each localized help URL is built once at class load from base + code + suffix; the pt entry
     * uses the "pt-br" code and the cnt entry uses "zh-tw".
     */
    private static final URL INFO_HELP_URL_en_us = new URL(INFO_HELP_URL_base + HELP_CODE_en_us + INFO_HELP_URL_suffix);
    private static final URL INFO_HELP_URL_en_gb = new URL(INFO_HELP_URL_base + HELP_CODE_en_gb + INFO_HELP_URL_suffix);
    private static final URL INFO_HELP_URL_fr = new URL(INFO_HELP_URL_base + ZENDESK_CODE_fr + INFO_HELP_URL_suffix);
    private static final URL INFO_HELP_URL_de = new URL(INFO_HELP_URL_base + ZENDESK_CODE_de + INFO_HELP_URL_suffix);
    private static final URL INFO_HELP_URL_es = new URL(INFO_HELP_URL_base + ZENDESK_CODE_es + INFO_HELP_URL_suffix);
    private static final URL INFO_HELP_URL_ja = new URL(INFO_HELP_URL_base + ZENDESK_CODE_ja + INFO_HELP_URL_suffix);
    private static final URL INFO_HELP_URL_pt = new URL(INFO_HELP_URL_base + HELP_CODE_pt_br + INFO_HELP_URL_suffix);
    private static final URL INFO_HELP_URL_it = new URL(INFO_HELP_URL_base + ZENDESK_CODE_it + INFO_HELP_URL_suffix);
    private static final URL INFO_HELP_URL_ko = new URL(INFO_HELP_URL_base + ZENDESK_CODE_ko + INFO_HELP_URL_suffix);
    private static final URL INFO_HELP_URL_cnt = new URL(INFO_HELP_URL_base + HELP_CODE_cnt + INFO_HELP_URL_suffix);
    private static final URL INFO_HELP_URL_KDDI_ja = new URL(INFO_HELP_URL_base + ZENDESK_CODE_ja + INFO_HELP_URL_KDDI_suffix);

    public static final String KDDI_PRIVACY_POLICY_AU_URL_PATH_COMPONENT = "/privacy/kddi?detail=true";
    public static final String KDDI_PRIVACY_POLICY_AU_URL = "file:///android_asset/app-policy-summary-au.html";

    public static final String KDDI_PRIVACY_POLICY_NON_AU_URL_PATH_COMPONENT = "/privacy/kddi?detail=true&type=nonau";
    public static final String KDDI_PRIVACY_POLICY_NON_AU_URL = "file:///android_asset/app-policy-summary-wo-au.html";


    /**
     * String.format in reportKDDIPreinstallActivation fills the %1$s slot with the advertising ID;
     * the rest of the query is fixed.
     */
    private static final String KDDI_PREINSTALL_ACTIVATION_URL = "https://ADVERTISER_ID.measurementapi.com/serve?action=click&publisher_id=PUBLISHER_ID&site_id=SITE_ID&my_publisher=KDDI_preinstall&my_placement=manual&google_aid=%1$s&response_format=json";

    protected static final int API_LEVEL_21 = 21;

    /**
     * Value getHomeCountryOverride returns when no override is stored; it equals both the label
     * and the code in row 0 of DEMO_COUNTRY_CODES.
     */
    public static final String DEMO_COUNTRY_CODE_AUTOMATIC = "Automatic";

    /**
     * Each row is {display label, code}; apart from the Automatic row, the codes are lower-case
     * two-letter country codes.
     */
    public static final String[][] DEMO_COUNTRY_CODES = { // Automatic must be index 0
            { "Automatic", "Automatic"},
            { "USA",       "us"}, // United States
            { "Japan",     "jp"}, // Japan
            { "China",     "cn"}, // China
            { "Germany",   "de"}, // Germany
            { "France",    "fr"}, // France
            { "Brazil",    "br"}, // Brazil
    };

    /**
     * The market: scheme targets the store app; APP_STORE_WITH_DETAILS_URI is the https form of
     * the same listing, which isIntentSupported can help choose between.
     */
    public static final Uri MARKET_WITH_DETAILS_URI =
            Uri.parse("market://details?id=com.altarel.RealPlayerCloud");
    public static final Uri APP_STORE_WITH_DETAILS_URI =
            Uri.parse("https://play.google.com/store/apps/details?id=com.altarel.RealPlayerCloud");

    private static final String RTSETTING_SER = "/rtsetting.ser";

    private static final int MCC_DE = 262;
    private static final int MNC_DE = 2;
    private static final int MCC_ES = 214;
    private static final int MNC_ES1 = 1;
    private static final int MNC_ES2 = 6;

    // ---------------------------------------------------------------------------------------------

    public static final String ACCOUNT_DEVICES_LIMIT = "myaccount#devices";

    public static enum AuthType
    {
        Unknown,
        Cookie,
        OAuth
    }

    /**
     * Unknown is the "no match" result of getCarrierId and getCarrierOverrideId, so callers
     * compare against it rather than against null.
     */
    public static enum CarrierId
    {
        Unknown,
        Verizon,
        KDDI,
        vivo;

        /**
         * Matches enum names case-insensitively, e.g. "VIVO" gives vivo; unlike valueOf it returns
         * null instead of throwing when StringUtil.isStringValid rejects the input or no name
         * matches, so callers must check for null.
         */
        public static CarrierId fromString(String carrierIdStr)
        {
            if ((StringUtil.isStringValid(carrierIdStr)))
            {
                for (CarrierId carrierById : CarrierId.values())
                {
                    if (carrierIdStr.equalsIgnoreCase(carrierById.name()))
                    {
                        return carrierById;
                    }
                }
            }
            return null;
        }
    }

    public static enum ParentPartnerId {
        Verizon,
        KDDI,
        PublicSDK,
        vivo;

        /**
         * Same lookup as CarrierId.fromString: "publicsdk" gives PublicSDK, and rejected or
         * unmatched input gives null.
         */
        public static ParentPartnerId fromString(String checkMePartnerId)
        {
            if ((StringUtil.isStringValid(checkMePartnerId)))
            {
                for (ParentPartnerId partnerId : ParentPartnerId.values())
                {
                    if (checkMePartnerId.equalsIgnoreCase(partnerId.name()))
                    {
                        return partnerId;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Private constructor, so this static-only class is never instantiated.
     */
    private CloudUtil() {
    }

    /**
     * This method will check if a method is executed inside a UI thread or not.
     */
    public static boolean isUIThread() {
        // Compares the main Looper's thread with the calling thread, so it is true only on the UI
        // thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * This method will return url for cloud information
     * @param path
     * @return
     */
    public static URL getURLForCloudInfo(String path) {
        // The host is the selected CloudEnvironment host with "app." in front, e.g.
        // "cloud.example" becomes "app.cloud.example"; path is passed through unchanged, query
        // string included.
        return new URL("https", "app." + CloudEnvironment.getSelectedEnvironment().getHost(), path);
    }

    /**
     * This method will return content file url for URI
     * @param context
     * @param contentUri
     * @return
     */
    public static String parseUriToFilepath(Context context, Uri contentUri) {
        // Tries two strategies in order and returns the first path found, or null when both fail.
        String filepath = null;

        Cursor c = null;
        try {
            String[] projection = new String[]{
                    MediaStore.Images.Media.DATA
            };
            // First asks the content resolver for the MediaStore DATA column of the URI; any
            // exception, such as the column not existing, is logged and the file-path fallback
            // runs.
            c = context.getContentResolver().query(contentUri,
                    projection, null, null, null);
            if (c != null) {
                int idx = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Only the first row of the cursor is read.
                c.moveToFirst();
                filepath = c.getString(idx);
            }

            // A null DATA value also falls through to the fallback below.
            if (filepath != null) {
                return filepath;
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to get path from cotent resolver ", e);
        } finally {
            // The cursor is closed on every path out of the try, including the early return.
            if (c != null) {
                c.close();
            }
        }

        // Fallback for file-style URIs: the URI path is made canonical to resolve links, and a
        // leading canonical /sdcard prefix is swapped for the external storage directory, so both
        // spellings of one location give a single form.
        String fileManagerPath = contentUri.getPath();
        if (fileManagerPath != null) {
            try {
                String canonicalPath = new File(fileManagerPath).getCanonicalPath();
                String emulatedDirPath = new File("/sdcard").getCanonicalPath();
                if (canonicalPath.startsWith(emulatedDirPath)) {
                    canonicalPath = canonicalPath.replaceFirst(emulatedDirPath, Environment.getExternalStorageDirectory().getPath());
                }
                return canonicalPath;
            } catch (Exception e) {
                Log.e(TAG, "Failed to get filemanagerPath ", e);
            }
        }

        return null;
    }


    /**
     * This method is used to filter out special characters.
     * @param text - Input text to be normalized
     * @return the normalized input text without diacritics and accents
     */
    public static String normalizeText(String text ) {
        // Null input returns "" rather than null, so callers can use the result directly.
        if (text != null) {
            text = text.toLowerCase(); // we only search in lower case.

            // Detect if the normalization is required
            boolean isNormalized = true;
            // Looks for any code point at or above 0x80; pure ASCII text skips the Unicode
            // normalization step.
            for (int i = 0, count=text.length() ; i < count ; i++) {
                int codePoint = text.codePointAt(i);
                if (codePoint < 0x80) {
                    continue;
                } else {
                    isNormalized = false;
                    break;
                }
            }

            if (!isNormalized) {
                // NFD splits each accented letter into a base letter plus combining marks, and the
                // regex deletes the marks, e.g. "Café" is lowered to "café", split into "cafe"
                // plus U+0301, and returned as "cafe".
                text = Normalizer.normalize(text, Normalizer.Form.NFD);
                text = text.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            }
        } else {
            text = "";
        }
        return text;
    }

    /**
     * This method will return if the application is debuggable or not
     */
    public static boolean isDebugBuild(Context context) {
        // Tests the FLAG_DEBUGGABLE bit in the installed application's flags, which reflects the
        // manifest's debuggable setting for the running package.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * This method will return the language and country of the default locale.
     * @return string in the form "language-country"
     */
    public static String getLanguage() {
        // Locale.getLanguage and getCountry return empty strings rather than null, and the hyphen
        // is added only when a country exists, e.g. en_US gives "en-US" and a language-only locale
        // gives "en".
        StringBuilder builder = null;
        Locale locale = Locale.getDefault();

        String lang = locale.getLanguage();
        String country = locale.getCountry();

        builder = new StringBuilder(6);

        if (lang != null) {
            builder.append(lang);
            if (country != null && country.length() > 0) {
                builder.append('-');
            }
            builder.append(country);
        }

        return builder.toString();
    }

    /**
     * This method will check if the language is English or not
     * @return true if language is english, false otherwise
     */
    public static boolean isLanguageEnglish() {
        String locale = CloudUtil.getLanguage();
        // Relies on the hyphen from getLanguage, so "en-GB" returns true but a language-only "en"
        // locale returns false.
        return locale.contains("en-");
    }

    /**
     * Validate the length of language code
     * @param language code
     * @return true if string length of language code is valid, false otherwise
     */
    public static boolean isValidLanguageCode(String language) {
        // Checks length only, not content: "en" and "fil" pass, while "e", "engl" and null fail.
        return (language != null && ((language.length() == 2) || (language.length() == 3)));
    }

    /**
     * This method will determine if a given type is email type or not
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            ".+@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+"
    );

    public static boolean isEmailType(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        Pattern pattern = EMAIL_PATTERN;
        Matcher matcher = pattern.matcher(value);
        return matcher.matches();
    }

    /**
     * This method will determine if a given type is phone number or not
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("(\\+[0-9]+[\\- \\.]*)?"
            + "(1?[ ]*\\([0-9]+\\)[\\- \\.]*)?"
            + "([0-9][0-9\\- \\.][0-9\\- \\.]+[0-9])");
    /**
     * Matches the whole string against three parts: an optional "+digits" prefix, an optional "1
     * (digits)" group, and a core of at least four characters made of digits, spaces, hyphens or
     * dots that starts and ends with a digit, e.g. "+1 (555) 123-4567" passes and "123" fails.
     */
    public static boolean isPhoneNumber(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        Pattern pattern = PHONE_PATTERN;
        Matcher matcher = pattern.matcher(value);
        return matcher.matches();
    }

    /**
     * Report KDDI pre-installation Activation, using the Google advertising id.
     */
    public static void reportKDDIPreinstallActivation(final Context context) {
        // AdvertisingIdClient.getAdvertisingIdInfo blocks and must not be called on the main
        // thread, so the request runs in an AsyncTask; the caller gets no result, and every
        // failure is only logged.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    String aid = adInfo.getId();

                    // The advertising ID fills the %1$s slot of the activation URL template.
                    String urlString = String.format(KDDI_PREINSTALL_ACTIVATION_URL, aid);
                    java.net.URL object = new java.net.URL(urlString);

                    HttpURLConnection urlConnection = null;
                    try {
                        urlConnection = (HttpURLConnection) object.openConnection();
                        urlConnection.connect();

                        // A status other than 200 is only logged at debug level, and the request
                        // is not retried.
                        int responseCode = urlConnection.getResponseCode();
                        if (responseCode != 200) {
                            Log.d(CloudUtil.TAG, "reportKDDIPreinstallActivation failed with response: " + responseCode);
                        }
                    } catch (IOException e) {
                        Log.e(CloudUtil.TAG, "reportKDDIPreinstallActivation open connection failed", e);
                    } finally {
                        // disconnect runs whether or not the request succeeded, releasing the
                        // connection.
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                } catch (Exception e) {
                    // This outer catch covers failures before any connection exists, such as the
                    // advertising ID lookup or building the URL.
                    Log.e(TAG, "reportKDDIPreinstallActivation failed", e);
                }

                return null;
            }
        };

        // Running on another thread, instead of the main thread
        task.execute();
    }

    /**
     * Returns null for a null path; otherwise it appends "&lang=" and the mapped language, which
     * relies on PagePath already holding a query string, e.g. "howto/share?dest=app" with "pt"
     * becomes "howto/share?dest=app&lang=pt_br" under getURLForCloudInfo.
     */
    private static URL getLocalizedPathForWebPage(String PagePath, String language)
    {
        if (PagePath == null)
        {
            return null;
        }
        else
        {
            return getURLForCloudInfo(PagePath + '&' + LANGUAGE_CODE_PARAMS + getLanguageParamValueForWeb(language));
        }
    }

    /**
     * The {@code toLanguageTag()} method doesn't handle any languages it deems
     * ill-formed, so there's not much to be done here.
     */
    public static String toBcp47Language(Locale locale)
    {
        // Delegates to Locale.toLanguageTag, which separates parts with hyphens, e.g. the pt_BR
        // locale gives "pt-BR".
        return locale.toLanguageTag();
    }

    public static String getLanguageParamValueForWeb(String language)
    {
        // Maps app language values to the codes the web pages take: "DEFAULT" becomes "en", the
        // four Chinese variants become "zh_tw", "pt" becomes "pt_br", and anything else passes
        // through unchanged; language must not be null.
        if(language.equalsIgnoreCase("DEFAULT")) {
            language = "en";
        } else if(language.equalsIgnoreCase("zh") || language.equalsIgnoreCase("zh_CN")
                || language.equalsIgnoreCase("zh_tw") || language.equalsIgnoreCase("zh_hk")) {
            language = "zh_tw";
        }  else if(language.equalsIgnoreCase("pt")) {
            language = "pt_br";
        }
        return language;
    }

    /**
     * Method to get locale information of application
     */
    public static String getLanguageCode(){

        // The first call stores Locale.getDefault().toString(), e.g. "en_US"; later calls return
        // that stored value even after the device locale changes, until didLanguageCodeChange
        // writes the new one.
        String language = AppConfig.getPref(LANGUAGE_CODE, null);
        if (language == null) {
            language = Locale.getDefault().toString();
            AppConfig.setPref(LANGUAGE_CODE, language);
        }
        return language;
    }

    /**
     *  Method to check if device language has changed or not
     */
    public static boolean didLanguageCodeChange()
    {
        boolean bDidLanguageCodeChange  = false;
        // Calls getLanguageCode first, so on a fresh install the current locale is stored and the
        // check gives false; after a locale change it returns true once and stores the new value,
        // so the next call gives false.
        if (!getLanguageCode().equals(Locale.getDefault().toString())) {
            AppConfig.setPref(LANGUAGE_CODE, Locale.getDefault().toString());
            bDidLanguageCodeChange = true;
        }

        return bDidLanguageCodeChange;
    }

    /*Verifies if Intent can be handled by any application in the system*/
    public static boolean isIntentSupported(Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException("Intent can't be null!");
        }

        int flags = PackageManager.MATCH_DEFAULT_ONLY;
        // MATCH_DEFAULT_ONLY limits the query to activities that take CATEGORY_DEFAULT, the ones
        // an implicit startActivity can reach, so a true result means startActivity has a handler
        // to launch.
        return MyApplication.getInstance().getPackageManager().queryIntentActivities(intent, flags).size() > 0;
    }

    /*Returns accurate player duration*/
    public static String formatTime(long ms) {
        // Zero and negative durations both show as "0:00".
        if (ms <= 0) {
            return "0:00";
        }
        // Integer division drops the leftover milliseconds, e.g. 3,725,000 ms gives 1 hour, 2
        // minutes and 5 seconds.
        long seconds = (ms/1000) % 60;
        long minutes = (ms/1000/60) % 60;
        long hours = (ms/1000/60/60);

        StringBuilder formatBuilder = new StringBuilder();
        // Hours appear only when nonzero, and minutes are zero-padded only after hours, so
        // 3,725,000 ms prints "1:02:05" while 65,000 ms prints "1:05".
        if (hours > 0) {
            formatBuilder.append(hours);
            formatBuilder.append(':');
        }
        if (hours > 0 && minutes < 10) {
            formatBuilder.append('0');
        }
        formatBuilder.append(minutes);
        formatBuilder.append(':');
        // Seconds always take two digits, e.g. 5 s prints as "05".
        if (seconds < 10) {
            formatBuilder.append('0');
        }
        formatBuilder.append(seconds);
        return formatBuilder.toString();
    }

    /**
     * The pattern used to find auto-gen video names to rename. Match these and tag for rename.
     */
    private static Pattern VIDE_AUTO_GEN_PATTERN = null;
    /**
     * Lock that guards the lazy creation of VIDE_AUTO_GEN_PATTERN.
     */
    private final static Object PATTERN_LOCK = new Object(); // lock to create pattern

    /**
     * This method creates the pattern used to match auto-gen names.
     * @return contains the matching pattern
     */
    private static Pattern getVideoMatchingPattern() {
        // Auto gen media names from camera apps and devices
        synchronized(PATTERN_LOCK) {
            // Compiled once, on the first call, inside the lock, so callers that arrive together
            // cannot build two instances and all of them see the assigned field. The pattern
            // ignores case, so "img_1234" matches like "IMG_1234" through the IM(G_...)
            // alternative.
            if (VIDE_AUTO_GEN_PATTERN == null) {
                VIDE_AUTO_GEN_PATTERN = Pattern.compile(
                        "(20\\d{6}_.*)|" +
                                "(VID( 20\\d{2}-.*|_\\d{4}.*|0\\d{4}.*|EO\\d{4}.*))|" +
                                "(\\d{4}-\\d{2}-\\d{2} \\d{2}\\.\\d{2}\\.\\d{2})|" +
                                "(\\d{2}[a-c0-9]\\d{5})|" +
                                "(IM(G_|AG|GP|G\\d{1}|\\d{2})(\\d{4}|\\d.*))|" +
                                "(IMG-.*)|" +
                                "(D(SC(0|_|N|F|I)|C(P\\d{1}|FC)?)\\d{4}(L|M|S)?)|" +
                                "(screenshot_(\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}.*|(\\d)*))|" +
                                "(image-.*)|" +
                                "(realtime_.*)|" +
                                "(IMG_COL_.*)|" +
                                "(SA(M_|\\d{2}|NY)\\d{4})|" +
                                "(P[a-c0-9]\\d{6})|" +
                                "(p(ic(t|_)|dr(m|_)|ANA)\\d{4})|" +
                                "(C(AM\\d{1}|IMG)\\d{4})|" +
                                "(E(X\\d{2}|PSN)\\d{4})|" +
                                "(G(EDC|OPR)\\d{4})|" +
                                "(HPIM\\d{4})|" +
                                "(KIMG\\d{4})|" +
                                "(KVID\\d{4})|" +
                                "(KI(F_|CX)\\d{4})|" +
                                "(L\\d{7})|" +
                                "(mvc[-0-9]\\d{4})|" +
                                "(R(IMG|\\d{3}|MOV)\\d{4})|" +
                                "(1\\d{2}(-|_)\\d{4}(_.*)?)|" +
                                "(S(DC\\d{1}|N\\d{2}|TH\\d{1}|V\\d{2})\\d{4})|" +
                                "(VCLP\\d{4})|" +
                                "(WP_\\d{8}_\\d{2}_\\d{2}_\\d{2})|" +
                                "(_(DSC|MG_)(\\d)*)", // i.e. "_DSC1234", "_MG_123"
                        Pattern.CASE_INSENSITIVE);
            }
        }
        // Returned outside the lock; once set, the private field is never reassigned.
        return VIDE_AUTO_GEN_PATTERN;
    }

    /**
     * This method determines if the application is upgraded or not
     */
    public static boolean isSoftwareUpdate(Context context) {
        // True when the installed versionCode is greater than the one last stored by
        // saveSoftwareVersion; with nothing stored the default 0 applies, so a fresh install also
        // counts as an update until saveSoftwareVersion runs.
        boolean result = false;
        try {
            int code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // The stored value is read with a long default and narrowed to int before the
            // comparison.
            int pref = (int) AppConfig.getPref("VERSION_CODE", 0L);
            if (pref < code) {
                result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package lookup throws, the stack trace is printed and false is
            // returned.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * This method is used to set the Android versionCode in to AppConfig
     */
    public static void saveSoftwareVersion(Context context) {
        try {
            int code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // Stores the current versionCode under the key isSoftwareUpdate reads, so calling this
            // after handling an upgrade makes isSoftwareUpdate false until the next one.
            AppConfig.setPref("VERSION_CODE", code);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method will return the watermark preference value.
     *
     * @return (@code true} if the preference is turned on, {@code false} if turned off.
     * By Default it's <b>true</b>
     */
    public static boolean getWatermarkPref() {
        return AppConfig.getPref(PREFS_USE_WATERMARK, true);
    }

    /**
     * This method will return the "hide start time hint preference" value.
     * @return (@code true} if the preference is turned on, {@code false} if turned off.
     * By Default it's <b>true</b>
     */
    public static boolean getSetAudioStartTimeHintPref() {
        return AppConfig.getPref(PREFS_SHOW_SET_AUDIO_START_TIME_HINT, true);
    }

    /**
     * This method will set the "hide start time hint preference" value.
     * @param value - "show start time dash board".
     * By Default it's <b>true</b>
     */
    public static void setSetAudioStartTimeHintPref(boolean value) {
        // The stored value is what getSetAudioStartTimeHintPref returns from then on.
        AppConfig.setPref(PREFS_SHOW_SET_AUDIO_START_TIME_HINT, value);
    }

    /**
     * This method will copy file from srcFilePath to dstFilePath
     *
     * @param srcFilePath - source file
     * @param dstFilePath - destination
     *
     * @return True if success
     */
    public static boolean copyFile(String srcFilePath, String dstFilePath) {
        // Copies in 1024-byte chunks; FileOutputStream creates the destination or truncates an
        // existing one, so its old contents are replaced.
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcFilePath);
            out = new FileOutputStream(dstFilePath);

            byte[] buffer = new byte[1024];
            int read;
            // The loop ends at end of file, when read returns -1.
            while ((read = in.read(buffer)) > 0) {
              out.write(buffer, 0, read);
            }

            // Returns true before the finally block closes both streams; a missing source or
            // unwritable destination raises an IOException, which is logged and gives false.
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error copying file: " + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // ignored
            }
        }
        return false;
    }

    /**
     * This method will compare two versions,
     *
     * @return A negative number if versionA < versionB, 0 if equal, or a positive number if versionA > versionB.
     */
    public static Integer versionCompare(String versionA, String versionB) {

        // split takes a regex, so the dot is escaped to split on literal dots.
        String[] versionAparts = versionA.split("\\.");
        String[] versionBparts = versionB.split("\\.");

        // aIndex moves past the leading parts that are textually equal in both versions.
        int aIndex = 0;
        // get common version
        while (aIndex < versionAparts.length && aIndex < versionBparts.length &&
                versionAparts[aIndex].equals(versionBparts[aIndex])) {
            aIndex++;
        }

        // The first differing part decides, compared as integers so "10" ranks above "9", e.g.
        // "1.2.10" against "1.2.9" gives 1; Integer.valueOf throws NumberFormatException on a
        // non-numeric part.
        if (aIndex < versionAparts.length && aIndex < versionBparts.length) {
            Integer aSubVersion = Integer.valueOf(versionAparts[aIndex]);
            Integer bSubVersion = Integer.valueOf(versionBparts[aIndex]);

            return Integer.signum(aSubVersion.compareTo(bSubVersion));
        } else {
            // When one list of parts is a prefix of the other, the longer one is greater, so "1.2"
            // against "1.2.0" gives -1 and equal strings give 0; signum keeps every result to -1,
            // 0 or 1.
            return Integer.signum(versionAparts.length - versionBparts.length);
        }
    }

    public static CarrierId getCarrierId() {
        // A stored CarrierId override wins outright when it is anything other than Unknown.
        CarrierId carrierId = getCarrierOverrideId();
        if (CarrierId.Unknown != carrierId)
            return carrierId;

        // Next, both the MCC and MNC overrides must be set. They go in with an empty operator
        // name, so only the numeric rules can match, and Integer.valueOf throws if either value is
        // not numeric.
        String carrierMCCStr = getCarrierMccOverride();
        String carrierMNCStr = getCarrierMncOverride();
        if (null != carrierMCCStr && null != carrierMNCStr) {
            carrierId = getCarrierIdForMCC_MNC(Integer.valueOf(carrierMCCStr), Integer.valueOf(carrierMNCStr), "");
            if (CarrierId.Unknown != carrierId)
                return carrierId;
        }

        TelephonyManager tMgr = (TelephonyManager) MyApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // Last, the SIM is consulted only when it is ready. Its operator string is the three-digit
        // MCC followed by the MNC, e.g. "44050" splits into 440 and 50.
        if (TelephonyManager.SIM_STATE_READY == tMgr.getSimState()) {
            String networkOperator = tMgr.getSimOperator();
            String networkOperatorName = tMgr.getSimOperatorName();
            if (StringUtil.isStringValid(networkOperator)) {
                int mcc = Integer.valueOf(networkOperator.substring(0, 3));
                int mnc = Integer.valueOf(networkOperator.substring(3));

                carrierId = getCarrierIdForMCC_MNC(mcc, mnc, networkOperatorName);
                if (CarrierId.Unknown != carrierId)
                    return carrierId;
            }
        }

        // When no source matches, the last result, Unknown, falls through.
        return carrierId;
    }

    private static CarrierId getCarrierIdForMCC_MNC(int mcc, int mnc, String networkOperatorName) {
        // Numeric rules: MCC 310 with MNC 4 to 6 or 12, and MCC 311 with MNC 12 or 480 to 489,
        // give the constant right after Unknown. MCC 440 gives the next constant when the operator
        // name equals the string checked or the MNC is 50 or 70. Every other pair gives Unknown.
        if (310 == mcc && ((4 <= mnc && mnc <= 6) || (12 == mnc))) {
            return CarrierId.Verizon;
        } else if (311 == mcc && ((12 == mnc) || (480 <= mnc && mnc <= 489))) {
            return CarrierId.Verizon;
        } else if (440 == mcc && (networkOperatorName.equals("KDDI") || 70 == mnc ||  50 == mnc)) {
            return CarrierId.KDDI;
        }
        return CarrierId.Unknown;
    }

    public static void setCarrierOverrideId(CarrierId carrierId)
    {
        // Unknown removes the preference rather than storing it, so getCarrierOverrideId's
        // missing-key path yields Unknown; other values are stored by enum name, and null input
        // throws NullPointerException on toString.
        if (carrierId == CarrierId.Unknown) {
            AppConfig.removePref(PREFS_CARRIER_ID_OVERRIDE);
        } else {
            AppConfig.setPref(PREFS_CARRIER_ID_OVERRIDE, carrierId.toString());
        }
    }

    public static CarrierId getCarrierOverrideId() {
        String carrierIdStr = AppConfig.getPref(PREFS_CARRIER_ID_OVERRIDE, null);

        if (StringUtil.isStringValid(carrierIdStr)) {
            // valueOf is exact and case-sensitive. Names written by setCarrierOverrideId
            // round-trip, but any other stored string makes it throw IllegalArgumentException.
            return CarrierId.valueOf(carrierIdStr);
        }
        return CarrierId.Unknown;
    }

    public static String getHomeCountryOverride() {
        // Falls back to the "Automatic" value when no home country override is stored.
        return AppConfig.getPref(PREFS_HOME_COUNTRY_OVERRIDE, DEMO_COUNTRY_CODE_AUTOMATIC);
    }

    public static String getSavedDeviceID() {
        // Returns an empty string, not null, when no device ID has been saved.
        return AppConfig.getPref(PREFS_MANUAL_DEVICE_ID, "");
    }

    public static void setSavedDeviceID(String deviceId) {
        AppConfig.setPref(PREFS_MANUAL_DEVICE_ID, deviceId);
    }

    public static String getMdnOverride() {
        // Null means no MDN override, which getAuthTokenOverride treats as "no token".
        return AppConfig.getPref(PREFS_MDN_OVERRIDE, null);
    }

    public static void setMdnOverride(String mdnOverrideStr) {
        AppConfig.setPref(PREFS_MDN_OVERRIDE, mdnOverrideStr);
    }

    public static String getAuthTokenOverride() {
        // If mdnOverrideStr is null, we don't have a phone number, so no auth token to assume.
        String mdnOverrideStr = getMdnOverride();
        if (StringUtil.isStringValid(mdnOverrideStr)) {
            // e.g. an MDN override of "5551234" gives "token_5551234".
            return "token_" + mdnOverrideStr;
        }
        return null;
    }

    public static String getCarrierMccOverride() {
        return AppConfig.getPref(PREFS_MCC_OVERRIDE, null);
    }

    public static void setCarrierMccOverride(String mccOverrideStr) {
        // Blank or null input removes the key, so getCarrierMccOverride returns null and
        // getCarrierId skips the override pair.
        if (StringUtil.isStringValid(mccOverrideStr)) {
            AppConfig.setPref(PREFS_MCC_OVERRIDE, mccOverrideStr);
        } else {
            AppConfig.removePref(PREFS_MCC_OVERRIDE);
        }
    }

    public static String getCarrierMncOverride() {
        return AppConfig.getPref(PREFS_MNC_OVERRIDE, null);
    }

    public static void setCarrierMncOverride(String mncOverrideStr) {
        // Same rule for the MNC: blank or null input removes the key rather than storing it.
        if (StringUtil.isStringValid(mncOverrideStr)) {
            AppConfig.setPref(PREFS_MNC_OVERRIDE, mncOverrideStr);
        } else
        {
            AppConfig.removePref(PREFS_MNC_OVERRIDE);
        }
    }

    public static String getCarrierMCC() {
        // Uses the override first, then the first three operator digits of a ready SIM, and
        // otherwise returns the literal "UNKNOWN".
        String overrideCarrierMCCStr = getCarrierMccOverride();
        if (null != overrideCarrierMCCStr) {
            return overrideCarrierMCCStr;
        }

        TelephonyManager tMgr = (TelephonyManager) MyApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        if (TelephonyManager.SIM_STATE_READY == tMgr.getSimState()) {
            String networkOperator = tMgr.getSimOperator();
            if (StringUtil.isStringValid(networkOperator)) {
                return networkOperator.substring(0, 3);
            }
        }
        return "UNKNOWN";
    }

    public static String getCarrierMNC() {
        String overrideCarrierMNCStr = getCarrierMncOverride();
        if (null != overrideCarrierMNCStr) {
            return overrideCarrierMNCStr;
        }

        TelephonyManager tMgr = (TelephonyManager) MyApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        if (TelephonyManager.SIM_STATE_READY == tMgr.getSimState()) {
            String networkOperator = tMgr.getSimOperator();
            if (StringUtil.isStringValid(networkOperator)) {
                // Everything after the first three digits, e.g. "310012" gives "012", which keeps
                // its leading zero because it stays text.
                return networkOperator.substring(3);
            }
        }
        return "UNKNOWN";
    }

    /**
     * Returns the User-Agent header to include when making HTTP requests.
     *
     * Wraps {@link System#getProperty(String)} in order to centralize its usage.
     */
    public static String getWebClientUserAgent()
    {
        // Reads the "http.agent" system property, which holds the runtime's default HTTP
        // user-agent string.
        return System.getProperty("http.agent");
    }

    public static String getUserPhoneNumber() {
        return AppConfig.getPref(PREFS_USER_PHONE_NUMBER, "");
    }

    public static void setUserPhoneNumber(String phoneNumber) {
        AppConfig.setPref(PREFS_USER_PHONE_NUMBER, phoneNumber);
    }

    /**
     * This method will send a broadcast to the Media Scanner so it could determine what new
     * files exist in the file system.
     *
     * @param file - file to scan
     */
    public static void broadcastMediaScanner(File file) {
        // ACTION_MEDIA_SCANNER_SCAN_FILE asks the media scanner to index a single file, given as a
        // file URI from Uri.fromFile, so it appears in MediaStore queries.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        MyApplication.getInstance().sendBroadcast(intent);
    }

    public static boolean isEmpty(String value) {
        // Strings holding only whitespace also count as empty, e.g. "  " returns true.
        return value == null || value.trim().length() < 1;
    }

    public static <T> boolean isEmpty(Collection<T> param) {
        // Null and size zero are treated the same here and in the Map overload below.
        return param == null || param.size() < 1;
    }

    public static <K, V> boolean isEmpty(final Map<K, V> m) {
        return m == null || m.size() < 1;
    }

    /**
     * Null, empty or whitespace-only input returns defValue; otherwise the trimmed text is parsed,
     * e.g. " 42 " gives 42, while "4x" or the out-of-range "3000000000" make Integer.parseInt
     * throw, and defValue is returned.
     */
    public static int parseInt(String value, int defValue) {
        if (value == null || value.isEmpty()) {
            return defValue;
        }

        final String trimStr = value.trim();

        if (trimStr.isEmpty()) {
            return defValue;
        }

        try {
            int returnValue = Integer.parseInt(trimStr);
            return returnValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * Null, empty or whitespace-only input returns defValue, and so does any text Long.parseLong
     * rejects.
     */
    public static long parseLong(String value, long defValue) {
        if (value == null || value.isEmpty()) {
            return defValue;
        }

        final String trimStr = value.trim();

        if (trimStr.isEmpty()) {
            return defValue;
        }

        try {
            long returnValue = Long.parseLong(value);
            return returnValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * Returns the decimal text of value, e.g. -7 gives "-7".
     */
    public static String parseString(int value, String defaultValue) {
        try {
            return String.valueOf(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns the SIM country ISO code from TelephonyManager, or null when it is empty or the
     * lookup throws, so callers only need to test for null.
     */
    public static String determineDeviceHomeCountryFromAndroid() {
        String androidCountryCode = null;

        try { // Guard against unforeseen failures (Android's API shouldn't crash)
            Context context = MyApplication.getInstance().getApplicationContext();
            TelephonyManager tmanager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            androidCountryCode = tmanager.getSimCountryIso();
            if (androidCountryCode != null && androidCountryCode.isEmpty()) {
                androidCountryCode = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "determineDeviceHomeCountryFromAndroid failed, will use cloud info", e);
        }

        return androidCountryCode;
    }

    public static String normalizePhoneNumber(String token) {
        // PhoneNumberUtils.normalizeNumber keeps digits and a leading plus, drops separators and
        // maps letters to keypad digits, e.g. "(555) 123-4567" gives "5551234567".
        return PhoneNumberUtils.normalizeNumber(token);
    }

    public static Date addDays(Date baseDate, int numDays) {
        Calendar c = GregorianCalendar.getInstance();
        // Calendar.add carries over month and year boundaries, and a negative numDays moves
        // backwards; a new Date is returned and baseDate is left as it was.
        c.setTime(baseDate);
        c.add(Calendar.DATE, numDays);
        return c.getTime();
    }

    public static boolean isFirstKddiSignInCompleted()
    {
        // Defaults to false until setFirstKddiSignInCompleted stores true; no method shown here
        // resets it.
        return AppConfig.getPref(PREFS_FIRST_KDDI_SIGN_IN_COMPLETED, false);
    }

    public static void setFirstKddiSignInCompleted()
    {
        AppConfig.setPref(PREFS_FIRST_KDDI_SIGN_IN_COMPLETED, true);
    }

    public static void deleteSQLDatabase(Context context, String databaseName) {
        // getDatabasePath on the application context resolves the name in the app's database
        // directory, whichever context the caller passed in.
        context = context.getApplicationContext();

        // delete database files
        File databaseFile = context.getDatabasePath(databaseName);
        if (databaseFile.exists()) {
            databaseFile.delete();
        }

        // SQLite can keep sidecar files next to the main file: -journal for rollback journaling,
        // and -shm and -wal for write-ahead logging. Each is deleted if present so no stale file
        // is left beside a later database of the same name. The boolean results of delete are
        // ignored.
        File databaseJournalFile = context.getDatabasePath(databaseName + "-journal");
        if (databaseJournalFile.exists()) {
            databaseJournalFile.delete();
        }

        File databaseShmFile = context.getDatabasePath(databaseName + "-shm");
        if (databaseShmFile.exists()) {
            databaseShmFile.delete();
        }

        File databaseWalFile = context.getDatabasePath(databaseName + "-wal");
        if (databaseWalFile.exists()) {
            databaseWalFile.delete();
        }
    }


    public static boolean isEasternNameOrder()
    {
        // True for Japanese, Korean and Chinese, compared by language code against the Locale
        // constants; the region is ignored, so zh_TW and zh_CN both count.
        String language = Locale.getDefault().getLanguage();
        return ((language != null) &&
                (language.equals(Locale.JAPANESE.getLanguage()) ||
                        language.equals(Locale.KOREAN.getLanguage()) ||
                        language.equals(Locale.CHINESE.getLanguage())));
    }

    public static URL getLocalizedExternalApplicationURL(int tag){

        // Stays null for a tag with no case.
        URL localizedUrl = null;

        String currentLanguage;
        // The default locale is read on every call, so the URL follows the current device
        // language.
        Locale currentLocale = Locale.getDefault();
        currentLanguage = currentLocale.getLanguage();
        if (currentLanguage == null) {
            currentLanguage = "DEFAULT";
        }

        switch (tag) {
            case INFO_HELP_URL:
                // English picks the en-gb page when the country is "GB" and the en-us page for
                // every other country; the "DEFAULT" value takes the same branch.
                if (currentLanguage.equalsIgnoreCase("en") || (currentLanguage.equalsIgnoreCase("DEFAULT"))) {
                    // There are several dialects for English, so we use the ISO-3166 country code
                    String country_tag_twoCharacterCode = currentLocale.getCountry();
                    if (country_tag_twoCharacterCode.equalsIgnoreCase("gb")) { // 'gb' is Great Britain
                        localizedUrl = INFO_HELP_URL_en_gb;
                    } else {
                        localizedUrl = INFO_HELP_URL_en_us; // Default to the US for any other English dialect
                    }
                } else if (currentLanguage.equalsIgnoreCase("es")) { //Spanish
                    localizedUrl = INFO_HELP_URL_es;
                } else if (currentLanguage.equalsIgnoreCase("de")) { //German
                    localizedUrl = INFO_HELP_URL_de;
                } else if (currentLanguage.equalsIgnoreCase("fr")) { //French
                    localizedUrl = INFO_HELP_URL_fr;
                } else if (currentLanguage.equalsIgnoreCase("ja")) { //Japanese
                    localizedUrl = INFO_HELP_URL_ja;
                } else if (currentLanguage.equalsIgnoreCase("pt")) { //Portuguese
                    // Only Brazilian Portuguese has a localized page
                    if (currentLocale.toString().equalsIgnoreCase("pt_br")) {
                        // Only the full locale pt_BR gets the Portuguese help page; other
                        // Portuguese locales leave localizedUrl null and reach the general page
                        // below.
                        localizedUrl = INFO_HELP_URL_pt;
                    }
                } else if (currentLanguage.equalsIgnoreCase("it")) { //Italian
                    localizedUrl = INFO_HELP_URL_it;
                }  else if (currentLanguage.equalsIgnoreCase("ko")) { //Korean
                    localizedUrl = INFO_HELP_URL_ko;
                } else if(currentLocale.toString().equalsIgnoreCase("zh") || currentLocale.toString().equalsIgnoreCase("zh_CN")
                        || currentLocale.toString().equalsIgnoreCase("zh_tw") || currentLocale.toString().equalsIgnoreCase("zh_hk")) {
                    // Chinese is matched on the full Locale.toString, so zh, zh_CN, zh_TW and
                    // zh_HK reach this page, while other forms such as zh_SG fall to the general
                    // page.
                    localizedUrl = INFO_HELP_URL_cnt; // Chinese
                }

                // Any language without its own entry ends up on the general help page, so this
                // case never returns null.
                if (localizedUrl == null) { // If the language is not one of the explicit ones we support, then default to the general page.
                    localizedUrl = INFO_HELP_URL_DEFAULT;
                }
                break;
            // The privacy path is "privacy-policy/" plus a suffix chosen from the language, e.g.
            // "ja" gives "privacy-policy/jp", and an unlisted language gives "privacy-policy/" for
            // the English page.
            case INFO_PRIVACY_URL:
                String currentCountry = null;
                if ("de".equals(currentLanguage)) { //German
                    currentCountry = "de";
                } else if ("es".equalsIgnoreCase(currentLanguage)) { //Spanish
                    currentCountry = "es";
                } else if ("fr".equalsIgnoreCase(currentLanguage)) { //French
                    currentCountry = "fr";
                } else if ("it".equalsIgnoreCase(currentLanguage)) { //Italian
                    currentCountry = "it";
                } else if ("pt_br".equalsIgnoreCase(currentLanguage) || "pt".equalsIgnoreCase(currentLanguage)) { //Brazilian Portuguese
                    currentCountry = "br-pt";
                } else if ("ja".equalsIgnoreCase(currentLanguage)) { //Japanese
                    currentCountry = "jp";
                } else if ("ko".equalsIgnoreCase(currentLanguage)) { //Korean
                    currentCountry = "ko";
                } else if ("tw".equalsIgnoreCase(currentLanguage)) { //Taiwan
                    currentCountry = "tw";
                }
                else { //default everything else to English.
                    currentCountry = "";
                }
                String pathSegment = INFO_PRIVACY + currentCountry;
                localizedUrl = new URL("https", REALNETWORKS_HOST, pathSegment);
                break;
            // The terms path uses a similar mapping without the ko and tw entries, e.g. "fr" gives
            // "terms/fr", and every other language gives "terms/".
            case INFO_TERMS_OF_SERVICE_URL:
                String languageCode = "";
                if ("de".equals(currentLanguage)) { //German
                    languageCode = "de";
                } else if ("es".equalsIgnoreCase(currentLanguage)) { //Spanish
                    languageCode = "es";
                } else if ("fr".equalsIgnoreCase(currentLanguage)) { //French
                    languageCode = "fr";
                } else if ("it".equalsIgnoreCase(currentLanguage)) { //Italian
                    languageCode = "it";
                } else if ("pt_br".equalsIgnoreCase(currentLanguage) || "pt".equalsIgnoreCase(currentLanguage)) { //Brazilian Portuguese
                    languageCode = "br-pt";
                } else if ("ja".equalsIgnoreCase(currentLanguage)) { //Japanese
                    languageCode = "jp";
                }
                String pathSegmentTerms = INFO_TERMS_OF_SERVICE + languageCode;
                localizedUrl = new URL("https", REALNETWORKS_HOST, pathSegmentTerms);
                break;
            // These three tags lead to cloud-info pages through getLocalizedPathForWebPage, which
            // maps the language for the lang parameter.
            case INFO_DEVICES_SHARING:
                localizedUrl = getLocalizedPathForWebPage(INFO_LEARN_DEVICE_SHARING, currentLanguage);
                break;
            case INFO_SHARE_ITEMS:
                localizedUrl = getLocalizedPathForWebPage(INFO_LEARN_SHARE, currentLanguage);
                break;
            case INFO_COLLECTIONS:
                localizedUrl = getLocalizedPathForWebPage(INFO_LEARN_COLLECTIONS, currentLanguage);
                break;
            // Password reset appends a code to the languagecode query value: zh and zh_CN give
            // "zh", zh_TW and zh_HK give "tw", "ja" gives "jp", de, es and fr pass through as they
            // are, and any other language is appended raw, e.g. "ko".
            case INFO_FORGOT_PASSWORD_URL:
                if (currentLanguage.equalsIgnoreCase("DEFAULT")) { // Default behavior
                    localizedUrl = new URL(INFO_PASSWORD_RESET_base + getLanguageParamValueForWeb("en") );
                } else if (currentLocale.toString().equalsIgnoreCase("zh") || currentLocale.toString().equalsIgnoreCase("zh_CN")) {
                    localizedUrl = new URL(INFO_PASSWORD_RESET_base + "zh");
                } else if(currentLocale.toString().equalsIgnoreCase("zh_tw") || currentLocale.toString().equalsIgnoreCase("zh_hk")){
                    localizedUrl = new URL(INFO_PASSWORD_RESET_base + "tw");
                } else if ("de".equals(currentLanguage)) { // German
                    localizedUrl = new URL(INFO_PASSWORD_RESET_base + "de");
                }else if ("es".equalsIgnoreCase(currentLanguage)) { // Spanish
                    localizedUrl = new URL(INFO_PASSWORD_RESET_base + "es");
                } else if ("fr".equalsIgnoreCase(currentLanguage)) { //French
                    localizedUrl = new URL(INFO_PASSWORD_RESET_base + "fr");
                } else if ("ja".equalsIgnoreCase(currentLanguage)) { //Japanese
                    localizedUrl = new URL(INFO_PASSWORD_RESET_base + "jp");
                } else {
                    localizedUrl = new URL(INFO_PASSWORD_RESET_base + currentLanguage );
                }
                break;
            // This terms page uses the path "terms_realcv/" plus a suffix that defaults to "en",
            // e.g. Portuguese gives "terms_realcv/pt-br"; unlike the other host URLs, it is built
            // with the http scheme.
            case INFO_TERMS_COVI_URL:
                String languageSuffix = "en";
                if ("de".equals(currentLanguage)) { //German
                    languageSuffix = "de";
                } else if ("es".equalsIgnoreCase(currentLanguage)) { //Spanish
                    languageSuffix = "es";
                } else if ("fr".equalsIgnoreCase(currentLanguage)) { //French
                    languageSuffix = "fr";
                } else if ("it".equalsIgnoreCase(currentLanguage)) { //Italian
                    languageSuffix = "it";
                } else if ("pt_br".equalsIgnoreCase(currentLanguage) || "pt".equalsIgnoreCase(currentLanguage)) { //Brazilian Portuguese
                    languageSuffix = "pt-br";
                } else if ("ja".equalsIgnoreCase(currentLanguage)) { //Japanese
                    languageSuffix = "ja";
                }
                String pathSegmentCoviTerms = INFO_COVI_TERMS_OF_SERVICE + "/" + languageSuffix;
                localizedUrl = new URL("http", REALNETWORKS_HOST, pathSegmentCoviTerms);
                break;
            default:
                // An unlisted tag is logged, and the method returns null, so callers must handle
                // null.
                Log.e("CloudUtil", "Do not have a localized URL for this tag!");
        }
        return localizedUrl;
    }

    /**
     * A null entity is treated like a non-premium user, so both get the free-user link; only
     * isPremium() returning true gives the premium link.
     */
    public static String getSupportLink(UserEntity entity)
    {
        String supportLink = null;

        if (entity == null) {
            supportLink = getSupportLinkFreeUser();
        } else {
            if (entity.isPremium()) {
                supportLink = getSupportLinkPremiumUser();
            } else {
                supportLink = getSupportLinkFreeUser();
            }
        }

        return supportLink;
    }

    /**
     * Free users get the localized community topic page; es, de, fr and ja have their own paths,
     * and every other language, including the "DEFAULT" value, gets en-us.
     */
    public static String getSupportLinkFreeUser(){
        String currentLanguage;
        String CL_devFeedbackbase;

        Locale currentLocale = Locale.getDefault();

        currentLanguage = currentLocale.getLanguage();
        if(currentLanguage == null){
            currentLanguage = "DEFAULT";
        }

        if (currentLanguage.equalsIgnoreCase("es")) { //Spanish
            CL_devFeedbackbase = "https://support.example/hc/es/community/topics/4403642597147-Community-Mobile";
        } else if (currentLanguage.equalsIgnoreCase("de")) { //German
            CL_devFeedbackbase = "https://support.example/hc/de/community/topics/4403642597147-Community-Mobile";
        } else if (currentLanguage.equalsIgnoreCase("fr")) { //French
            CL_devFeedbackbase = "https://support.example/hc/fr/community/topics/4403642597147-Community-Mobile";

        } else if (currentLanguage.equalsIgnoreCase("ja")) { //Japanese
            CL_devFeedbackbase = "https://support.example/hc/ja/community/topics/4403642597147-Community-Mobile";
        } else  { // For all remaining languages, default to English.
            CL_devFeedbackbase = "https://support.example/hc/en-us/community/topics/4403642597147-Community-Mobile";
        }

        return CL_devFeedbackbase;
    }

    /**
     * Premium users get the new-request form, with the same language choice as
     * getSupportLinkFreeUser.
     */
    public static String getSupportLinkPremiumUser(){
        String currentLanguage;
        String CL_devFeedbackbase;

        Locale currentLocale = Locale.getDefault();

        currentLanguage = currentLocale.getLanguage();
        if(currentLanguage == null){
            currentLanguage = "DEFAULT";
        }

        if (currentLanguage.equalsIgnoreCase("es")) { //Spanish
            CL_devFeedbackbase = "https://support.example/hc/es/requests/new?ticket_form_id=1260810998249";
        } else if (currentLanguage.equalsIgnoreCase("de")) { //German
            CL_devFeedbackbase = "https://support.example/hc/de/requests/new?ticket_form_id=1260810998249";
        } else if (currentLanguage.equalsIgnoreCase("fr")) { //French
            CL_devFeedbackbase = "https://support.example/hc/fr/requests/new?ticket_form_id=1260810998249";
        } else if (currentLanguage.equalsIgnoreCase("ja")) { //Japanese
            CL_devFeedbackbase = "https://support.example/hc/ja/requests/new?ticket_form_id=1260810998249";
        } else  { // For all remaining languages, default to English.
            CL_devFeedbackbase = "https://support.example/hc/en-us/requests/new?ticket_form_id=1260810998249";
        }
        return CL_devFeedbackbase;
    }

    /**
     * Checks a json response for an error that reports an unauthorized user.
     *
     * @param bodyString - json response
     * @return - true : login ok; false:  login failed
     */
    public static boolean isUserLoginSuccessByJson(String bodyString) {
        // The body is parsed as an ErrorEntity, and isUnauthorizedError decides the result only
        // when both its type and its code pass StringUtil.isStringValid.
        try {
            ErrorEntity eLogin = GsonUtil.fromJson(bodyString, ErrorEntity.class);
            if (null != eLogin
                    && StringUtil.isStringValid(eLogin.getType())
                    && StringUtil.isStringValid(eLogin.getCode())) {
                return !eLogin.isUnauthorizedError();
            }
        } catch (JsonSyntaxException e) {
            // Malformed JSON is logged and falls through to true, like a body with no error type
            // and code, so only an explicit unauthorized error reports a failed login.
            e.printStackTrace();
            Log.e(TAG, "json error:"+e.getMessage()+" body:"+bodyString);
        }

        return true;
    }

    /**
     * Stub - does nothing
     */
    public static void requestReadContactsPermission(Runnable onGranted, Runnable onDenied, Runnable onRationale) {
    }

    /**
     * Stub - does nothing
     * @param clipLabel - label
     * @param clipText - text to copy
     */
    public static void copyTextToClipboard(String clipLabel, String clipText) {
    }
}
