/*
 * Reads a thumbnail frame and basic format metadata from a media file through
 * FFmpegMediaMetadataRetriever. Each method creates its own retriever and releases it in a finally
 * block, so calls share no retriever. mPath is used only by the no-argument getFormatInfo.
 */
package com.altarel.rpplayer.ui.common;

import android.graphics.Bitmap;

import com.altarel.rpplayer.library.entity.RealMediaInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.io.File;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class MediaMetadataExtractor {

    private static final String TAG = MediaMetadataExtractor.class.getSimpleName();

    private String mPath = null;


    public MediaMetadataExtractor() {
        mPath = null;
    }

    public MediaMetadataExtractor(String path) {
        mPath = path;
    }

    /**
     * Grabs the nearest sync frame around one second (1,000,000 microseconds) and scales it to 640
     * by 360. Any failure is printed, and null is returned.
     */
    public Bitmap getThumbnail(String path) {
        Bitmap bitmap = null;

        if (StringUtil.isStringValid(path) == false) {
            LogUtil.w(TAG, "invalid path");
            return null;
        }

        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            bitmap = retriever.getScaledFrameAtTime(1000000, FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC, 640, 360);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            retriever.release();
        }

        return bitmap;
    }

    public RealMediaInfo getFormatInfo(String path) {

        if (StringUtil.isStringValid(path) == false) {
            LogUtil.w(TAG, "invalid path");
            return null;
        }

        RealVideoInfo mediaInfo = new RealVideoInfo();
        mediaInfo.setClipUrl(path);
        File file = new File(path);
        // lastModified is in milliseconds, so dividing by 1000 gives seconds: 1500000000123
        // becomes 1500000000. A missing file reports 0. The same value is stored as both the added
        // date and the modified date.
        long now = file.lastModified() / 1000;
        mediaInfo.setAddedDate(now);
        mediaInfo.setModifiedDate(now);
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        try {
            // Fields are set in order, and the first exception ends the block. For example, a
            // missing video_width makes Integer.valueOf throw, which leaves height, title and
            // duration unset; the partly filled object is still returned.
            retriever.setDataSource(path);
            FFmpegMediaMetadataRetriever.Metadata data = retriever.getMetadata();
            mediaInfo.setFileFormat(data.getString("key_mime"));
            mediaInfo.setWidth(Integer.valueOf(data.getString("video_width")));
            mediaInfo.setHeight(Integer.valueOf(data.getString("video_height")));
            mediaInfo.setClipTitle(data.getString("title"));
            mediaInfo.setDuration(Long.valueOf(data.getString("duration")));
            LogUtil.d(TAG, "meta:" + data.toString());
        } catch (Exception ex) {
            LogUtil.e(TAG, ex.getLocalizedMessage());
        } finally {
            retriever.release();
        }

        return mediaInfo;
    }

    public String getFormatInfo() {
        // Uses the path passed to the constructor.
        return getFormatInfo(mPath).toString();
    }
}
