/*
 * Builds a request for /tagToDownload/ followed by the given id on the "media" host, with the
 * suffix "/v3". It sets no pre-headers and no query.
 */
package com.altarel.rpplayer.http.action.cloud.webdownload;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;

import java.util.List;

public class CloudGetDownloadStatusRequest extends RPCloudRequest {
    private String mId;

    public CloudGetDownloadStatusRequest(String id) {
        mId = id;
    }

    @Override
    public String baseURL() {
        // This path is built the same way as in CloudCancelDownloadRequest, so a change here may
        // need to be made there too.
        return "/tagToDownload/"+mId;
    }

    @Override
    public ServerHost serverHost() {
        return ServerHost.createHost("media");
    }

    @Override
    public List<Pair> preHeaders() {
        return null;
    }

    @Override
    public String query() {
        // A null query here, compared with the empty string in CloudCancelDownloadRequest, is one
        // of the few things that set the two requests apart in the shown code.
        return null;
    }


    @Override
    public String nameSuffix() {
        return "/v3";
    }
}
