/*
 * Finishes an upload session. The commit payload is built once, in the constructor, by UploadTask
 * from the video info and checksum. It is posted to /media_files/commit with the upload id in the
 * query and an explicit JSON Content-Type header.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.transfer.Checksum;
import com.altarel.rpplayer.transfer.UploadTask;
import com.altarel.rpplayer.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

public class UploadCommitRequest extends UploadRequestBase {
    private final RealVideoInfo mVideoInfo;
    private final String mUploadID;
    private String mJson;

    public UploadCommitRequest(RealVideoInfo videoInfo, String upload_id, Checksum checksum) {
        this.mVideoInfo = videoInfo;
        this.mUploadID = upload_id;
        // Built eagerly, the payload reflects the video info and checksum as they stand at
        // construction; false is passed through unchanged.
        this.mJson = UploadTask.buildJSONCommit(videoInfo, checksum, false);
    }

    @Override
    public String query() {
        // Id "abc" gives "upload_id=abc".
        return "upload_id=" + mUploadID;
    }

    @Override
    public List<Pair> preHeaders() {
        List<Pair> pairList = new ArrayList<>();
        // This single header replaces the base class's empty header list.
        pairList.add( Pair.create("Content-Type","application/json;charset=utf-8"));
        return pairList;
    }

    @Override
    public RequestBody postBody() {
        // If isStringValid rejects the payload, the body is null and fetchResponse attaches no
        // POST body.
        return StringUtil.isStringValid(mJson) ? RequestBody.create(MEDIA_TYPE_JSON, mJson) : null;
    }

    @Override
    public String baseURL() {
        return "/media_files/commit";
    }
}
