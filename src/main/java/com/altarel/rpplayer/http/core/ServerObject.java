/*
 * Holds a server URL with its path suffix and type, and derives from them the bare host name and
 * the URL-plus-suffix prefix used for requests. Both constructors and both initializeServerObject
 * overloads lead to the three-argument initializer. That initializer sets the fields in a fixed
 * order, because each derived value reads fields set before it.
 */
package com.altarel.rpplayer.http.core;

import android.util.Log;

import java.net.URL;

public class ServerObject {
    private static final String TAG = "RP-" + ServerObject.class.getSimpleName();
    private String mServerName; // full server URL with scheme
    private String mHostName; // host part of the server name
    private String mServerNameSuffix; // eg. /v1
    private String mServerNameForHttpRequest; // server name followed by the suffix
    private int mServerType = 0;

    /**
     * Copies by deriving everything again from the source's name, suffix and type, not by copying
     * its derived fields.
     */
    public ServerObject(ServerObject copyObject) {
        initializeServerObject(copyObject.mServerName,
                copyObject.mServerNameSuffix,
                copyObject.getServerType());
    }

    public ServerObject(String serverName, String suffix, int serverType) {
        initializeServerObject(serverName, suffix, serverType);
    }

    public void initializeServerObject(ServerObject copyObject) {
        initializeServerObject(copyObject.mServerName,
                copyObject.mServerNameSuffix,
                copyObject.getServerType());
    }

    public void initializeServerObject(String serverName, String suffix, int serverType) {
        setServerName(serverName);
        setServerNameSuffix(suffix);
        setServerType(serverType);
        setHostName(serverName);
        setServerNameForRequest();
    }

    /**
     * When java.net.URL cannot parse the string, the failure is only logged and mHostName keeps
     * its previous value, which is null for a new object.
     */
    private void setHostName(String url) {
        try {
            URL serverURL = new URL(url);
            mHostName = serverURL.getHost();
        } catch (Exception ex) {
            Log.e(TAG, "RP_ setHostName  failed: " + ex.getMessage());
        }
    }

    private void setServerName(String serverName) {
        mServerName = serverName;
    }

    private void setServerNameSuffix(String suffix) {
        mServerNameSuffix = suffix;
    }

    private void setServerNameForRequest() {
        mServerNameForHttpRequest = getServerName() + getServerNameSuffix();
    }

    private void setServerType(int type) {
        mServerType = type;
    }

    public String getHostName() {
        return mHostName;
    }

    public String getServerName() {
        return mServerName;
    }

    public String getServerNameForRquest() {
        return mServerNameForHttpRequest;
    }

    public String getServerNameSuffix() {
        return mServerNameSuffix;
    }

    public int getServerType() {
        return mServerType;
    }
}
