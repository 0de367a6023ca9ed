/*
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig, because firebase-config is
 * not served here. Written from the app's callers only (ui/activity/PricePlanActivity). It answers
 * as a remote config that has fetched no values: the app sets no defaults and never fetches, so
 * every key gives the type's static default (false for a boolean).
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return sInstance;
    }

    /** No fetched value and no default exists for any key, so the static default is returned. */
    public boolean getBoolean(String key) {
        return false;
    }
}
