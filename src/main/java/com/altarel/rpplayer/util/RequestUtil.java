package com.altarel.rpplayer.util;

import android.os.SystemClock;
import android.util.Base64;

import com.altarel.rpplayer.http.core.CloudEnvironment;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import okhttp3.Response;

/**
 * This class contains static methods to help create signed requests.
 *
 * 创建签名请求
 */
public class RequestUtil {

    public static final String TAG = "RequestUtil";

    public static final String END_LINE = "\n";


    /**
     * Form the String to Sign required for SharedKey SignatureType
     *
     * @param stringToAdd - An array of String each of which will be appended
     *                    on separate line
     */
    public static String formStringToSign(String[] stringToAdd) {
        LogUtil.d(TAG, "formStringToSign ++ stringToAdd.length" + stringToAdd.length);
        String strToSign = "";

        for (int i = 0; i < stringToAdd.length; i++) {
            if (null != stringToAdd[i]) {
                LogUtil.d(TAG, "formStringToSign stringToAdd[i] " + stringToAdd[i]);
            }

            if ((null == stringToAdd[i]) || (stringToAdd[i].isEmpty())) {
                // A null or empty entry normally still adds a blank line, which keeps the
                // positions of fields fixed. Index 7 alone is skipped entirely when empty.
                // Changing this changes the string that gets signed.
                if (i == 7) { // an empty entry at index 7 adds no line
                    continue;
                }
                strToSign += END_LINE;
            } else {
                strToSign += stringToAdd[i];
                strToSign += END_LINE;
            }
        }
        LogUtil.d(TAG, "formStringToSign strToSign: " + strToSign);
        return strToSign;
    }


    /**
     * The cloud time difference with local time
     *
     * 以下变量用于根据cloud date 和最近本地时间来自动计算准确的cloud当前时间
     */
    private static long mLastCloudDate; // cloud返回的日期

    private static long mLastSystemTime;

    private static long mLastSystemStart;

    public static boolean isTimeSyncedWithCloud() {
        return (mLastCloudDate != 0);
    }

    /**
     * Returns the correct time from the cloud
     */
    public synchronized static long getCurrentCloudTime() {
        if (isTimeSyncedWithCloud()) {
            // Cloud time is the last server Date plus the monotonic time elapsed since it was
            // received. Changing the device clock does not shift it.
            return mLastCloudDate + ( SystemClock.elapsedRealtime() - mLastSystemStart );
        } else {
            // Until a Date header has been parsed, this falls back to the local wall clock.
            return new Date().getTime();
        }
    }
    /**
     * Returns the correct Date from the cloud
     */
    public synchronized static Date getCurrentCloudDate() {
        Date cloudDate = new Date( getCurrentCloudTime() );
        return cloudDate;
    }

    /**
     * Store the last date sent by the server
     */
    public synchronized static void getDateFromHeader(
            Response response) {

        LogUtil.d(TAG, "getDateFromHeader ++");
        if (null != response) {
            String dateHeader = response.header("Date");

            if (null != dateHeader) {
                LogUtil.d(TAG, "getDateFromHeader Date : " + dateHeader);
                try {
                    // Uses the deprecated Date(String) parser. If parsing throws, the earlier sync
                    // values are kept. The three fields are set together under the class lock.
                    mLastCloudDate = new Date(dateHeader).getTime();
                    mLastSystemStart = SystemClock.elapsedRealtime();
                    mLastSystemTime = System.currentTimeMillis();
                } catch (Exception e) {
                    LogUtil.e(TAG, "Failed to parse date header: " + dateHeader
                            + " : " + e);
                }
            }
        }
        LogUtil.d(TAG, "getDateFromHeader --");
    }

    /**
     * Store the last date sent by the server
     */
    public synchronized static void getDateFromHeader(
            String requestDate) {

        if (null != requestDate) {
            LogUtil.d(TAG, "getDateFromHeader Date : " + requestDate);
            try {
                mLastCloudDate = new Date(requestDate).getTime();
                mLastSystemStart = SystemClock.elapsedRealtime();
                mLastSystemTime = System.currentTimeMillis();
            } catch (Exception e) {
                LogUtil.e(TAG, "Failed to parse date header: " + requestDate
                        + " : " + e);
            }
        }
    }



    /**
     * Get the Version to put in the Authorization Header
     * @return String of the Client Version and Client ID
     */
    public static String getClientVersionHeader()
    {
        String appVersionName = DeviceUtil.getAppVersionName();
        int countOfDots = appVersionName.length() - appVersionName.replace( ".", "").length();

        // pad the version with ".0" up to four parts
        StringBuffer stringBuf = new StringBuffer(appVersionName);


        for (int i=countOfDots; i <3; i++)
        {
            stringBuf.append(".0");
        }

        String versionHeader = stringBuf.toString();

        return CloudEnvironment.getSelectedEnvironment().getClientID() + "/" + versionHeader;
    }


    /**
     * This method will hash a String using SHA-1 and Base64 encode it
     * @param input text to hash
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * */
    public static String sha1ToBase64( String input ) throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
        mDigest.update( input.getBytes("UTF-8") );
        byte[] shaBytes = mDigest.digest();

        // NO_WRAP keeps the 28-character Base64 of the 20-byte hash on a single line so it can go
        // in a header.
        return Base64.encodeToString( shaBytes , Base64.NO_WRAP );
    }


}
