/*
 * Renames a cloud media item. The path targets the item's media_info resource on the "media" host,
 * and the body is a JSON object holding only the new title. mMediaItem must be non-null by the
 * time baseURL runs, because the path reads its media id.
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

public class TitleUpdateRequest extends RPCloudRequest {
    private CloudMediaInfo.MediaItem mMediaItem;
    private String mTitle;

    public TitleUpdateRequest(CloudMediaInfo.MediaItem mediaItem, String title) {
        this.mMediaItem = mediaItem;
        this.mTitle = title;
    }

    @Override
    public ServerHost serverHost() {
        return ServerHost.createHost("media");
    }

    @Override
    public String baseURL() {
        // Media id "42" gives "/media_info/42", with no trailing slash.
        return "/media_info/" + mMediaItem.getMediaId();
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
    public RequestBody postBody() {
        RequestBody requestBody = null;
        try {
            JSONObject jsonObject = new JSONObject();
            // With org.json, putting a null value removes the key, so a null title yields the body
            // "{}".
            jsonObject.put("title", mTitle);
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            requestBody = RequestBody.create(JSON, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestBody;
    }
}
