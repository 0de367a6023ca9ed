/*
 * Addresses one upload resource at media_files/uploads/{id}. The DELETE verb itself is not set
 * here; it comes from setMethod on the base class, which fetchResponse reads.
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.library.entity.PCDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class PCUploadDeleteRequest extends PCUploadRequestBase
{
    private String mUploadID;

    public PCUploadDeleteRequest(PCDeviceInfo targetDevice, String uploadID)
    {
        super(targetDevice);
        mUploadID = uploadID;
    }

    @Override
    public List<Pair> preHeaders()
    {
        List<Pair> headers = new ArrayList<>();
        headers.add(Pair.create("Accept", "application/json"));
        headers.add(Pair.create("Content-Type", "application/json; charset=utf-8"));
        return headers;
    }

    @Override
    public String query()
    {
        // No query string is sent, because the upload ID travels in the path.
        return null;
    }

    @Override
    public String baseURL()
    {
        // The ID is appended unencoded as the last path segment.
        return super.baseURL() + "/uploads/" + mUploadID;
    }

}
