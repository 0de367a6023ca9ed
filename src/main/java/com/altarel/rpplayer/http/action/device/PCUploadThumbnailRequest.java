/*
 * Uploads a thumbnail image for an existing upload to media_files/images. The file at the given
 * path is streamed as an octet-stream body, tagged with the upload ID and a fixed file name in the
 * query.
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.library.entity.PCDeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PCUploadThumbnailRequest extends PCUploadRequestBase
{
    private final String mUploadID;
    private final String mThumbnail;
    private RequestBody requestBody;

    public PCUploadThumbnailRequest(PCDeviceInfo targetDeviceInfo, String uploadID, String thumbnail)
    {
        super(targetDeviceInfo);

        mUploadID = uploadID;
        mThumbnail = thumbnail;

        // The path is not checked here. A missing or unreadable file only fails later, when OkHttp
        // writes the body during the call.
        File file = new File(thumbnail);
        // The body is created once, so postBody returns the same instance every time.
        requestBody = RequestBody.create( MediaType.parse("application/octet-stream"), file);
    }

    @Override
    public String baseURL()
    {
        return super.baseURL() + "/images";
    }

    @Override
    public String query()
    {
        String tmp = "upload_id=" + mUploadID;
        // The name sent is always video.jpg, whatever the local file is called.
        tmp = tmp + "&name=video.jpg";
        return tmp;
    }

    @Override
    public List<Pair> preHeaders()
    {
        List<Pair> headers = new ArrayList<>();
        headers.add(Pair.create("Accept", "application/json"));
        // This matches the body's media type, so the declared content type and the body agree.
        headers.add(Pair.create("Content-Type", "application/octet-stream"));
        return headers;
    }

    @Override
    public RequestBody postBody()
    {
        return requestBody;
    }

}
