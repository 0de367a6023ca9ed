/*
 * Lists web downloads on a PC device at media_files/list_downloads. It can be filtered to one
 * download by its numeric id.
 */
package com.altarel.rpplayer.http.action.device.webdownload;

import com.altarel.rpplayer.http.core.RPDeviceRequest;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.library.entity.PCDeviceInfo;

import java.util.List;

public class GetDownloadStatusRequest extends RPDeviceRequest
{
    private PCDeviceInfo mEntity;
    private int mID;

    public GetDownloadStatusRequest(PCDeviceInfo entity, int id)
    {
        super(entity.getInstanceID(), entity.getInterIP());
        mEntity = entity;
        mID = id;
    }

    @Override
    public String baseURL()
    {
        return mEntity.getBaseURL() + "media_files" + "/" + "list_downloads";
    }

    @Override
    public String query()
    {
        // A negative id means no filter and gives an empty query. Any id of 0 or more is sent as
        // is, so 7 gives download_id=7.
        if (this.mID >= 0)
        {
            return "download_id=" + mID;
        }

        return "";
    }

    @Override
    public List<Pair> preHeaders()
    {
        return null;
    }
}
