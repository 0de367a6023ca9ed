/*
 * Lazily creates one OkHttp Dispatcher shared by every request client, allowing at most 100
 * asynchronous calls in flight overall and 20 per host.
 */
package com.altarel.rpplayer.http.core;

import okhttp3.Dispatcher;

public class RPDispatcher {
    private static RPDispatcher mInstance;
    private Dispatcher mDispatcher;

    private RPDispatcher() {
        mDispatcher = new Dispatcher();
        mDispatcher.setMaxRequests(100);
        mDispatcher.setMaxRequestsPerHost(20);
    }

    public static RPDispatcher getInstance() {
        if (null == mInstance) {
            mInstance = new RPDispatcher();
        }

        return mInstance;
    }

    public Dispatcher getDispatcher() {
        return mDispatcher;
    }

}
