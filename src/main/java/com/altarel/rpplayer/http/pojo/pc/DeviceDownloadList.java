package com.altarel.rpplayer.http.pojo.pc;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of media_files/list_downloads. results is null when the key is missing.
 */
public class DeviceDownloadList {

    public static class Item {

        /**
         * The PC media id of the downloaded file; 0 until the download has finished.
         */
        @SerializedName(value = "asset_id")
        private long assetID;

        private String title;

        private int status;

        /**
         * A number here, while the cloud tag-to-download job sends percent as text.
         */
        private int percent;

        @SerializedName(value = "download_quality")
        private int downloadQuality;

        public long getAssetID() {
            return assetID;
        }

        public String getTitle() {
            return title;
        }

        public int getStatus() {
            return status;
        }

        public int getPercent() {
            return percent;
        }

        public int getDownloadQuality() {
            return downloadQuality;
        }
    }

    private List<Item> results;

    /**
     * May be null (see class comment). That differs from an empty list, which is a reply with no
     * downloads.
     */
    public List<Item> getResults() {
        return results;
    }
}
