/*
 * Fetches the media info for one item from the "media" host under the "/v2" name suffix. The path
 * is built from the item's id. The request adds no headers, query or body of its own.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;

import java.util.List;

public class VideoItemMediaInfoRequest extends RPCloudRequest {
    private String mVideoId;
    public VideoItemMediaInfoRequest(String mediaId){
        mVideoId = mediaId;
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
    public String baseURL() {
        // Id "42" gives "/media_info/42/", which keeps a trailing slash, unlike the
        // "/media_info/42" path used for title updates.
        return "/media_info/"+ mVideoId + "/";
    }

    @Override
    public String query() {
        return null;
    }

    @Override
    public String nameSuffix() {
        // The "/v2" suffix is the same one the upload requests use through their base class.
        return "/v2";
    }


}
