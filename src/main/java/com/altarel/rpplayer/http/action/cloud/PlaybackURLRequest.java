/*
 * Asks the "media" host, with the "/v3" suffix, for an HLS streaming URL for one media item,
 * capping the bitrate from a stored preference.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;

import java.util.List;

public class PlaybackURLRequest extends RPCloudRequest {
    //云播放URL
    private CloudMediaInfo.MediaItem mMediaItem;

    public PlaybackURLRequest(CloudMediaInfo.MediaItem mediaItem) {
        mMediaItem = mediaItem;
    }

    @Override
    public String baseURL() {
        return "/media_info/" + mMediaItem.getMediaId() + "/url";
    }

    @Override
    public ServerHost serverHost() {
        return ServerHost.createHost("media");
    }

    @Override
    public String query() {
        // The cap is read from the VQ_STREAMING_FROM_CLOUD preference each time the query is
        // built, with 800 as the default handed to AppPref; that value gives
        // "delivery_type=hls_pd&max_bitrate=800".
        return "delivery_type=hls_pd&max_bitrate=" + String.valueOf(AppPref.getPref("VQ_STREAMING_FROM_CLOUD", 800L));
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
