/*
 * Queries media_files/upload_status for one upload, passing its ID as upload_id. It sends JSON
 * Accept and Content-Type headers but supplies no body of its own.
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.library.entity.PCDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class PCUploadStatusRequest extends PCUploadRequestBase
{
    private String mUploadID;

    public PCUploadStatusRequest(PCDeviceInfo targetDeviceInfo, String mUploadID)
    {
        super(targetDeviceInfo);
        // The parameter shares the field's name, so this. is needed to assign the field rather
        // than the parameter itself.
        this.mUploadID = mUploadID;
    }

    @Override
    public String baseURL()
    {
        return super.baseURL() + "/upload_status";
    }

    @Override
    public String query()
    {
        // The ID is concatenated unencoded into the query.
        return "upload_id=" + mUploadID;
    }

    @Override
    public List<Pair> preHeaders()
    {
        List<Pair> headers = new ArrayList<>();
        headers.add(Pair.create("Accept", "application/json"));
        headers.add(Pair.create("Content-Type", "application/json; charset=utf-8"));
        return headers;
    }
}
