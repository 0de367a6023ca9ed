/*
 * Picks the host name for cloud requests by putting an endpoint name in front of a base domain
 * chosen by environment type; getHostUrl joins the two with a dot. createHost uses the production
 * domain in a pro build and TYPE_INT_2 otherwise. The two-string constructor accepts any base host
 * as TYPE_CUSTOM. The scheme is always https.
 */
package com.altarel.rpplayer.http.core;

import com.altarel.rpplayer.config.Constants;

public class ServerHost {
    private static final String HOST_PROD = "mediacloud.example";

    private static final String HOST_INT = "int.mediacloud.example";
    private static final String HOST_TEST = "test.mediacloud.example";
    private static final String HOST_INT_2 = "int2.mediacloud.example";
    private static final String HOST_DEV = "dev.mediacloud.example";
    private static final String HOST_LOAD = "load.mediacloud.example";
    private static final String HOST_PREVIEW = "preview.mediacloud.example";

    private static final String HOST_CRR_US = "recorder-us.dev.streamhost.example";
    private static final String HOST_CRR_JA = "recorder-ja.dev.streamhost.example";

    public static final int TYPE_PROD = 4;

    public static final int TYPE_INT = 8;
    public static final int TYPE_INT_2 = 16;
    public static final int TYPE_DEV = 32;

    public static final int TYPE_CRR_US = 64;
    public static final int TYPE_CRR_JA = 128;

    public static final int TYPE_CUSTOM = 256;

    private int mType;
    private String mEndPoint;
    private String mHost;

    /**
     * createHost uses this for pro builds; it gives the same result as passing TYPE_PROD to the
     * public constructor.
     */
    private ServerHost(String endPoint) {
        mType = TYPE_PROD;
        mHost = HOST_PROD;
        mEndPoint = endPoint;
    }

    /**
     * Any type without a case here, including TYPE_CUSTOM, falls back to the production host.
     */
    public ServerHost(int type, String endPoint) {
        switch (type) {
            case TYPE_DEV:
                mType = TYPE_DEV;
                mHost = HOST_DEV;
                break;
            case TYPE_PROD:
                mType = TYPE_PROD;
                mHost = HOST_PROD;
                break;
            case TYPE_INT_2:
                mType = TYPE_INT_2;
                mHost = HOST_INT_2;
                break;
            case TYPE_INT:
                mType = TYPE_INT;
                mHost = HOST_INT;
                break;
            case TYPE_CRR_JA:
                mType = TYPE_CRR_JA;
                mHost = HOST_CRR_JA;
                break;
            case TYPE_CRR_US:
                mType = TYPE_CRR_US;
                mHost = HOST_CRR_US;
                break;
            default:
                mType = TYPE_PROD;
                mHost = HOST_PROD;
        }

        mEndPoint = endPoint;
    }

    /**
     * The url is used as the base domain exactly as given, and getSchema adds the scheme, so it
     * should have no scheme of its own. For example, ("users", "host.example") gives
     * "users.host.example".
     */
    public ServerHost(String endPoint, String url) {
        mType = TYPE_CUSTOM;
        mEndPoint = endPoint;
        mHost = url;
    }

    /**
     * Example: endpoint "users" with TYPE_INT_2 gives "users.int2.mediacloud.example".
     */
    public String getHostUrl() {
        return mEndPoint + "." + mHost;
    }

    public String getSchema() {
        return "https://";
    }

    public static ServerHost createHost(String endPoint) {
        if (Constants.IS_PRO_BUILD) {
            return new ServerHost(endPoint);
        } else {
            return new ServerHost(ServerHost.TYPE_INT_2, endPoint);
        }
    }
}
