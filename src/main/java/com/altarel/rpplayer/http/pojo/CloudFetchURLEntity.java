package com.altarel.rpplayer.http.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the cloud download and playback URL requests: the address to fetch or stream, with the
 * item's title and file name (the file name gives the extension of a downloaded copy).
 */
public class CloudFetchURLEntity {
    private String url;
    private String title;
    /**
     * Gson fills this field from the JSON key "file_name" only because of the annotation.
     */
    @SerializedName("file_name")
    private String fileName;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getFileName() {
        return fileName;
    }
}
