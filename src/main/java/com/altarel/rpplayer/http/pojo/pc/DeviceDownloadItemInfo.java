package com.altarel.rpplayer.http.pojo.pc;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of media_files/request_download: the download the PC queued for a web URL.
 */
public class DeviceDownloadItemInfo {

    /**
     * A number here, while the cloud job's id is text.
     */
    private int id;

    private String url;

    /**
     * One of Constants.TAG2DOWN_ITEM_STATUS_*.
     */
    private int status;

    /**
     * A number, while the cloud job sends percent as text.
     */
    private int percent;

    @SerializedName(value = "download_quality")
    private int downloadQuality;

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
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
