/*
 * Polls media status events from the "events" host with the "/v2" suffix, allowing long timeouts.
 * It asks only for changes after a given point when one is set.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;

import java.util.List;

public class CloudStatusRequest extends RPCloudRequest {
    // 状态
    private static final int TIMEOUT = 600000;

    private long mSince;

    public CloudStatusRequest(long since) {
        mSince = since;
    }

    @Override
    public ServerHost serverHost() {
        return ServerHost.createHost("events");
    }

    @Override
    public String query() {
        // A since value of 0 or below sends no query; 1500 gives "since=1500".
        return mSince > 0 ? "since=" + mSince : null;
    }

    @Override
    public String baseURL() {
        return "/media_info/status";
    }

    @Override
    public int getHttpClientCallTimeOut() {
        // The call timeout is twice the read timeout: 1200000 against 600000.
        return TIMEOUT*2;
    }

    @Override
    public int getHttpClientReadTimeOut() {
        return TIMEOUT;
    }

    @Override
    public List<Pair> preHeaders() {
        return null;
    }

    @Override
    public String nameSuffix() {
        return "/v2";
    }
}
