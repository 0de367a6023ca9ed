/*
 * Addresses one upload session by id under /media_files/uploads, with JSON Accept and Content-Type
 * headers. It sends no body. fetchResponse issues a delete only when the method type is DELETE,
 * which setMethod("DELETE") sets.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.http.header.Pair;

import java.util.ArrayList;
import java.util.List;

public class UploadDeleteRequest extends UploadRequestBase {
    private String mUploadID;

    public UploadDeleteRequest(String uploadID) {
        this.mUploadID = uploadID;
    }

    @Override
    public String baseURL() {
        // Id "abc" gives "/media_files/uploads/abc".
        return "/media_files/uploads/" + mUploadID;
    }

    @Override
    public List<Pair> preHeaders() {
        List<Pair> pairList = new ArrayList<>();
        pairList.add( Pair.create("Accept","application/json"));
        pairList.add( Pair.create("Content-Type","application/json; charset=utf-8"));
        return pairList;
    }
}
