/*
 * Uploads a thumbnail image file for an upload session to /media_files/images as a raw
 * octet-stream. The query carries the upload id and the fixed name "video.jpg".
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.http.header.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

public class UploadThumbnailRequest extends UploadRequestBase {
    private final String mUploadID;
    private final String mThumbnail;

    public UploadThumbnailRequest(String uploadID, String strThumbnail) {
        this.mUploadID = uploadID;
        this.mThumbnail = strThumbnail;
    }

    @Override
    public String query() {
        return  "upload_id=" + mUploadID + "&name=video.jpg";
    }

    @Override
    public List<Pair> preHeaders() {
        List<Pair> pairList = new ArrayList<>();
        pairList.add( Pair.create("Accept","application/json"));
        // This header matches the octet-stream type of the file body.
        pairList.add( Pair.create("Content-Type","application/octet-stream"));
        return pairList;
    }

    @Override
    public RequestBody postBody() {
        // Each call creates a new body over the file at this path. The file is opened only when
        // the body is written, so a missing file surfaces as an IOException during sending; a null
        // path throws here instead.
        File file= new File(mThumbnail);
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_OCT_STREAM, file);
        return requestBody;
    }

    @Override
    public String baseURL() {
        return "/media_files/images";
    }
}
