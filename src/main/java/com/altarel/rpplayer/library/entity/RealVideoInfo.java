/*
 * Video clip record that adds format, size in pixels, thumbnail, dates, last played time and
 * source fields to RealMediaInfo. Its two static helpers read the current row of a database
 * cursor, so the caller must position the cursor first and keep it open. The column names they
 * read are the ones VideoAction's provider rows use, such as _ID, EXTID, _PATH and _THUMBNAIL.
 */
package com.altarel.rpplayer.library.entity;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.StaleDataException;

public class RealVideoInfo extends RealMediaInfo {
    /**
     * Filled from the _MIME_TYPE column here and from the extractor's format info when VideoAction
     * inserts a file.
     */
    private String FileFormat;
    private String AudioFormat;
    private String VideoFormat;
    private int Width;
    private int Height;
    /**
     * Path of the saved thumbnail image, which may be empty when none could be saved.
     */
    private String Thumbnail;
    private long addedDate;
    private long modifiedDate;
    private long lastPlayed;

    /**
     * Source label and id are stored alongside videos copied from the system media store by
     * VideoAction.scanFile.
     */
    private String source;

    private String sourceId;

    public void setFileFormat(String format) {
        this.FileFormat = format;
    }

    public String getFileFormat() {
        return this.FileFormat;
    }

    public void setAudioFormat(String format) {
        this.AudioFormat = format;
    }

    public String getAudioFormat() {
        return this.AudioFormat;
    }

    public void setVideoFormat(String format) {
        this.VideoFormat = format;
    }

    public String getVideoFormat() {
        return this.VideoFormat;
    }

    public void setWidth(int width) {
        this.Width = width;
    }

    public int getWidth() {
        return this.Width;
    }

    public void setHeight(int height) {
        this.Height = height;
    }

    public int getHeight() {
        return this.Height;
    }

    public void setThumbnail(String thumbnail) {
        this.Thumbnail = thumbnail;
    }

    public String getThumbnail() {
        return this.Thumbnail;
    }


    /**
     * Range is suppressed because getColumnIndex returns -1 for a missing column, which the lint
     * check warns about.
     */
    @SuppressLint("Range")
    public static RealVideoInfo parseFromCursor(Cursor c) {
        RealVideoInfo videoInfo = new RealVideoInfo();
        // Set before reading any column, so even a failed read returns an object marked as video.
        videoInfo.setClipType(REALMEDIATYPE.REALMEDIAVIDEO);

        try {
            videoInfo.setId(c.getLong(c.getColumnIndex("_ID")));
            videoInfo.setExtID(c.getLong(c.getColumnIndex("EXTID")));
            videoInfo.setClipUrl(c.getString(c.getColumnIndex("_PATH")));
            videoInfo.setClipName(c.getString(c.getColumnIndex("_NAME")));
            videoInfo.setDuration(c.getLong(c.getColumnIndex("_DURATION")));
            videoInfo.setFileFormat(c.getString(c.getColumnIndex("_MIME_TYPE")));
            videoInfo.setWidth(c.getInt(c.getColumnIndex("WIDTH")));
            videoInfo.setHeight(c.getInt(c.getColumnIndex("HEIGHT")));
            videoInfo.setSize(c.getLong(c.getColumnIndex("SIZE")));
            videoInfo.setThumbnail(c.getString(c.getColumnIndex("_THUMBNAIL")));
            videoInfo.setResumeOffset(c.getLong(c.getColumnIndex("RESUME_OFFSET")));
            videoInfo.setSource(c.getString(c.getColumnIndex("source")));
            videoInfo.setSourceId(c.getString(c.getColumnIndex("source_id")));
            // The created and updated columns fill addedDate and modifiedDate.
            videoInfo.setAddedDate(c.getLong(c.getColumnIndex("_CREATE_DATE")));
            videoInfo.setModifiedDate(c.getLong(c.getColumnIndex("_UPDATE_DATE")));
        } catch (IllegalStateException | StaleDataException e) {
            // The cursor could not be read; return what was filled so far.
        }
        return videoInfo;
    }

    @SuppressLint("Range")
    public static String getThumbnailFromCursor(Cursor c) {
        String fileName = "";

        try {
            fileName = c.getString(c.getColumnIndex("_PATH"));
            long extID = c.getLong(c.getColumnIndex("EXTID"));
            // Only the value -1 switches to the stored thumbnail column; every other value keeps
            // the path read above.
            if (extID == -1) {
                fileName = c.getString(c.getColumnIndex("_THUMBNAIL"));
            }
        } catch (IllegalStateException | StaleDataException e) {
            // The cursor could not be read; return what was read so far.
        }

        return fileName;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public long getAddedDate() {
        return addedDate;
    }

    public void setAddedDate(long addedDate) {
        this.addedDate = addedDate;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    /**
     * Not read by parseFromCursor, so it stays 0 unless set elsewhere.
     */
    public long getLastPlayed() {
        return lastPlayed;
    }

    public void setLastPlayed(long lastPlayed) {
        this.lastPlayed = lastPlayed;
    }
}
