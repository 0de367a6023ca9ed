/*
 * Models one device record bound from JSON: identity, type, interfaces, status, name, user agent,
 * a limit flag, login, modification and add times, and a nested set of access flags. Snake-case
 * keys map to fields through SerializedName, and unannotated fields match their JSON names. Both
 * classes implement Serializable, so a whole record, including its Properties, can go through Java
 * serialization. isPCDevice is the only method that derives anything, classifying the device by
 * its user agent.
 */
package com.altarel.rpplayer.http.pojo.pc;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class DeviceEntity implements Serializable {

    /**
     * A non-static inner class, so every Properties instance holds a reference to the DeviceEntity
     * that created it, and serializing a Properties also serializes that outer record.
     */
    public class Properties implements Serializable {

        @SerializedName(value = "library_access")
        private boolean libraryAccess;

        /**
         * Bound to the out_of_home_access key even though the field name is shorter.
         */
        @SerializedName(value = "out_of_home_access")
        private boolean outHomeAccess;

        @SerializedName(value = "relay_access")
        private boolean relayAccess;

        public boolean isLibraryAccess() {
            return libraryAccess;
        }

        public void setLibraryAccess(boolean libraryAccess) {
            this.libraryAccess = libraryAccess;
        }

        public boolean isOutHomeAccess() {
            return outHomeAccess;
        }

        public void setOutHomeAccess(boolean outHomeAccess) {
            this.outHomeAccess = outHomeAccess;
        }

        public boolean isRelayAccess() {
            return relayAccess;
        }

        public void setRelayAccess(boolean relayAccess) {
            this.relayAccess = relayAccess;
        }
    }

    private String id;
    private String type;
    private String interfaceused;
    private List<String> interfaces;
    private String status;

    @SerializedName(value = "device_name")
    private String deviceName;

    @SerializedName(value = "user_agent")
    private String userAgent;

    @SerializedName(value = "device_included_in_limit")
    private boolean deviceIncludedInLimit;

    @SerializedName(value = "last_login_date")
    private long lastLoginDate;

    @SerializedName(value = "mod_date")
    private long modDate;

    @SerializedName(value = "add_date")
    private long addDate;

    /**
     * May be null when the JSON has no properties key, so callers of getProperties need a null
     * check before reading the flags.
     */
    private Properties properties;

    public String getInterfaceused() {
        return interfaceused;
    }

    public void setInterfaceused(String interfaceused) {
        this.interfaceused = interfaceused;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<String> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(List<String> interfaces) {
        this.interfaces = interfaces;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isDeviceIncludedInLimit() {
        return deviceIncludedInLimit;
    }

    public void setDeviceIncludedInLimit(boolean deviceIncludedInLimit) {
        this.deviceIncludedInLimit = deviceIncludedInLimit;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public long getLastLoginDate() {
        return lastLoginDate;
    }

    public void setLastLoginDate(long lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    public long getModDate() {
        return modDate;
    }

    public void setModDate(long modDate) {
        this.modDate = modDate;
    }

    public long getAddDate() {
        return addDate;
    }

    public void setAddDate(long addDate) {
        this.addDate = addDate;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Null-safe, exact and case-sensitive comparison: a null user agent returns false, and only
     * the exact string _rp_home_hub returns true, not one that differs in case or has extra
     * characters.
     */
    public boolean isPCDevice() {
        return getUserAgent() != null && getUserAgent().equals("_rp_home_hub");
    }
}
