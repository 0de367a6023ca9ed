package com.altarel.rpplayer.http.pojo.pc;

import com.google.gson.annotations.SerializedName;
import com.altarel.rpplayer.util.StringUtil;

import java.util.List;

/**
 * Reply of a PC's /webapi/status ping. instanceIp is the "host:port" that answered; the ping sets
 * it right after parsing.
 */
public class DevicePingEntity {

    public static class Library {

        /**
         * A path on the PC, starting and ending with "/"; requests append "media_info" and so on.
         */
        @SerializedName(value = "base_url")
        private String baseUrl;

        public String getBaseUrl() {
            return baseUrl;
        }
    }

    @SerializedName(value = "instance_id")
    private String instanceId;

    @SerializedName(value = "instance_name")
    private String instanceName;

    private String version;

    /**
     * The ping overwrites it with the address that answered, so any value from the reply body does
     * not last.
     */
    @SerializedName(value = "instance_ip")
    private String instanceIp;

    private List<Library> libraries;

    public String getInstanceId() {
        return instanceId;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getVersion() {
        return version;
    }

    public String getInstanceIp() {
        return instanceIp;
    }

    public void setInstanceIp(String instanceIp) {
        this.instanceIp = instanceIp;
    }

    public List<Library> getLibraries() {
        return libraries;
    }

    /**
     * The artwork URL of an item of this PC: its image_url is a path under the first library base
     * URL. Null when the item has no image or the PC no library.
     */
    public String getThumbnail(DeviceMediaInfo.MediaInfo item) {
        if (item == null || !StringUtil.isStringValid(item.getImageUrl()) || libraries == null) {
            return null;
        }
        for (Library l : libraries) {
            if (StringUtil.isStringValid(l.getBaseUrl())) {
                return "http://" + instanceIp + l.getBaseUrl() + item.getImageUrl();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Libraries are left out of the text.
        return "DevicePingEntity{" + instanceId + ", " + instanceName + ", " + version + ", " + instanceIp + "}";
    }
}
