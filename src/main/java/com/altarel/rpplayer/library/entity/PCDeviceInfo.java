/*
 * Holds what is known about one media server instance found on the network: its id, name, version,
 * base URL, addresses, active flag and local database index. The ping constructor fills id, name,
 * version, base URL and the instance IP, leaving the external IP, active flag and database index
 * at their defaults for setters to supply.
 */
package com.altarel.rpplayer.library.entity;

import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;

public class PCDeviceInfo {
    //Encapsulates Media device information
    private String InstanceID;
    private String InstanceName;
    private String Version;
    private String BaseURL;
    private boolean IsActive;
    private String InterIP, ExterIP;
    /**
     * Stays 0 until setId is called, for instance after the record is stored.
     */
    private long DID; //Database Index


    public PCDeviceInfo() {

    }

    public PCDeviceInfo(DevicePingEntity devicePingEntity){
        this.InstanceID = devicePingEntity.getInstanceId();
        this.InstanceName =devicePingEntity.getInstanceName();
        this.Version = devicePingEntity.getVersion();
        // Takes the base URL from the first library in the ping reply, so the reply is expected to
        // list at least one library.
        this.BaseURL = devicePingEntity.getLibraries().get(0).getBaseUrl();
        // The ping's instance IP becomes the internal address; the external address is not set
        // here.
        this.InterIP = devicePingEntity.getInstanceIp();
    }

    public long getId() {
        return DID;
    }

    public void setId(long did) {
        DID = did;
    }

    public String getInstanceID() {
        return InstanceID;
    }

    public String getInstanceName() {
        return InstanceName;
    }

    public String getVersion() {
        return Version;
    }

    public String getBaseURL() {
        return BaseURL;
    }


    public boolean getIsActive() {
        return IsActive;
    }

    public String getInterIP() {
        return InterIP;
    }

    public String getExterIP() {
        return ExterIP;
    }

    public void setInstanceID(String instanceid) {
        this.InstanceID = instanceid;
    }

    public void setInstanceName(String instancename) {
        this.InstanceName = instancename;
    }

    public void setVersion(String version) {
        this.Version = version;
    }

    public void setBaseURL(String baseurl) {
        this.BaseURL = baseurl;
    }


    public void setIsActive(boolean isactive) {
        this.IsActive = isactive;
    }

    public void setInterIP(String interip) {
        this.InterIP = interip;
    }

    public void setExterIP(String exterip) {
        this.ExterIP = exterip;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PCDeviceInfo, ").append("DID ").append(DID)
                .append(" InstanceID ").append(InstanceID)
                .append(" InstanceName ").append(InstanceName)
                .append(" BaseURL ").append(BaseURL)
                .append(" InterIP ").append(InterIP);
        return sb.toString();
    }
}
