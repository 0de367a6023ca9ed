/*
 * Prepares one chunk of an upload to a PC device. At construction it reads the given number of
 * bytes from the file, starting at the given offset, into a body. The query names that offset and
 * the upload id.
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.http.action.cloud.UploadRequestBase;
import com.altarel.rpplayer.library.entity.PCDeviceInfo;

import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.RequestBody;

public class PCUploadChunkRequest extends PCUploadRequestBase {
    private final String mUploadID;
    private final long mOffset;
    private final RandomAccessFile  mInput;
    /**
     * Sized to exactly mChunk bytes at construction. A negative chunk size throws here.
     */
    private byte[] mBuffer;
    private int  mChunk;
    private RequestBody mRequestBody;


    public PCUploadChunkRequest(PCDeviceInfo info, String uploadID, long offset, RandomAccessFile input, int chunk) {
        super(info);
        mUploadID = uploadID;
        mOffset = offset;
        mInput = input;
        mChunk = chunk;
        init();

    }

    /**
     * Moves the passed file's pointer and reads at construction, so chunk requests over one file
     * are best built one at a time. With a null file, or fewer than mChunk bytes left after the
     * offset (readFully then throws an IOException), the body stays null.
     */
    private void init() {
        mBuffer = new byte[mChunk];
        mRequestBody = null;
        if(mInput != null){
            try {
                mInput.seek(mOffset);
                mInput.readFully(mBuffer, 0, mChunk);
                mRequestBody = UploadRequestBase.buildByteRequestBody(mBuffer, mChunk);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }




    @Override
    public String query() {
        // For example, offset 1048576 and upload id U give "offset=1048576&upload_id=U".
        String q = "offset="+mOffset;
        q+="&upload_id="+mUploadID;

        return q;
    }

    @Override
    public RequestBody postBody() {
        // Returns the body read at construction, which is null if the read did not complete.
        return mRequestBody;
    }
}
