package com.miui.referrer.api;

/**
 * Stand-in for the listener type of a phone maker's install-referrer library, which no registry here serves.
 * The served AppsFlyer SDK names it in a class that the JVM verifies when the SDK starts (Android does not),
 * and it uses the library only when the library's client class is present, which it is not here.
 */
public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
