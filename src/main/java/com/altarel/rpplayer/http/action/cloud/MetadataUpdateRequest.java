/*
 * Updates a media item's resume offset on the "media" host at "/media_info/<id>", with the "/v2"
 * suffix. The JSON body is built once in the constructor, and postBody() hands back that same
 * object on every call.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MetadataUpdateRequest extends RPCloudRequest {
    //云信息更新
    private CloudMediaInfo.MediaItem mMediaItem;
    private RequestBody requestBody;

    public MetadataUpdateRequest(CloudMediaInfo.MediaItem mediaItem) {
        mMediaItem = mediaItem;
        // Stays null if building the JSON fails, and postBody() then returns null.
        requestBody = null;
        try {
            JSONObject json = new JSONObject();
            // Without an explicit offset the body is {"resume_offset":1}.
            json.put("resume_offset", 1);
            requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public MetadataUpdateRequest(CloudMediaInfo.MediaItem mediaItem, int resumeOffset) {
        mMediaItem = mediaItem;
        requestBody = null;
        try {
            JSONObject json = new JSONObject();
            // Example: a resumeOffset of 3000 gives {"resume_offset":3000}.
            json.put("resume_offset", resumeOffset);
            requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String baseURL() {
        return "/media_info/" + mMediaItem.getMediaId();
    }

    @Override
    public ServerHost serverHost() {
        return ServerHost.createHost("media");
    }

    @Override
    public RequestBody postBody() {
        return requestBody;
    }

    @Override
    public List<Pair> preHeaders() {
        return null;
    }

    @Override
    public String query() {
        return null;
    }

    @Override
    public String nameSuffix() {
        return "/v2";
    }
}
