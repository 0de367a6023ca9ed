/*
 * Immutable name and value of one HTTP header; create is a factory that does the same as the
 * constructor.
 */
package com.altarel.rpplayer.http.header;

/**
 * One HTTP header: its name and value.
 */
public class Pair {
    private final String mKey;
    private final String mValue;

    public Pair(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public static Pair create(String key, String value) {
        return new Pair(key, value);
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

}
