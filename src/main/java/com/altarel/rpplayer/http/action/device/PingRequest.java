/*
 * Requests /webapi/status from a device given only its ID and IP, sending headers that disable
 * keep-alive and compression.
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.http.core.RPDeviceRequest;
import com.altarel.rpplayer.http.header.Pair;

import java.util.ArrayList;
import java.util.List;

public class PingRequest extends RPDeviceRequest
{
    public PingRequest(String deviceId, String serverIp)
    {
        super(deviceId, serverIp);
    }

    @Override
    public List<Pair> preHeaders()
    {
        // Connection: close stops connection reuse, and Accept-Encoding: identity asks for an
        // uncompressed response.
        List<Pair> headers = new ArrayList<>();
        headers.add(Pair.create("Connection", "close"));
        headers.add(Pair.create("Accept-Encoding", "identity"));
        return headers;
    }

    @Override
    public String baseURL()
    {
        // This is a fixed path with no device base URL in front, unlike the library-based
        // requests.
        return "/webapi/status";
    }

    @Override
    public String query()
    {
        return null;
    }
}
