package com.altarel.rpplayer.util;

import java.util.Currency;
import java.util.Locale;

public class CurrencyUtil {

    /**
     * The built-in default prices are in US dollars.
     */
    private static final String DEFAULT_CURRENCY_CODE = "USD";

    public static String getDefaultSymbol() {
        return Currency.getInstance(DEFAULT_CURRENCY_CODE).getSymbol(Locale.US);
    }

    /**
     * Symbol of a store currency code in the user's locale; the code itself when unknown.
     */
    public static String getSymbol(String currencyCode) {
        try {
            return Currency.getInstance(currencyCode).getSymbol();
        } catch (Exception e) {
            return currencyCode;
        }
    }
}
