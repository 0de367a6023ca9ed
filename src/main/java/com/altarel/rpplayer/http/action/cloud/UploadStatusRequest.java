/*
 * Asks the media host for the state of one upload session at /media_files/upload_status. The
 * upload id goes in the query, and the request sends JSON Accept and Content-Type headers. It adds
 * no body of its own.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.http.header.Pair;

import java.util.ArrayList;
import java.util.List;

public class UploadStatusRequest extends UploadRequestBase {
    private String mUploadID;

    public UploadStatusRequest(String uploadID) {
        mUploadID = uploadID;
    }


    /**
     * Id "abc" gives "upload_id=abc".
     */
    @Override
    public String query() {
        return "upload_id=" + mUploadID;
    }

    @Override
    public List<Pair> preHeaders() {
        List<Pair> pairList = new ArrayList<>();
        pairList.add( Pair.create("Accept","application/json"));
        pairList.add( Pair.create("Content-Type","application/json; charset=utf-8"));
        return pairList;
    }

    @Override
    public String baseURL() {
        return "/media_files/upload_status";
    }
}
