/*
 * Holds the account status reply that Gson builds from JSON: a locale string, a Storage block with
 * allocated and used amounts, and a ModDates block of long values, one per account area.
 * Snake_case JSON keys reach camelCase fields through @SerializedName, while unannotated fields
 * match a JSON key of the same name. createEntity returns an instance whose two nested blocks
 * already exist. An instance parsed from JSON has nested blocks only when the reply carries them.
 */
package com.altarel.rpplayer.http.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CloudStatusEntity implements Serializable {

    /**
     * locale : en-us
     * storage : {"allocated":"2669656088","used":"0"}
     * mod_dates : {"user":1472213136,"my_media":1470955470,"shared_to_me_media":1470849724,
     * "shared_to_me":1461180419,"shared_by_me":1470849724,"consumables":1470123687,
     * "plans":1470219191,"devices":1470324572,"messages":1461177840}
     */

    private String locale;
    private Storage storage;
    /**
     * Without this annotation Gson would look for a key named modDates, find none in the reply,
     * and leave the field null.
     */
    @SerializedName("mod_dates")
    private ModDates modDates;

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public Storage getStorage() {
        return storage;
    }

    public void setStorage(Storage storage) {
        this.storage = storage;
    }

    public ModDates getModDates() {
        return modDates;
    }

    public void setModDates(ModDates modDates) {
        this.modDates = modDates;
    }

    /**
     * Both amounts are long because the sample allocated value 2669656088 is above
     * Integer.MAX_VALUE (2147483647), so an int could not hold it. A reply that omits either key
     * leaves that amount at 0.
     */
    public static class Storage implements Serializable {
        /**
         * allocated : 2669656088
         * used : 0
         */

        private long used;

        private long allocated;

        public long getUsed() {
            return used;
        }

        public void setUsed(long used) {
            this.used = used;
        }

        public long getAllocated() {
            return allocated;
        }

        public void setAllocated(long allocated) {
            this.allocated = allocated;
        }
    }

    public static class ModDates implements Serializable {
        /**
         * user : 1472213136
         * my_media : 1470955470
         * shared_to_me_media : 1470849724
         * shared_to_me : 1461180419
         * shared_by_me : 1470849724
         * consumables : 1470123687
         * plans : 1470219191
         * devices : 1470324572
         * messages : 1461177840
         */

        private long user;
        @SerializedName("my_media")
        private long myMedia;
        @SerializedName("shared_to_me_media")
        private long sharedToMeMedia;
        @SerializedName("shared_to_me")
        private long sharedToMe;
        @SerializedName("shared_by_me")
        private long sharedByMe;
        private long consumables;
        private long plans;
        private long devices;
        private long messages;

        public long getSharedByMe() {
            return sharedByMe;
        }

        public void setSharedByMe(long sharedByMe) {
            this.sharedByMe = sharedByMe;
        }

        public long getDevices() {
            return devices;
        }

        public void setDevices(long devices) {
            this.devices = devices;
        }

        public long getConsumables() {
            return consumables;
        }

        public void setConsumables(long consumables) {
            this.consumables = consumables;
        }

        public long getPlans() {
            return plans;
        }

        public void setPlans(long plans) {
            this.plans = plans;
        }

        public long getSharedToMeMedia() {
            return sharedToMeMedia;
        }

        public void setSharedToMeMedia(long sharedToMeMedia) {
            this.sharedToMeMedia = sharedToMeMedia;
        }

        public long getMessages() {
            return messages;
        }

        public void setMessages(long messages) {
            this.messages = messages;
        }

        public long getSharedToMe() {
            return sharedToMe;
        }

        public void setSharedToMe(long sharedToMe) {
            this.sharedToMe = sharedToMe;
        }

        public long getMyMedia() {
            return myMedia;
        }

        public void setMyMedia(long myMedia) {
            this.myMedia = myMedia;
        }

        public long getUser() {
            return user;
        }

        public void setUser(long user) {
            this.user = user;
        }
    }

    /**
     * Builds an entity whose Storage and ModDates are empty objects rather than null, so
     * getStorage().getUsed() or getModDates().getUser() returns 0 instead of throwing. The locale
     * is still null.
     */
    public static CloudStatusEntity createEntity() {

        CloudStatusEntity entity = new CloudStatusEntity();
        entity.setStorage(new Storage());
        entity.setModDates(new ModDates());
        return entity;
    }
}
