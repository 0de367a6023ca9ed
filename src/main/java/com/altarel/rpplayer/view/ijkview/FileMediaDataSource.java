/*
 * Feeds a local file to the media player by random-access reads. The file is opened read-only once
 * and its length is cached for getSize. Each read seeks only when the requested position differs
 * from the current file pointer.
 */
package com.altarel.rpplayer.view.ijkview;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

/**
 * File media data source for MediaPlayer
 *
 */
public class FileMediaDataSource implements IMediaDataSource {
    private RandomAccessFile mFile;
    private long mFileSize;
    public FileMediaDataSource(File file) throws IOException {
        mFile = new RandomAccessFile(file, "r");
        mFileSize = mFile.length();
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // Sequential reads skip the seek; a read at end of file returns -1 from RandomAccessFile.
        if (mFile.getFilePointer() != position)
            mFile.seek(position);

        if (size == 0)
            return 0;

        return mFile.read(buffer, offset, size);
    }

    @Override
    public long getSize() throws IOException {
        return mFileSize;
    }

    @Override
    public void close() throws IOException {
        // After close, getSize reports 0.
        mFileSize = 0;
        if (mFile != null)
            mFile.close();
        mFile = null;
    }
}
