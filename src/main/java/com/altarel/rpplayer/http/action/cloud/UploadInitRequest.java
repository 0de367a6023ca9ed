/*
 * Opens an upload session. The JSON payload from UploadTask is built at construction and posted to
 * /media_files/init with a fixed query string.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.transfer.UploadTask;
import com.altarel.rpplayer.util.StringUtil;

import okhttp3.RequestBody;

public class UploadInitRequest extends UploadRequestBase {
    private final RealVideoInfo mVideoInfo;
    private String mJsonString;

    public UploadInitRequest(RealVideoInfo videoInfo) {
        this.mVideoInfo = videoInfo;
        // Built eagerly, the payload reflects the video info as it is when the request is created.
        mJsonString = UploadTask.buildJSONInitUpload(videoInfo,false);
    }

    @Override
    public RequestBody postBody() {
        // An empty or invalid payload yields a null body, and fetchResponse then attaches no POST
        // body.
        RequestBody requestBody = StringUtil.isStringValid(mJsonString) ?  RequestBody.create(MEDIA_TYPE_JSON, mJsonString) : null;
        return requestBody;
    }

    @Override
    public String baseURL() {
        return "/media_files/init";
    }

    @Override
    public String query() {
        // Every init request sends these same two flags.
        return "chunked=true&multiple=true";
    }
}
