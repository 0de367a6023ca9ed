/*
 * Builds the commit step of an upload to a PC device. The constructor turns the video info and
 * checksum into a JSON string once, and the base class sends it to media_files/commit with the
 * upload ID as a query parameter. Because the JSON is stored as a string at construction, later
 * changes to the video info object do not reach the body.
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.library.entity.PCDeviceInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.transfer.Checksum;
import com.altarel.rpplayer.transfer.UploadTask;
import com.altarel.rpplayer.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

public class PCUploadCommitRequest extends PCUploadRequestBase
{
    private final RealVideoInfo mVideoInfo;
    private final String mUploadID;
    private String mJson;

    public PCUploadCommitRequest(PCDeviceInfo targetDeviceInfo,
                                 RealVideoInfo info,
                                 String uploadID,
                                 Checksum checksum)
    {
        super(targetDeviceInfo);

        mVideoInfo = info;
        mUploadID = uploadID;
        mJson = UploadTask.buildJSONCommit(mVideoInfo, checksum, false);
    }

    @Override
    public String baseURL()
    {
        return super.baseURL() + "/commit";
    }

    @Override
    public String query()
    {
        // The upload ID is concatenated without URL encoding, so it must already be safe to place
        // in a query string.
        return "upload_id=" + mUploadID;
    }

    @Override
    public List<Pair> preHeaders()
    {
        List<Pair> headers = new ArrayList<>();
        headers.add(Pair.create("Content-Type", "application/json;charset=utf-8"));
        return headers;
    }

    @Override
    public RequestBody postBody()
    {
        // An empty or invalid JSON string gives a null body, and fetchResponse then skips the post
        // call entirely.
        return StringUtil.isStringValid(mJson) ? RequestBody.create(MEDIA_TYPE_JSON, mJson) : null;
    }

}
