/*
 * Base for the request classes: it holds the shared error codes, HTTP method names, timeouts and
 * the Executor callback interface, and gives each instance an OkHttp client built from those
 * timeouts.
 */
package com.altarel.rpplayer.http.core;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public abstract class RPCoreRequest {
    /**
     * These are negative so they never collide with real HTTP status codes, which an executor may
     * also receive.
     */
    public static final int HTTP_CODE_ERROR = -10001;
    public static final int HTTP_CODE_TIMEOUT_ERROR = -10002;
    public static final int HTTP_CODE_UNKNOWN_HOST_ERROR = -10003;
    public static final int HTTP_UNAUTHORIZED_ERROR = -10838;

    /**
     * Timeouts are in milliseconds.
     */
    public static final int HTTP_CLIENT_CONNECTION_TIME_OUT = 15 * 1000;
    public static final int HTTP_CLIENT_CALL_TIME_OUT = 30 * 1000;
    public static final int HTTP_CLIENT_READ_TIME_OUT = 3 * 1000;//3 seconds

    /**
     * Built during field initialization by calling the overridable timeout getters, so an override
     * runs before the subclass's own fields are set and should return a constant. The write
     * timeout reuses the connection timeout. Every instance shares the dispatcher from
     * RPDispatcher, so its request limits span all instances.
     */
    private OkHttpClient mOKHttpClient = new OkHttpClient().newBuilder().dispatcher(RPDispatcher.getInstance().getDispatcher())
            .connectTimeout(getHttpClientConnectionTimeOut(), TimeUnit.MILLISECONDS)
            .callTimeout(getHttpClientCallTimeOut(), TimeUnit.MILLISECONDS)
            .readTimeout(getHttpClientReadTimeOut(), TimeUnit.MILLISECONDS)
            .writeTimeout(getHttpClientConnectionTimeOut(), TimeUnit.MILLISECONDS).build();

    protected static final String METHOD_GET = "GET";
    protected static final String METHOD_POST = "POST";
    protected static final String METHOD_DELETE = "DELETE";

    public OkHttpClient getOKHttpClient() {
        return mOKHttpClient;
    }

    public interface Executor {
        void response(String response, int responseCode);

        void error(String msg, int code);
    }

    public int getHttpClientCallTimeOut() {
        return HTTP_CLIENT_CALL_TIME_OUT;
    }

    public int getHttpClientConnectionTimeOut() {
        return HTTP_CLIENT_CONNECTION_TIME_OUT;
    }

    public int getHttpClientReadTimeOut() {
        return HTTP_CLIENT_READ_TIME_OUT;
    }
}
