/*
 * Models the user profile that Gson parses from the account JSON: identity and contact fields,
 * storage and limit figures, a token with its expiry, nested Geolocation, Entitlement, Preferences
 * and ComputerVisionTrigger objects, and a device list. Beyond plain accessors it derives a few
 * answers from the parsed data. isPremium, hasRP20Express and hasRP20Plus each scan authCodes for
 * one exact code, and hasPlusAndExpress combines the last two. hasPCDevice asks each DeviceEntity,
 * and getFreeSpace derives the remaining storage. These methods only read fields, so they mean
 * something once parsing or setters have filled them. On a fresh instance each returns false or 0.
 */
package com.altarel.rpplayer.http.pojo;

import com.google.gson.annotations.SerializedName;
import com.altarel.rpplayer.http.pojo.pc.DeviceEntity;

import java.io.Serializable;
import java.util.List;

public class UserEntity implements Serializable {
    /**
     * These are the exact strings that isPremium, hasRP20Express and hasRP20Plus compare with
     * equals. Matching is case-sensitive and whole-string, so a code such as rp20LegacyUpgrade in
     * the sample matches none of them.
     */
    private static final String RPSUBSCRIPTION = "rpsubscription";
    private static final String RP20EXPRESS = "rp20express";
    private static final String RP20PLUS = "rp20plus";

    /**
     * id : <user-id>
     * add_date : 1456322554
     * first_name : Jane
     * last_name : Doe
     * username : <user-id>
     * authentication_mode :
     * authentication_modes :
     * auth_codes : ["rpsubscription","rp20express","rp20plus","rp20LegacyUpgrade"]
     * email : user@example.com
     * geolocation : {"country":"mx"}
     * email_confirmed : false
     * email_recover : true
     * unlimited_storage : false
     * locale : en-us
     * status : active
     * type : live
     * allocated_storage : 5732013740
     * used_storage : 0
     * user_token : <user-token>
     * user_token_expiry : 1465237203
     * mod_date : 0
     * name_confirmed : true
     * rpplus_benefit : false
     * image_url :
     * image_files : []
     * verification_status : unknown
     * allocated_max_device_count : 5
     * primary_comm : user@example.com
     * primary_comm_type : email
     * hide_storage : false
     * paid_support : false
     * allocated_max_bitrate : 104857600
     * computer_vision_trigger : {"face_recognition":false,"mod_date":0}
     * image_base_path : http://images.example/user_images/
     */

    private String id;
    @SerializedName("add_date")
    private long addDate;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    private String username;
    /**
     * authentication_mode is a single string while authentication_modes is a list. The sample
     * shows both blank, and no method here reads either one.
     */
    @SerializedName("authentication_mode")
    private String authenticationMode;
    @SerializedName("authentication_modes")
    private List<String> authenticationModes;
    /**
     * This raw list of auth codes drives the premium and plan checks below. When the key is absent
     * Gson leaves the list null, and each check then returns false.
     */
    @SerializedName("auth_codes")
    private List<String> authCodes;
    private String email;
    private Geolocation geolocation;
    private String locale;
    private String status;
    private String type;
    /**
     * Feeds getFreeSpace together with usedStorage. Both are long because the sample allocation
     * 5732013740 exceeds Integer.MAX_VALUE.
     */
    @SerializedName("allocated_storage")
    private long allocatedStorage;
    @SerializedName("used_storage")
    private long usedStorage;
    /**
     * The token and its expiry are stored as received. Nothing in this class compares the expiry
     * to a clock, so any expiry check has to happen in the caller.
     */
    @SerializedName("user_token")
    private String userToken;
    @SerializedName("user_token_expiry")
    private long userTokenExpiry;
    @SerializedName("mod_date")
    private long modDate;
    @SerializedName("name_confirmed")
    private boolean nameConfirmed;
    @SerializedName("rpplus_benefit")
    private boolean rpplusBenefit;
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("image_files")
    private List<String> imageFiles;
    @SerializedName("verification_status")
    private String verificationStatus;
    @SerializedName("allocated_max_device_count")
    private int allocatedMaxDeviceCount;
    @SerializedName("primary_comm")
    private String primaryComm;
    @SerializedName("primary_comm_type")
    private String primaryCommType;
    @SerializedName("hide_storage")
    private boolean hideStorage;
    @SerializedName("paid_support")
    private boolean paidSupport;
    @SerializedName("allocated_max_bitrate")
    private int allocatedMaxBitrate;
    @SerializedName("computer_vision_trigger")
    private ComputerVisionTrigger computerVisionTrigger;
    @SerializedName("image_base_path")
    private String imageBasePath;
    /**
     * user_type and username_type do not appear in the sample above. When a reply omits a key,
     * Gson leaves the field at its default, which is null for these strings.
     */
    @SerializedName("user_type")
    private String userType;
    @SerializedName("username_type")
    private String usernameType;
    /**
     * Gson parses each nested list element by element into Preferences, Entitlement or
     * DeviceEntity. A list stays null when its key is missing. hasPCDevice guards against that,
     * but the plain getters hand null straight to callers.
     */
    private List<Preferences> preferences;
    private List<Entitlement> entitlements;
    private List<DeviceEntity> devices;
    /**
     * This is a reported flag only. getFreeSpace does not read it, so callers that treat unlimited
     * accounts differently must check it themselves.
     */
    @SerializedName("unlimited_storage")
    private boolean unlimitedStorage;

    /**
     * Returns the field itself rather than a copy, so changes made through the returned list show
     * up in this object.
     */
    public List<Entitlement> getEntitlements() {
        return entitlements;
    }

    public void setEntitlements(List<Entitlement> entitlements) {
        this.entitlements = entitlements;
    }

    /**
     * isPremium and the plan checks read authCodes through this getter. A list passed to
     * setAuthCodes therefore changes their answers on the next call.
     */
    public List<String> getAuthCodes() {
        return authCodes;
    }

    public void setAuthCodes(List<String> authCodes) {
        this.authCodes = authCodes;
    }

    /**
     * Wraps the single country value of the geolocation object, for example "mx" in the sample.
     */
    public static class Geolocation implements Serializable {


        private String country;

        public void setCountry(String country) {
            this.country = country;
        }

        public String getCountry() {
            return country;
        }
    }

    /**
     * Holds one record from the entitlements array. Its storage figure is long, as the sample
     * 322122547200 requires, and its dates keep the raw long values the reply sends. The
     * transaction_info key maps to a TransactionInfo, which in turn holds UserParameters.
     */
    public static class Entitlement implements Serializable {
        /**
         * "status": "active",
         * "id": "235254831495610368",
         * "type": "trial",
         * "offering_code": "PLUSANDEXPRESS",
         * "mod_date": 1432280674,
         * "allocated_storage": 322122547200,
         * "allocated_max_bitrate": 0,
         * "add_date": 1432280674,
         * "transaction_info": {
         * "billing_frequency": "one_time",
         * "service_id": "com.rp.plusandexpress",
         * "transaction_id": "235254830182243234",
         * "transaction_type": "trial"
         * "user_parameters": {
         * "original_external_user_id": "<external-user-id>"
         * },
         */

        private String status;
        private String id;
        private String type;
        @SerializedName("offering_code")
        private String offeringCode;
        @SerializedName("mod_date")
        private long modDate;
        @SerializedName("allocated_storage")
        private long allocatedStorage;
        @SerializedName("add_date")
        private long addDate;
        @SerializedName("transaction_info")
        private TransactionInfo transactionInfo;
        @SerializedName("allocated_max_bitrate")
        private int allocatedMaxBitrate;
        /**
         * external_user_id, effective_date, expiry_date and coupon_code are not in the sample
         * record. When absent they stay null or 0, so a 0 date here cannot tell an absent key from
         * a zero that was actually sent.
         */
        @SerializedName("external_user_id")
        private String externalUserId;
        @SerializedName("effective_date")
        private long effectiveDate;
        @SerializedName("expiry_date")
        private long expiryDate;
        @SerializedName("coupon_code")
        private String couponCode;

        public String getExternalUserId() {
            return externalUserId;
        }

        public void setExternalUserId(String externalUserId) {
            this.externalUserId = externalUserId;
        }

        public String getCouponCode() {
            return couponCode;
        }

        public void setCouponCode(String couponCode) {
            this.couponCode = couponCode;
        }

        public long getEffectiveDate() {
            return effectiveDate;
        }

        public void setEffectiveDate(long effectiveDate) {
            this.effectiveDate = effectiveDate;
        }

        public long getExpiryDate() {
            return expiryDate;
        }

        public void setExpiryDate(long expiryDate) {
            this.expiryDate = expiryDate;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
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

        public String getOfferingCode() {
            return offeringCode;
        }

        public void setOfferingCode(String offeringCode) {
            this.offeringCode = offeringCode;
        }

        public long getModDate() {
            return modDate;
        }

        public void setModDate(long modDate) {
            this.modDate = modDate;
        }

        public long getAllocatedStorage() {
            return allocatedStorage;
        }

        public void setAllocatedStorage(long allocatedStorage) {
            this.allocatedStorage = allocatedStorage;
        }

        public long getAddDate() {
            return addDate;
        }

        public void setAddDate(long addDate) {
            this.addDate = addDate;
        }

        public TransactionInfo getTransactionInfo() {
            return transactionInfo;
        }

        public void setTransactionInfo(TransactionInfo transactionInfo) {
            this.transactionInfo = transactionInfo;
        }

        public int getAllocatedMaxBitrate() {
            return allocatedMaxBitrate;
        }

        public void setAllocatedMaxBitrate(int allocatedMaxBitrate) {
            this.allocatedMaxBitrate = allocatedMaxBitrate;
        }

        /**
         * Billing details of one entitlement. Every field is a plain string except
         * user_parameters, which maps to the nested UserParameters object.
         */
        public static class TransactionInfo implements Serializable {

            @SerializedName("billing_frequency")
            private String billingFrequency;
            @SerializedName("service_id")
            private String serviceId;
            @SerializedName("transaction_id")
            private String transactionId;
            @SerializedName("transaction_type")
            private String transactionType;
            @SerializedName("user_parameters")
            private UserParameters userParameters;

            public String getBillingFrequency() {
                return billingFrequency;
            }

            public void setBillingFrequency(String billingFrequency) {
                this.billingFrequency = billingFrequency;
            }

            public UserParameters getUserParameters() {
                return userParameters;
            }

            public void setUserParameters(UserParameters userParameters) {
                this.userParameters = userParameters;
            }

            public String getTransactionId() {
                return transactionId;
            }

            public void setTransactionId(String transactionId) {
                this.transactionId = transactionId;
            }

            public String getServiceId() {
                return serviceId;
            }

            public void setServiceId(String serviceId) {
                this.serviceId = serviceId;
            }

            public String getTransactionType() {
                return transactionType;
            }

            public void setTransactionType(String transactionType) {
                this.transactionType = transactionType;
            }

            /**
             * Holds the single original_external_user_id value. The field is public and also has
             * accessors, so a direct read or write and the getter or setter reach the same value.
             */
            public static class UserParameters implements Serializable {
                /**
                 *   "user_parameters": {
                 "original_external_user_id": "xxxxxx",
                 }
                 */
                @SerializedName("original_external_user_id")
                public String originalExternalUserId;

                public String getOriginalExternalUserId() {
                    return originalExternalUserId;
                }

                public void setOriginalExternalUserId(String originalExternalUserId) {
                    this.originalExternalUserId = originalExternalUserId;
                }
            }
        }
    }


    public List<DeviceEntity> getDevices() {
        return devices;
    }

    public void setDevices(List<DeviceEntity> devices) {
        this.devices = devices;
    }

    /**
     * Returns true when any listed device reports itself as a PC through DeviceEntity.isPCDevice.
     * A null or empty list returns false before the loop, which keeps a null list away from the
     * for-each.
     */
    public boolean hasPCDevice() {
        if (devices == null || devices.size() == 0) {
            return false;
        }
        // The loop stops at the first PC device. List order changes only how far the scan runs,
        // not the result. A list with no PC devices falls through to false.
        for (DeviceEntity entity : devices) {
            if (entity.isPCDevice()) {
                return true;
            }
        }
        return false;
    }

    /**
     * {"key": "preference_one", "value": "true","add_date": 1456252554, "mod_date": 0, "type": "string"}
     */

    public static class Preferences implements Serializable {
        /**
         * The value stays a string even when it reads like another type, as with "true" in the
         * sample. The type field carries a separate tag, and nothing in this class converts value
         * according to it.
         */
        private String value;
        private String key;
        @SerializedName("mod_date")
        private long modDate;
        private String type;
        @SerializedName("add_date")
        private long addDate;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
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
    }

    /**
     * Holds the face_recognition flag together with its own mod_date, matching the sample object
     * {"face_recognition":false,"mod_date":0}. Both fall back to false and 0 when the object or
     * its keys are absent.
     */
    public static class ComputerVisionTrigger implements Serializable {
        @SerializedName("face_recognition")
        private boolean faceRecognition;
        @SerializedName("mod_date")
        private long modDate;

        public boolean isFaceRecognition() {
            return faceRecognition;
        }

        public void setFaceRecognition(boolean faceRecognition) {
            this.faceRecognition = faceRecognition;
        }

        public long getModDate() {
            return modDate;
        }

        public void setModDate(long modDate) {
            this.modDate = modDate;
        }
    }

    public List<Preferences> getPreferences() {
        return preferences;
    }

    public void setPreferences(List<Preferences> preferences) {
        this.preferences = preferences;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Geolocation getGeolocation() {
        return geolocation;
    }

    public void setGeolocation(Geolocation geolocation) {
        this.geolocation = geolocation;
    }

    public List<String> getAuthenticationModes() {
        return authenticationModes;
    }

    public void setAuthenticationModes(List<String> authenticationModes) {
        this.authenticationModes = authenticationModes;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getAllocatedStorage() {
        return allocatedStorage;
    }

    public void setAllocatedStorage(long allocatedStorage) {
        this.allocatedStorage = allocatedStorage;
    }

    public long getUsedStorage() {
        return usedStorage;
    }

    public void setUsedStorage(long usedStorage) {
        this.usedStorage = usedStorage;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public long getUserTokenExpiry() {
        return userTokenExpiry;
    }

    public void setUserTokenExpiry(long userTokenExpiry) {
        this.userTokenExpiry = userTokenExpiry;
    }

    public boolean isRpplusBenefit() {
        return rpplusBenefit;
    }

    public void setRpplusBenefit(boolean rpplusBenefit) {
        this.rpplusBenefit = rpplusBenefit;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public List<String> getImageFiles() {
        return imageFiles;
    }

    public void setImageFiles(List<String> imageFiles) {
        this.imageFiles = imageFiles;
    }

    public String getVerificationStatus() {
        return verificationStatus;
    }

    public void setVerificationStatus(String verificationStatus) {
        this.verificationStatus = verificationStatus;
    }

    public int getAllocatedMaxDeviceCount() {
        return allocatedMaxDeviceCount;
    }

    public void setAllocatedMaxDeviceCount(int allocatedMaxDeviceCount) {
        this.allocatedMaxDeviceCount = allocatedMaxDeviceCount;
    }

    public String getPrimaryComm() {
        return primaryComm;
    }

    public void setPrimaryComm(String primaryComm) {
        this.primaryComm = primaryComm;
    }

    public String getPrimaryCommType() {
        return primaryCommType;
    }

    public void setPrimaryCommType(String primaryCommType) {
        this.primaryCommType = primaryCommType;
    }

    public boolean isHideStorage() {
        return hideStorage;
    }

    public void setHideStorage(boolean hideStorage) {
        this.hideStorage = hideStorage;
    }

    public boolean isPaidSupport() {
        return paidSupport;
    }

    public void setPaidSupport(boolean paidSupport) {
        this.paidSupport = paidSupport;
    }

    public int getAllocatedMaxBitrate() {
        return allocatedMaxBitrate;
    }

    public void setAllocatedMaxBitrate(int allocatedMaxBitrate) {
        this.allocatedMaxBitrate = allocatedMaxBitrate;
    }

    public ComputerVisionTrigger getComputerVisionTrigger() {
        return computerVisionTrigger;
    }

    public void setComputerVisionTrigger(ComputerVisionTrigger computerVisionTrigger) {
        this.computerVisionTrigger = computerVisionTrigger;
    }

    public String getImageBasePath() {
        return imageBasePath;
    }

    public void setImageBasePath(String imageBasePath) {
        this.imageBasePath = imageBasePath;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getAddDate() {
        return addDate;
    }

    public void setAddDate(long addDate) {
        this.addDate = addDate;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAuthenticationMode() {
        return authenticationMode;
    }

    public void setAuthenticationMode(String authenticationMode) {
        this.authenticationMode = authenticationMode;
    }

    public boolean isUnlimitedStorage() {
        return unlimitedStorage;
    }

    public void setUnlimitedStorage(boolean unlimitedStorage) {
        this.unlimitedStorage = unlimitedStorage;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getUsernameType() {
        return usernameType;
    }

    public void setUsernameType(String usernameType) {
        this.usernameType = usernameType;
    }

    public boolean isNameConfirmed() {
        return nameConfirmed;
    }

    public void setNameConfirmed(boolean nameConfirmed) {
        this.nameConfirmed = nameConfirmed;
    }

    public long getModDate() {
        return modDate;
    }

    public void setModDate(long modDate) {
        this.modDate = modDate;
    }

    /**
     * Returns true only when authCodes contains the exact string rpsubscription. With the sample
     * list ["rpsubscription","rp20express","rp20plus","rp20LegacyUpgrade"] the first element
     * matches and it returns true at once. With ["rp20plus"] the loop finishes without a match and
     * it returns false.
     */
    public boolean isPremium() {
        // An empty list would also reach false through the loop. A null list, however, would throw
        // NullPointerException in the for-each, so both cases return here first.
        if (getAuthCodes() == null || getAuthCodes().size() == 0) {
            return false;
        }
        for (String element : getAuthCodes()) {
            if (element.equals(RPSUBSCRIPTION)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns true when either rp20express or rp20plus is present, not only when both are. For
     * example, authCodes ["rp20plus"] gives false from hasRP20Express and true from hasRP20Plus,
     * so this returns true.
     */
    public boolean hasPlusAndExpress() {
        return hasRP20Express() || hasRP20Plus();
    }

    /**
     * Uses the same guard and exact-match scan as isPremium, but looks for rp20express. The sample
     * auth_codes list would return true.
     */
    public boolean hasRP20Express() {
        if (getAuthCodes() == null || getAuthCodes().size() == 0) {
            return false;
        }
        for (String element : getAuthCodes()) {
            if (element.equals(RP20EXPRESS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same scan again for rp20plus. It does not look at entitlements or their offering
     * codes, only at authCodes.
     */
    public boolean hasRP20Plus() {
        if (getAuthCodes() == null || getAuthCodes().size() == 0) {
            return false;
        }
        for (String element : getAuthCodes()) {
            if (element.equals(RP20PLUS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Subtracts usedStorage from allocatedStorage and clamps the result at zero. Allocated
     * 5732013740 with used 0 gives 5732013740. Allocated 100 with used 120 gives -20, which
     * Math.max turns into 0, so callers never see a negative amount.
     */
    public long getFreeSpace() {
        return Math.max(allocatedStorage - usedStorage, 0);
    }
}
