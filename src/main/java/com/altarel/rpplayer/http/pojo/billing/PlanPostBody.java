/*
 * Collects the fields of a plan request and turns them into a JSON string through toJsonString.
 * Setters may be called in any order and for any subset, and each field left unset is left out of
 * the output. Amounts, tax, currency and transaction type are nested under a billing_info object,
 * while ids, receipt, payment amount, dates and frequency sit at the top level.
 */
package com.altarel.rpplayer.http.pojo.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanPostBody {

    private String mPlanId;
    private String mTransactionId;
    private String mTransactionReceipt;
    /**
     * Kept on the object only; toJsonString does not write it to the JSON.
     */
    private String mDeveloperPayload;
    private String mPaymentAmount;
    /**
     * Boxed Long and Double fields start as null, which toJsonString treats as unset; the
     * primitive setters box their arguments, so once a setter is called that field is written,
     * even when its value is 0.
     */
    private Long   mEffectiveDate;
    private Long   mCreateDate;
    private Long   mNextBillingDate;
    private String mBillingFrequency;
    private Double mCurrentBillingAmount;
    private Double mCurrentBillingTax;
    private Double  mRecurringBillingAmount;
    private String  mBillingCurrency;
    private String mTransactionType;

    public String getPlanId() {
        return mPlanId;
    }
    public void setPlanId(String planId) {
        this.mPlanId = planId;
    }

    public void setTransactionId(String transactionId) {
        mTransactionId = transactionId;
    }

    public void setTransactionReceipt(String transactionReceipt) {
        mTransactionReceipt = transactionReceipt;
    }

    public void setPaymentAmount(String paymentAmount) {
        mPaymentAmount = paymentAmount;
    }

    public void setEffectiveDate(long effectiveDate) {
        this.mEffectiveDate = effectiveDate;
    }

    public void setCreateDate(long createDate) {
        mCreateDate = createDate;
    }

    public void setNextBillingDate(long nextBillingDate) {
        mNextBillingDate = nextBillingDate;
    }

    public void setBillingFrequency(String billingFrequency) {
        mBillingFrequency = billingFrequency;
    }

    public void setCurrentBillingAmount(double currentBillingAmount) {
        mCurrentBillingAmount = currentBillingAmount;
    }

    public void setCurrentBillingTax(double currentBillingTax) {
        mCurrentBillingTax = currentBillingTax;
    }

    public void setRecurringBillingAmount(double recurringBillingAmount) {
        mRecurringBillingAmount = recurringBillingAmount;
    }

    public void setBillingCurrency(String billingCurrency) {
        mBillingCurrency = billingCurrency;
    }

    public void setTransactionType(String transactionType) {
        this.mTransactionType = transactionType;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public void setDeveloperPayload(String mDeveloperPayload) {
        this.mDeveloperPayload = mDeveloperPayload;
    }

    /**
     * Builds the body in one pass, putting each non-null field under its snake-case key. For
     * example, with only plan id p1 and current billing amount 4.99 set, the result holds plan_id
     * p1 and a billing_info object containing just current_billing_amount 4.99.
     */
    public String toJsonString() {
        try {
            JSONObject jsonObject = new JSONObject();

            if (mPlanId != null) {
                jsonObject.put("plan_id", mPlanId);
            }

            if (mTransactionId != null) {
                jsonObject.put("transaction_id", mTransactionId);
            }

            if (mTransactionReceipt != null) {
                jsonObject.put("transaction_receipt", mTransactionReceipt);
            }

            if (mPaymentAmount != null) {
                jsonObject.put("payment_amount", mPaymentAmount);
            }

            if (mEffectiveDate != null) {
                jsonObject.put("effective_date", mEffectiveDate);
            }

            if (mCreateDate != null) {
                jsonObject.put("create_date", mCreateDate);
            }

            if (mNextBillingDate != null) {
                jsonObject.put("next_billing_date", mNextBillingDate);
            }

            if (mBillingFrequency != null) {
                jsonObject.put("billing_frequency", mBillingFrequency);
            }

            // billing_info is added on every successful call, so with no billing fields set the
            // output still has an empty billing_info object.
            JSONObject billingInfoObject = new JSONObject();
            if (mCurrentBillingAmount != null) {
                billingInfoObject.put("current_billing_amount", mCurrentBillingAmount);
            }

            if (mCurrentBillingTax != null) {
                billingInfoObject.put("current_billing_tax", mCurrentBillingTax);
            }

            if (mRecurringBillingAmount != null) {
                billingInfoObject.put("recurring_billing_amount", mRecurringBillingAmount);
            }

            if (mBillingCurrency != null) {
                billingInfoObject.put("billing_currency", mBillingCurrency);
            }

            if (mTransactionType != null) {
                billingInfoObject.put("transaction_type", mTransactionType);
            }

            jsonObject.put("billing_info", billingInfoObject);
            return jsonObject.toString();
        }
        catch (JSONException e) {
            return null;
        }
    }
}
