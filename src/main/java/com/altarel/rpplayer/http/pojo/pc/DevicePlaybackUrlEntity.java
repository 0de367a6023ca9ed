/*
 * Holds a playback URL with its resume offset and header size, and extracts the sid query
 * parameter from that URL.
 */
package com.altarel.rpplayer.http.pojo.pc;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.altarel.rpplayer.util.StringUtil;

public class DevicePlaybackUrlEntity {

    private String url;

    @SerializedName(value = "resume_offset")
    private int resumeOffset;

    @SerializedName(value = "header_size")
    private int headerSize;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getResumeOffset() {
        return resumeOffset;
    }

    public void setResumeOffset(int resumeOffset) {
        this.resumeOffset = resumeOffset;
    }

    public int getHeaderSize() {
        return headerSize;
    }

    public void setHeaderSize(int headerSize) {
        this.headerSize = headerSize;
    }

    public String getSid() {
        String sid;
        boolean valid;
        try {
            sid = Uri.parse(url).getQueryParameter("sid");
            valid = StringUtil.isStringValid(sid);
        } catch (Exception e) {
            return null;
        }
        if (valid) {
            return sid;
        }
        return null;
    }
}
