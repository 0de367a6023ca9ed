package com.altarel.rpplayer.http.core;

import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.config.Constants;

/**
 * The cloud environments the app can talk to. The production build uses PROD; a build with the
 * ENABLE_PROD_VERSION setting off (Constants.IS_PRO_BUILD false) uses INT_2, the same choice
 * ServerHost.createHost makes. The client id and secret that sign requests are settings of the
 * environment, read from the app preferences "cloud.client_id.&lt;ENV&gt;" and
 * "cloud.secret.&lt;ENV&gt;"; they are empty until set.
 */
public enum CloudEnvironment {
    /**
     * The constant names are part of the preference keys, e.g. "cloud.secret.PROD". Renaming one
     * loses its stored client id and secret.
     */
    PROD(ServerHost.TYPE_PROD),
    INT_2(ServerHost.TYPE_INT_2);

    private static final String PREF_CLIENT_ID = "cloud.client_id.";
    private static final String PREF_SECRET = "cloud.secret.";

    private final int mHostType;

    CloudEnvironment(int hostType) {
        mHostType = hostType;
    }

    public static CloudEnvironment getSelectedEnvironment() {
        return Constants.IS_PRO_BUILD ? PROD : INT_2;
    }

    /**
     * The bare host, such as "mediacloud.example", that the endpoints ("users", "app"...) prefix.
     */
    public String getHost() {
        // getHostUrl() is "<endpoint>.<host>"; with an empty endpoint only the dot is left to drop.
        return new ServerHost(mHostType, "").getHostUrl().substring(1);
    }

    public String getClientID() {
        // An unset preference reads as "", not null.
        return AppPref.getPref(PREF_CLIENT_ID + name(), "");
    }

    public String getSecret() {
        return AppPref.getPref(PREF_SECRET + name(), "");
    }
}
