/*
 * Starts an upload on a PC device by posting JSON built from the video info to media_files/init.
 * It sends fixed query flags, and the body goes out only when the JSON string is valid.
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.library.entity.PCDeviceInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.transfer.UploadTask;
import com.altarel.rpplayer.util.StringUtil;

import okhttp3.RequestBody;

public class PCUploadInitRequest extends PCUploadRequestBase
{
    private RealVideoInfo mVideoInfo;
    private String mJsonString;

    public PCUploadInitRequest(PCDeviceInfo targetDeviceInfo, RealVideoInfo info)
    {
        super(targetDeviceInfo);

        mVideoInfo = info;
        // The JSON is built once here, and postBody wraps the same string on every call.
        mJsonString = UploadTask.buildJSONInitUpload(mVideoInfo, false);
    }

    @Override
    public String baseURL()
    {
        return super.baseURL() + "/init";
    }

    @Override
    public RequestBody postBody()
    {
        return StringUtil.isStringValid(mJsonString) ? RequestBody.create(MEDIA_TYPE_JSON, mJsonString) : null;
    }

    @Override
    public String query()
    {
        // These two flags are sent unchanged on every init request, whatever the video.
        return "chunked=true&multiple=true";
    }

}
