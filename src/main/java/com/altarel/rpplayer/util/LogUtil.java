/*
 * Wraps android.util.Log behind a debug flag that init loads from AppPref key "app.debug". Until
 * init runs, or while the flag is false, every call is dropped. Each public level method goes
 * through log, which splits long messages before showLog maps the level to the matching Log call.
 */
package com.altarel.rpplayer.util;

import com.altarel.rpplayer.config.AppPref;

public class LogUtil {

    /**
     * Shared by all callers; holds whatever the last init read.
     */
    private static boolean ENABLE_DEBUG = false;
    /**
     * 最大的普通日志打印的分段大小
     */
    private static final int MAX_SEGMENT_SIZE = 1024 * 3;

    /**
     * 初始化，检查标识位，是否需要开启debug模式
     */
    public static void init() {
        ENABLE_DEBUG = AppPref.getPref("app.debug", false);
    }

    /**
     * 日志打印方法，targetMethod = Log.i/d/e/w/v
     */
    private static void log(int level, String tag, String msg) {
        if (!ENABLE_DEBUG )
            return;
        // A null or empty tag or message is dropped silently.
        if (tag == null || tag.length() == 0 || msg == null || msg.length() == 0)
            return;
        // 普通日志打印需要分段，否则长日志内容会丢失
        if (msg.length() <= MAX_SEGMENT_SIZE) {
            showLog(level, tag, msg);
        } else {
            // Each pass logs the first 3072 characters and removes that text from msg; the rest is
            // logged after the loop. For example, 7000 characters print as 3072, 3072 and 856.
            while (msg.length() > MAX_SEGMENT_SIZE) {
                String logContent = msg.substring(0, MAX_SEGMENT_SIZE);
                msg = msg.replace(logContent, "");
                showLog(level, tag, logContent);
            }
            showLog(level, tag, msg);
        }
    }

    private static void showLog(int level, String tag, String msg) {
        switch (level) {
            case android.util.Log.DEBUG:
                android.util.Log.d(tag, msg);
                break;
            case android.util.Log.ERROR:
                android.util.Log.e(tag, msg);
                break;
            case android.util.Log.WARN:
                android.util.Log.w(tag, msg);
                break;
            case android.util.Log.VERBOSE:
                android.util.Log.v(tag, msg);
                break;
            case android.util.Log.INFO:
                android.util.Log.i(tag, msg);
                break;
            // Any level outside the five known ones is logged as info.
            default:
                android.util.Log.i(tag, msg);
                break;
        }
    }

    public static void i(String tag, String msg) {
        log(android.util.Log.INFO, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(android.util.Log.DEBUG, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(android.util.Log.ERROR, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(android.util.Log.WARN, tag, msg);
    }

    public static void v(String tag, String msg) {
        log(android.util.Log.VERBOSE, tag, msg);
    }
    /**
     * 外部查询是否开启debug模式
     */
    public static boolean isEnableDebug() {
        return ENABLE_DEBUG;
    }

}
