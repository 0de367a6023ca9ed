/*
 * Maps a PC library's media list reply, whose results hold MediaInfo items. Gson fills the items
 * from the PC's JSON by the serialized names. Setters on all fields, and getters on all but
 * isAccessible and favorite, let the same type be rebuilt from the phone's PC table. favorite is
 * transient, so Gson neither reads nor writes it, and only the phone side gives it a value.
 */
package com.altarel.rpplayer.http.pojo.pc;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of a PC library's media_info list.
 */
public class DeviceMediaInfo {

    /**
     * One media item of a PC library, as the PC sends it and as PCAction rebuilds it from the PC
     * table. Dates are milliseconds, duration milliseconds, file_path the path on the PC with "\\"
     * separators, image_url a path under the library base URL.
     */
    public static class MediaInfo {
        /**
         * The PC media id; it matches a finished download's asset_id, which DeviceDownloadList
         * holds as a long, so comparing the two needs a conversion.
         */
        private String id;

        private String title;

        @SerializedName(value = "file_name")
        private String fileName;

        /**
         * Bytes as a long, as in the cloud item.
         */
        @SerializedName(value = "file_size")
        private long fileSize;

        @SerializedName(value = "file_format")
        private String fileFormat;

        @SerializedName(value = "file_path")
        private String filePath;

        @SerializedName(value = "audio_format")
        private String audioFormat;

        @SerializedName(value = "video_format")
        private String videoFormat;

        @SerializedName(value = "media_type")
        private String mediaType;

        /**
         * Only the PC reply carries a MIME type; CloudMediaInfo.MediaItem has no such field.
         */
        @SerializedName(value = "mime_type")
        private String mimeType;

        private int bitrate;

        private int width;

        private int height;

        private int rotation;

        /**
         * Milliseconds, the same unit as the cloud item's duration, so the two can be compared
         * directly.
         */
        private long duration;

        /**
         * Milliseconds, while the cloud item's dates are epoch seconds. The same moment is
         * 1,600,000,000 there and 1,600,000,000,000 here, so mixing the two needs a factor of
         * 1000.
         */
        @SerializedName(value = "add_date")
        private long addDate;

        @SerializedName(value = "mod_date")
        private long modDate;

        @SerializedName(value = "create_date")
        private long createDate;

        @SerializedName(value = "display_create_date")
        private long displayCreateDate;

        @SerializedName(value = "display_create_date_score")
        private int displayCreateDateScore;

        @SerializedName(value = "image_url")
        private String imageUrl;

        private String source;

        @SerializedName(value = "source_id")
        private String sourceId;

        /**
         * A number in the JSON, held as an int rather than a boolean; only a setter is provided.
         */
        @SerializedName(value = "is_accessible")
        private int isAccessible;

        /**
         * Kept on the phone (PC table), not sent by the PC.
         */
        private transient boolean favorite;

        public String getId() {
            return id;
        }

        /**
         * These setters let a MediaInfo be built from stored rows without JSON; none of them
         * checks its argument.
         */
        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public long getFileSize() {
            return fileSize;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }

        public String getFileFormat() {
            return fileFormat;
        }

        public void setFileFormat(String fileFormat) {
            this.fileFormat = fileFormat;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getAudioFormat() {
            return audioFormat;
        }

        public void setAudioFormat(String audioFormat) {
            this.audioFormat = audioFormat;
        }

        public String getVideoFormat() {
            return videoFormat;
        }

        public void setVideoFormat(String videoFormat) {
            this.videoFormat = videoFormat;
        }

        public String getMediaType() {
            return mediaType;
        }

        public void setMediaType(String mediaType) {
            this.mediaType = mediaType;
        }

        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public int getBitrate() {
            return bitrate;
        }

        public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getRotation() {
            return rotation;
        }

        public void setRotation(int rotation) {
            this.rotation = rotation;
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public long getAddDate() {
            return addDate;
        }

        public void setAddDate(long addDate) {
            this.addDate = addDate;
        }

        public long getModDate() {
            return modDate;
        }

        public void setModDate(long modDate) {
            this.modDate = modDate;
        }

        public long getCreateDate() {
            return createDate;
        }

        public void setCreateDate(long createDate) {
            this.createDate = createDate;
        }

        public long getDisplayCreateDate() {
            return displayCreateDate;
        }

        public void setDisplayCreateDate(long displayCreateDate) {
            this.displayCreateDate = displayCreateDate;
        }

        public int getDisplayCreateDateScore() {
            return displayCreateDateScore;
        }

        public void setDisplayCreateDateScore(int displayCreateDateScore) {
            this.displayCreateDateScore = displayCreateDateScore;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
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

        public void setIsAccessible(int isAccessible) {
            this.isAccessible = isAccessible;
        }

        /**
         * Because the field is transient, Gson leaves it false after parsing; only this setter
         * gives it a value.
         */
        public void setFavorite(boolean favorite) {
            this.favorite = favorite;
        }
    }

    /**
     * Null when the reply has no "results" key, so callers must test it before iterating.
     */
    private List<MediaInfo> results;

    public List<MediaInfo> getResults() {
        return results;
    }
}
