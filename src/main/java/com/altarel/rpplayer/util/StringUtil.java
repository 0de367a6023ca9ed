package com.altarel.rpplayer.util;

import android.content.Context;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.ui.common.RPSortType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    private static final Pattern WEB_URL_PATTERN = Pattern.compile("https?://\\S+", Pattern.CASE_INSENSITIVE);

    /**
     * True for a non-null, non-empty string.
     */
    public static boolean isStringValid(String str) {
        return str != null && !str.isEmpty();
    }

    public static boolean isEmailValid(String email) {
        return CloudUtil.isEmailType(email);
    }

    /**
     * Duration text such as "1:05" or "1:02:05" for a time in milliseconds.
     */
    public static String formatTimeSignature(long ms) {
        return CloudUtil.formatTime(ms);
    }

    /**
     * Returns {start, end} of the first occurrence of keyword in text, or null when it is absent.
     */
    public static int[] getKeyWordIndex(String keyword, String text) {
        if (!isStringValid(keyword) || !isStringValid(text)) {
            return null;
        }
        int start = text.indexOf(keyword);
        if (start < 0) {
            return null;
        }
        return new int[]{start, start + keyword.length()};
    }

    /**
     * Maps a sort menu title back to its sort order; anything unknown sorts by date.
     */
    public static RPSortType getSortOption(Context context, String title) {
        if (context != null && title != null) {
            if (title.equals(context.getString(R.string.menu_sort_name))) {
                return RPSortType.NAME;
            } else if (title.equals(context.getString(R.string.menu_sort_last_played))) {
                return RPSortType.LAST_PLAYED;
            } else if (title.equals(context.getString(R.string.menu_sort_number_of_videos))) {
                return RPSortType.NUMBER_OF_VIDEOS;
            }
        }
        return RPSortType.DATE;
    }

    /**
     * Formats a store price in micros (3990000 is 3.99) with the currency's usual number of
     * decimals, without the currency symbol.
     */
    public static String getUpsellPrice(String currencyCode, long priceAmountMicros) {
        int digits = 2;
        try {
            digits = Math.max(Currency.getInstance(currencyCode).getDefaultFractionDigits(), 0);
        } catch (Exception e) {
            LogUtil.w("StringUtil", "unknown currency " + currencyCode);
        }
        return BigDecimal.valueOf(priceAmountMicros, 6)
                .setScale(digits, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * The first http(s) URL in the shared text, or null when it holds none.
     */
    public static String getWebURL(String text) {
        if (!isStringValid(text)) {
            return null;
        }
        Matcher matcher = WEB_URL_PATTERN.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * Cloud download progress ("42", "42.5" or "42%") as an int from 0 to 100; 0 when unreadable.
     */
    public static int convertPercent(String percent) {
        if (!isStringValid(percent)) {
            return 0;
        }
        try {
            float value = Float.parseFloat(percent.replace("%", "").trim());
            return Math.max(0, Math.min(100, (int) value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Quotes the keyword so that it is matched literally inside a larger regular expression.
     */
    public static String makeQueryStringAllRegExp(String keyword) {
        return keyword == null ? "" : Pattern.quote(keyword);
    }
}
