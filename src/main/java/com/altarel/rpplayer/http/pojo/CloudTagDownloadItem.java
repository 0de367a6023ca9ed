package com.altarel.rpplayer.http.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * One cloud "tag to download" job, as the start and status requests return it. When the job
 * reaches status 2 (downloaded) its id is also the id of the new media item in the library.
 */
public class CloudTagDownloadItem {
    private String id;
    private String title;
    private String url;
    /**
     * Constants.TAG2DOWN_ITEM_STATUS_*: 1 pending, 3 downloading, 2 downloaded, 4 cancelled,
     * below 0 failed.
     */
    private int status;
    /**
     * Percent done as text, e.g. "42".
     */
    private String percent;
    @SerializedName("download_quality")
    private int downloadQuality;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The values are not in the job's order (3 downloading comes before 2 downloaded). Match each
     * constant rather than comparing with < or >, except < 0 for failure.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Text, so callers parse it. It is null when the reply lacks it.
     */
    public String getPercent() {
        return percent;
    }

    public int getDownloadQuality() {
        return downloadQuality;
    }
}
