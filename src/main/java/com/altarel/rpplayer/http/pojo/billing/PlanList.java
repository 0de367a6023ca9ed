/*
 * Holds a list of plan records read from JSON, each Plan carrying ids, type, storage allowance,
 * effective and expiry times and offering details. Snake-case JSON keys are bound to camel-case
 * fields through Gson's SerializedName, while id, type and plans match their key names directly.
 * Every field has a plain getter and setter, and nothing is checked or derived.
 */
package com.altarel.rpplayer.http.pojo.billing;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlanList {
    /**
     * Static nested, so a Plan can be created without an enclosing PlanList, which lets each list
     * element be built on its own.
     */
    public static class Plan {
        
        private String id;
        private String type;

        /**
         * Primitive fields such as this keep false or 0 when the key is absent, so a missing value
         * cannot be told apart from an explicit false or 0.
         */
        @SerializedName("unlimited_storage")
        private boolean unlimitedStorage;

        @SerializedName("allowed_storage")
        private long allowedStorage;

        /**
         * Held as a raw long with no unit conversion; expiry_date and allowed_storage are handled
         * the same way.
         */
        @SerializedName("effective_date")
        private long effectiveDate;

        @SerializedName("expiry_date")
        private long expiryDate;

        @SerializedName("plan_id")
        private String  planId;

        @SerializedName("offering_code")
        private String  offeringCode;

        @SerializedName("offering_name")
        private String offeringName;

        @SerializedName("transaction_type")
        private String transactionType;

        @SerializedName("consumable_type")
        private String consumableType;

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

        public String getTransactionType() {
            return transactionType;
        }

        public void setTransactionType(String transactionType) {
            this.transactionType = transactionType;
        }

        public String getConsumableType() {
            return consumableType;
        }

        public void setConsumableType(String consumableType) {
            this.consumableType = consumableType;
        }

        public long getEffectiveDate() {
            return effectiveDate;
        }

        public void setEffectiveDate(long effectiveDate) {
            this.effectiveDate = effectiveDate;
        }

        public long getAllowedStorage() {
            return allowedStorage;
        }

        public void setAllowedStorage(long allowedStorage) {
            this.allowedStorage = allowedStorage;
        }

        public String getPlanId() {
            return planId;
        }

        public void setPlanId(String uuid) {
            this.planId = uuid;
        }

        public boolean isUnlimitedStorage() {
            return unlimitedStorage;
        }

        public void setUnlimitedStorage(boolean unlimitedStorage) {
            this.unlimitedStorage = unlimitedStorage;
        }

        public long getExpiryDate() {
            return expiryDate;
        }

        public void setExpiryDate(long expiryDate) {
            this.expiryDate = expiryDate;
        }

        public String getOfferingName() {
            return offeringName;
        }

        public void setOfferingName(String offeringName) {
            this.offeringName = offeringName;
        }
    }

    /**
     * Null when the JSON has no plans key, so getPlans can return null and callers that iterate
     * need a check first.
     */
    private List<Plan> plans;

    public List<Plan> getPlans() {
        return plans;
    }

    public void setPlans(List<Plan> plans) {
        this.plans = plans;
    }

}
