/*
 * Builds a JSON POST body for /tagToDownload/ on the "media" host. The body holds the page url,
 * the download quality read from app preferences, and the title when one is set.
 */
package com.altarel.rpplayer.http.action.cloud.webdownload;

import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.util.StringUtil;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Asks the media server to download the given page url.
 * The title is sent only when it is set.
 */
public class CloudTag2DownloadRequest extends RPCloudRequest {
    private String mURL;
    private String mTitle;

    public CloudTag2DownloadRequest(String url) {
        // Passes an empty title, so the title key depends on how StringUtil.isStringValid treats
        // an empty string.
        this(url,"");
    }

    public CloudTag2DownloadRequest(String url, String title) {
        mURL = url;
        mTitle = title;
    }

    @Override
    public ServerHost serverHost() {
        return ServerHost.createHost("media");
    }

    @Override
    public RequestBody postBody() {
        // The preference defaults to 1 when it is not stored. A stored 0 is replaced with 1 on the
        // next line, so download_quality is never sent as 0. For example, a stored 0 is sent as 1
        // and a stored 3 is sent as 3.
        long vq = AppPref.getPref("VQ_FROM_TAG_TO_DOWNLOAD", 1L);

        if(vq == 0) {
            vq = 1L;
        }

        JSONObject jsonBody = new JSONObject();
        try {
            if(StringUtil.isStringValid(mTitle)) {
                jsonBody.put("title", mTitle);
            }
            jsonBody.put("url", mURL);
            jsonBody.put("download_quality", vq);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new body is built on each call, so a preference change between calls is picked up.
        return RequestBody.create(
                MediaType.get("application/json; charset=utf-8"),
                jsonBody.toString());
    }

    @Override
    public List<Pair> preHeaders() {
        return null;
    }

    @Override
    public String baseURL() {
        return "/tagToDownload/";
    }

    @Override
    public String query() {
        return null;
    }


    @Override
    public String nameSuffix() {
        return "/v3";
    }
}
