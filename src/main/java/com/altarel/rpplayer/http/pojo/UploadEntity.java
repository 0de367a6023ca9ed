package com.altarel.rpplayer.http.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the upload init, chunk, status and thumbnail requests (cloud and PC): the upload's id and
 * the offset up to which the server holds the file's bytes, where the next chunk starts.
 */
public class UploadEntity {
    @SerializedName("upload_id")
    private String uploadID;
    /**
     * 0 when the reply has no offset, which means the next chunk starts at the file's first byte.
     */
    private long offset;

    public String getUploadID() {
        return uploadID;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }
}
