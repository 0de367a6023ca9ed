/*
 * Maps the cloud media list reply and rebuilds its items from local database rows. Gson fills
 * results with MediaItem objects from the JSON. parseCursor instead reads one row of an RPCursor
 * column by column. It uses getString and getLong, which give null or 0 for a column the cursor
 * lacks, and splitFiles, which turns a pipe-joined text column back into a list.
 * MediaItem.getThumbnail then derives one artwork address from either source.
 */
package com.altarel.rpplayer.http.pojo;

import com.altarel.rpplayer.library.db.RPCursor;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reply of the cloud media list (GET media_info): {"results":[item, ...]}.
 */
public class CloudMediaInfo implements Serializable {
    /**
     * Stays null when the reply has no "results" key. Gson builds a plain ArrayList, which keeps
     * the outer object serializable.
     */
    private List<MediaItem> results;

    public List<MediaItem> getResults() {
        return results;
    }

    /**
     * Builds an item from the current row of a cursor over the Cloud table, the reverse of
     * CloudAction.syncData. Columns the cursor lacks (SOURCE and SOURCE_ID are not in
     * TableSchema.CLOUD.COLS) stay unset; collection ids are not stored, so they stay null.
     */
    public static MediaItem parseCursor(RPCursor cursor) {
        // The outer class sets the nested item's private fields directly, since most of them have
        // no setter.
        MediaItem item = new MediaItem();
        item.title = getString(cursor, "TITLE");
        item.fileName = getString(cursor, "FILE_NAME");
        item.fileSize = getLong(cursor, "FILE_SIZE");
        item.fileFormat = getString(cursor, "FILE_FORMAT");
        item.status = getString(cursor, "STATUS");
        item.type = getString(cursor, "TYPE");
        // Integer columns are read as long and narrowed with a cast; a missing column gives 0.
        item.height = (int) getLong(cursor, "HEIGHT");
        item.width = (int) getLong(cursor, "WIDTH");
        item.bitrate = (int) getLong(cursor, "BITRATE");
        item.rotation = (int) getLong(cursor, "ROTATION");
        item.duration = getLong(cursor, "DURATION");
        item.videoFormat = getString(cursor, "VIDEO_FORMAT");
        item.audioFormat = getString(cursor, "AUDIO_FORMAT");
        item.deviceType = getString(cursor, "DEVICE_TYPE");
        item.mediaId = getString(cursor, "MEDIA_ID");
        item.mediaType = getString(cursor, "MEDIA_TYPE");
        item.source = getString(cursor, "SOURCE");
        item.sourceId = getString(cursor, "SOURCE_ID");
        item.resumeOffset = getLong(cursor, "RESUME_OFFSET");
        item.mediaOwnerId = getString(cursor, "MEDIA_OWNER_ID");
        // Stored as a number: only 1 gives true, so 0, any other value or a missing column gives
        // false.
        item.defaultVideo = getLong(cursor, "DEFAULT_VIDEO") == 1;
        item.accessDate = getLong(cursor, "ACCESS_DATE");
        item.addDate = getLong(cursor, "ADD_DATE");
        item.createDate = getLong(cursor, "CREATE_DATE");
        item.modDate = getLong(cursor, "MOD_DATE");
        item.displayCreateDate = getLong(cursor, "DISPLAY_CREATE_DATE");
        item.displayCreateDateScore = (int) getLong(cursor, "DISPLAY_CREATE_DATE_SCORE");
        item.imageBasePath = getString(cursor, "IMAGE_BASE_PATH");
        // Both image lists are stored as one text column joined by "|". They come back as mutable
        // lists and never as null.
        item.imageFiles = splitFiles(getString(cursor, "IMAGE_FILES"));
        item.imageUrl = getString(cursor, "IMAGE_URL");
        item.imageOverlayFiles = splitFiles(getString(cursor, "IMAGE_OVERLAY_FILES"));
        return item;
    }

    private static String getString(RPCursor cursor, String column) {
        // Android's Cursor.getColumnIndex returns -1 for an unknown column, so a negative index
        // gives null instead of an exception from getString.
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    private static long getLong(RPCursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // Numbers follow the same rule: for example, a cursor without DURATION gives a duration of
        // 0.
        return index < 0 ? 0 : cursor.getLong(index);
    }

    /**
     * "a.jpg|b.jpg" gives [a.jpg, b.jpg]; null or empty gives an empty list.
     */
    private static List<String> splitFiles(String joined) {
        // Null or empty text gives an empty ArrayList, so the result can always be iterated or
        // added to.
        if (joined == null || joined.isEmpty()) {
            return new ArrayList<>();
        }
        // split takes a regex, so the pipe is escaped; unescaped, it would split between every
        // character. Trailing empty parts are dropped, so "a.jpg|b.jpg|" gives [a.jpg, b.jpg].
        // Arrays.asList is fixed-size, which is why the parts are copied into an ArrayList.
        return new ArrayList<>(Arrays.asList(joined.split("\\|")));
    }

    /**
     * One media item of the cloud library. Dates are epoch seconds; duration and resume offset are
     * milliseconds; sizes are bytes.
     */
    public static class MediaItem implements Serializable {
        /**
         * The JSON key "id" fills mediaId; parseCursor reads it from the MEDIA_ID column.
         */
        @SerializedName("id")
        private String mediaId;
        private String title;
        @SerializedName("file_name")
        private String fileName;
        /**
         * Bytes, held as a long so that sizes above 2 GB fit.
         */
        @SerializedName("file_size")
        private long fileSize;
        @SerializedName("file_format")
        private String fileFormat;
        @SerializedName("audio_format")
        private String audioFormat;
        @SerializedName("video_format")
        private String videoFormat;
        @SerializedName("media_type")
        private String mediaType;
        private int bitrate;
        private int width;
        private int height;
        private int rotation;
        private long duration;
        @SerializedName("resume_offset")
        private long resumeOffset;
        @SerializedName("add_date")
        private long addDate;
        @SerializedName("mod_date")
        private long modDate;
        @SerializedName("create_date")
        private long createDate;
        @SerializedName("access_date")
        private long accessDate;
        @SerializedName("display_create_date")
        private long displayCreateDate;
        @SerializedName("display_create_date_score")
        private int displayCreateDateScore;
        private String type;
        private String status;
        /**
         * Filled only from JSON; a missing key leaves it null.
         */
        @SerializedName("collection_ids")
        private List<String> collectionIds;
        /**
         * "rpcloudt2d" marks a tag-to-download item that is only copied to the phone; set by the
         * app, not by the server.
         */
        @SerializedName("device_type")
        private String deviceType;
        /**
         * The uploading device's instance id and the file's path on it.
         */
        private String source;
        @SerializedName("source_id")
        private String sourceId;
        @SerializedName("media_owner_id")
        private String mediaOwnerId;
        @SerializedName("image_url")
        private String imageUrl;
        @SerializedName("image_base_path")
        private String imageBasePath;
        /**
         * Names of files under image_base_path; getThumbnail uses the first one.
         */
        @SerializedName("image_files")
        private List<String> imageFiles;
        @SerializedName("image_overlay_files")
        private List<String> imageOverlayFiles;
        /**
         * A JSON boolean here, while the database keeps it as 1 for true.
         */
        @SerializedName("default_video")
        private boolean defaultVideo;

        public String getMediaId() {
            return mediaId;
        }

        /**
         * mediaId, title, fileName and deviceType are the only fields with setters; Gson or
         * parseCursor sets the rest.
         */
        public void setMediaId(String mediaId) {
            this.mediaId = mediaId;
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

        public String getFileFormat() {
            return fileFormat;
        }

        public String getAudioFormat() {
            return audioFormat;
        }

        public String getVideoFormat() {
            return videoFormat;
        }

        public String getMediaType() {
            return mediaType;
        }

        public int getBitrate() {
            return bitrate;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getRotation() {
            return rotation;
        }

        public long getDuration() {
            return duration;
        }

        public long getResumeOffset() {
            return resumeOffset;
        }

        public long getAddDate() {
            return addDate;
        }

        public long getModDate() {
            return modDate;
        }

        public long getCreateDate() {
            return createDate;
        }

        public long getAccessDate() {
            return accessDate;
        }

        public long getDisplayCreateDate() {
            return displayCreateDate;
        }

        public int getDisplayCreateDateScore() {
            return displayCreateDateScore;
        }

        public String getType() {
            return type;
        }

        public String getStatus() {
            return status;
        }

        public List<String> getCollectionIds() {
            return collectionIds;
        }

        public String getDeviceType() {
            return deviceType;
        }

        public void setDeviceType(String deviceType) {
            this.deviceType = deviceType;
        }

        public String getSource() {
            return source;
        }

        public String getSourceId() {
            return sourceId;
        }

        public String getMediaOwnerId() {
            return mediaOwnerId;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getImageBasePath() {
            return imageBasePath;
        }

        public List<String> getImageFiles() {
            return imageFiles;
        }

        public List<String> getImageOverlayFiles() {
            return imageOverlayFiles;
        }

        public boolean isDefaultVideo() {
            return defaultVideo;
        }

        /**
         * Artwork address for the player, the cast device and the mini bar: image_url, else
         * image_base_path + the first image file, else null.
         */
        public String getThumbnail() {
            // An empty image_url counts as absent and falls through to the file-based address.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                return imageUrl;
            }
            if (imageBasePath != null && imageFiles != null && !imageFiles.isEmpty()) {
                // Joined with no separator, so the base path must carry its trailing slash: base
                // "/img/" with files ["a.jpg", "b.jpg"] gives "/img/a.jpg".
                return imageBasePath + imageFiles.get(0);
            }
            // Also reached when imageBasePath is set but the file list is null or empty.
            return null;
        }
    }
}
