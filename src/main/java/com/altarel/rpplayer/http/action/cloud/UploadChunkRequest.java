/*
 * Sends one slice of a file to /media_files. The constructor seeks to the offset, reads exactly
 * chunk bytes, and wraps them in an octet-stream body. The query carries the offset and the upload
 * id so the slice can be placed. The file is read only once, at construction, so the body is fixed
 * from then on, and the position of the passed RandomAccessFile is moved.
 */
package com.altarel.rpplayer.http.action.cloud;

import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.RequestBody;

public class UploadChunkRequest extends UploadRequestBase {
    private final String mUploadID;
    private final long mOffset;
    private final RandomAccessFile mInput;
    private int mChunk;
    private byte[] mBuffer;
    private RequestBody mRequestBody;

    public UploadChunkRequest(String uploadID, long offset, RandomAccessFile input, int chunk) {
        this.mUploadID = uploadID;
        this.mOffset = offset;
        this.mInput = input;
        this.mChunk = chunk;
        init();
    }

    private void init() {
        mBuffer = new byte[mChunk];
        mRequestBody = null;
        // With no input the body stays null.
        if (mInput == null) return;
        try {
            mInput.seek(mOffset);
            // readFully throws EOFException when fewer than chunk bytes remain (for example 100
            // bytes left with a chunk of 256); the catch then leaves the body null.
            mInput.readFully(mBuffer, 0, mChunk);
            mRequestBody = buildByteRequestBody(mBuffer, mChunk);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String query() {
        // Offset 1048576 with id "abc" gives "offset=1048576&upload_id=abc".
        return  "offset=" + mOffset + "&upload_id=" + mUploadID;
    }

    @Override
    public RequestBody postBody() {
        return mRequestBody;
    }

    @Override
    public String baseURL() {
        return "/media_files";
    }
}
