/*
 * Builds the request for the path /tagToDownload/ followed by the id given at construction. It
 * goes to the host created with the name "media", adds no pre-headers and uses the suffix "/v3".
 */
package com.altarel.rpplayer.http.action.cloud.webdownload;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;

import java.util.List;

public class CloudCancelDownloadRequest extends RPCloudRequest {
    private String mId;

    public CloudCancelDownloadRequest(String id) {
        mId = id;
    }

    @Override
    public String baseURL() {
        // The id is appended as given, with no encoding or null check, so a null id becomes the
        // text "null" in the path.
        return "/tagToDownload/"+mId;
    }

    @Override
    public ServerHost serverHost() {
        return ServerHost.createHost("media");
    }

    @Override
    public String query() {
        // This returns an empty query where CloudGetDownloadStatusRequest returns null. Apart from
        // that, the shown code gives both classes the same path, host and suffix.
        return "";
    }

    @Override
    public List<Pair> preHeaders() {
        return null;
    }

    @Override
    public String nameSuffix() {
        return "/v3";
    }
}
