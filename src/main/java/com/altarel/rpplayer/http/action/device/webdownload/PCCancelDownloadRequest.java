/*
 * Targets one web download at media_files/downloads/{id}. It defines no query, headers or body, so
 * only the path identifies the download.
 */
package com.altarel.rpplayer.http.action.device.webdownload;

import com.altarel.rpplayer.http.core.RPDeviceRequest;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.library.entity.PCDeviceInfo;

import java.util.List;

public class PCCancelDownloadRequest extends RPDeviceRequest
{
    private PCDeviceInfo mEntity;
    private int mID;

    public PCCancelDownloadRequest(PCDeviceInfo entity, int id)
    {
        super(entity.getInstanceID(), entity.getInterIP());
        mEntity = entity;
        mID = id;
    }

    @Override
    public String baseURL()
    {
        // The id is appended directly as the last path segment. For example, id 12 gives
        // .../media_files/downloads/12.
        return mEntity.getBaseURL() + "media_files" + "/" + "downloads" + "/" + mID;
    }

    @Override
    public List<Pair> preHeaders()
    {
        return null;
    }

    @Override
    public String query()
    {
        return null;
    }
}
