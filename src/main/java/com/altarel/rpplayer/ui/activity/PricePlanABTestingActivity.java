/*
 * Shows a subscription upsell screen that sells an annual premium plan through Google Play Billing
 * and then records the purchase with the app's own server. onCreate builds the billing client and
 * the styled texts. setupUI then shows a loading dialog and, after a short delay, queries the
 * subscription details into mSkuDetailsList. The annual button checks login and premium state,
 * picks a SkuDetails from that list and launches the billing flow. The purchases listener
 * acknowledges each purchase, turns its JSON into a PlanPostBody and posts it, then refreshes the
 * account and shows a success or failure dialog. mBillingType, mFromType, mRevenue and mChooseSku
 * carry state between these steps for upsell reporting; the billing connection is started in
 * onResume and ended in onDestroy.
 */
package com.altarel.rpplayer.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.http.action.UserAccountInfoRequest;
import com.altarel.rpplayer.http.action.billing.UserAddPlanRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.http.pojo.billing.PlanPostBody;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.ui.activity.base.RPCompatActivity;
import com.altarel.rpplayer.util.ActivityUtil;
import com.altarel.rpplayer.util.CurrencyUtil;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.dialog.RPAlertImagetDialog;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;
import com.altarel.rpplayer.view.dialog.RPLoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The activity is its own BillingClientStateListener so it can be passed to startConnection in
 * onResume; the setup result is only logged.
 */
public class PricePlanABTestingActivity extends RPCompatActivity implements BillingClientStateListener {

    private static final String TAG = "PricePlanABTestingActivity";
    private ScrollView mScrollView;
    private TextView mAlreadyPremium;
    private TextView mTitle;
    private TextView mNormalMonthlyPrice;
    private TextView mDescription;
    private TextView mTermsAndPrivacy;
    private RPLoadingDialog mLoadingDialog;
    private UserEntity mUserEntity;
    private BillingClient billingClient;
    /**
     * Filled only by the asynchronous reply in setupSku, so it stays null until prices arrive;
     * until then getSkuDetail returns null and submitAction does nothing.
     */
    private List<SkuDetails> mSkuDetailsList;
    /**
     * Set by submitAnnuallyAction; after a successful server sync its currency code is reported
     * along with mRevenue.
     */
    private SkuDetails mChooseSku;
    /**
     * Holds the body of the most recent purchase so the retry button of the cloud failure dialog
     * can send it again.
     */
    private PlanPostBody mPostBody;
    /**
     * Stays 0 until the annual button sets it to 1; finish() reports an unconverted upsell only
     * while it is still 0, and every later report carries the value.
     */
    private int mBillingType = 0;
    /**
     * The display price string from resources that matches the chosen SKU, passed to the success
     * report.
     */
    private String mRevenue;
    private static final int FROM_NONE = -1;
    /**
     * Intent extra key for the entry point; mFromType falls back to FROM_NONE when the extra is
     * absent and is used only for reporting.
     */
    private static String FROM_TYPE = "from";
    private int mFromType = FROM_NONE;

    /**
     * Receives the outcome of launchBillingFlow. On OK it shows the loading dialog and, for each
     * purchase, acknowledges it, builds a PlanPostBody and posts it. Any other code, user cancel
     * included, opens the store failure dialog with the flag false, so its retry relaunches the
     * billing flow. The code is logged in both cases.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            int code = billingResult.getResponseCode();
            if (code == BillingClient.BillingResponseCode.OK) {
                mLoadingDialog.show();
                for (Purchase purchase : purchases) {
                    sendPurchasedInfoToGoogle(purchase);
                    LogUtil.i(TAG, "purchase.getOriginalJson(): " + purchase.getOriginalJson());
                    // Overwritten for each purchase, so a later retry resends only the last one;
                    // extractPlan returns null when the JSON cannot be parsed.
                    mPostBody = extractPlan(purchase.getOriginalJson());
                    sendPurchasedInfoToServer(mPostBody);
                }
            } else {
                showFailedStoreDialog(false);
            }
            checkBillingCode(code);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_plan_abtesting);

        mScrollView = findViewById(R.id.scroll_view);
        mTitle = findViewById(R.id.title);
        mNormalMonthlyPrice = findViewById(R.id.normal_monthly_price);
        mDescription = findViewById(R.id.description);
        mAlreadyPremium = findViewById(R.id.already_premium);
        mTermsAndPrivacy = findViewById(R.id.terms_and_privacy);

        mUserEntity = UserManager.getInstance().getUser();
        mLoadingDialog = new RPLoadingDialog(PricePlanABTestingActivity.this);
        mLoadingDialog.setMessage(getString(R.string.sync_data_to_server));

        // The billing library requires pending purchases to be enabled before build(); the
        // listener set here receives every purchase result for this client.
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

        // The default price is styled once here and is not redone when setupUI runs again after
        // login.
        setupDefaultPrice();
        setupUI();

        // init report data
        mFromType = getIntent().getIntExtra(FROM_TYPE, FROM_NONE);
    }

    /**
     * Also called from onActivityResult after a non-premium login, which reapplies the texts and
     * queries prices again. The loading dialog shown here is dismissed by the SKU reply or by a
     * later result dialog. The query is posted on a main-thread Handler 800 ms later.
     */
    private void setupUI() {
        setupTitle();
        setupPremium();
        setupDescription();
        setupTermsAndPrivacy();
        mLoadingDialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setupSku();
            }
        }, 800);
    }

    private void setupTitle() {
        mTitle.setText(Html.fromHtml(getString(R.string.plans_title_free_user_discount)));
    }

    /**
     * Formats the monthly price resource with the default currency symbol and the default price
     * string, then bolds and superscripts the symbol and bolds the price. getKeyWordIndex is used
     * as a start/end pair; any other result skips that styling. Both blocks style the same
     * SpannableString, so the second setText keeps the symbol spans. If neither keyword is found,
     * the view keeps its layout text.
     */
    private void setupDefaultPrice() {
        String fullText = getString(R.string.only_mo_price, CurrencyUtil.getDefaultSymbol(), getString(R.string.currency_399));
        SpannableString spannableString = new SpannableString(fullText);
        String currencySymbol = CurrencyUtil.getDefaultSymbol();
        int[] superIndex = StringUtil.getKeyWordIndex(currencySymbol, fullText);
        if (superIndex != null && superIndex.length == 2) {
            spannableString.setSpan(
                    new TextAppearanceSpan(this, R.style.currency_symbol_bold),
                    superIndex[0], superIndex[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The superscript covers the same range as the bold style. For example, a symbol found
            // at [0, 1] raises only the first character.
            spannableString.setSpan(new SuperscriptSpan(), superIndex[0], superIndex[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mNormalMonthlyPrice.setText(spannableString, TextView.BufferType.SPANNABLE);
        }
        String price = getString(R.string.currency_399);
        int[] priceIndex = StringUtil.getKeyWordIndex(price, fullText);
        if (priceIndex != null && priceIndex.length == 2) {
            spannableString.setSpan(
                    new TextAppearanceSpan(this, R.style.price_bold),
                    priceIndex[0], priceIndex[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mNormalMonthlyPrice.setText(spannableString, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * The prompt is hidden whenever a user object exists and shown otherwise. Its keyword becomes
     * a white, underlined link. Tapping it shows the premium dialog for a logged-in premium user,
     * a toast for a logged-in free user, or opens login for a result.
     */
    private void setupPremium() {
        if (mUserEntity != null) {
            mAlreadyPremium.setVisibility(View.GONE);
        } else {
            mAlreadyPremium.setVisibility(View.VISIBLE);
        }
        String fullText = getString(R.string.already_plus_or_premium);
        SpannableString spannableString = new SpannableString(fullText);
        String index = getString(R.string.index_click_here);
        int[] keyWordIndex = StringUtil.getKeyWordIndex(index, fullText);
        if (keyWordIndex != null && keyWordIndex.length == 2) {
            spannableString.setSpan(
                    new UnderlineSpan(),
                    keyWordIndex[0],
                    keyWordIndex[1],
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // This first setText shows only the underline; it is replaced at the end of the block
            // by the version that also holds the ClickableSpan.
            mAlreadyPremium.setText(spannableString, TextView.BufferType.SPANNABLE);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    // The login state is read at tap time, while mUserEntity is the value cached
                    // in onCreate or by a later refresh.
                    if (UserManager.getInstance(PricePlanABTestingActivity.this).isLogin()) {
                        if (mUserEntity.isPremium()) {
                            showAlreadyPremiumDialog(PricePlanABTestingActivity.this);
                        } else {
                            Toast.makeText(PricePlanABTestingActivity.this, R.string.choose_your_plan, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Intent intent = new Intent(PricePlanABTestingActivity.this, LoginActivity.class);
                        // login request code
                        startActivityForResult(intent, 50981);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // super applies the default link color and underline; the override then
                    // replaces the color with white.
                    super.updateDrawState(ds);
                    ds.setColor(getColor(R.color.white));
                }
            }, keyWordIndex[0], keyWordIndex[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
            mAlreadyPremium.setMovementMethod(LinkMovementMethod.getInstance());
            mAlreadyPremium.setText(spannableString);
        }
    }

    private void setupDescription() {
        mDescription.setText(Html.fromHtml(getString(R.string.plans_description_discount)));
    }

    /**
     * Adds two independent links, terms of use and privacy policy, to one SpannableString so that
     * both remain active. Each block runs only if its keyword is found, so a missing terms keyword
     * still leaves the privacy link working, because the second block sets the text itself.
     */
    private void setupTermsAndPrivacy() {
        String fullText = getString(R.string.plans_terms_and_privacy);
        SpannableString spannableString = new SpannableString(fullText);
        String index = getString(R.string.index_terms_of_use);
        int[] keyWordIndex = StringUtil.getKeyWordIndex(index, fullText);
        if (keyWordIndex != null && keyWordIndex.length == 2) {
            spannableString.setSpan(
                    new UnderlineSpan(),
                    keyWordIndex[0],
                    keyWordIndex[1],
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTermsAndPrivacy.setText(spannableString, TextView.BufferType.SPANNABLE);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    ActivityUtil.showTermsOfService(PricePlanABTestingActivity.this);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getColor(R.color.white));
                }
            }, keyWordIndex[0], keyWordIndex[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTermsAndPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
            mTermsAndPrivacy.setText(spannableString);
        }

        // Reuses index and keyWordIndex for the second keyword, on the same fullText and
        // spannable.
        index = getString(R.string.index_privacy_policy);
        keyWordIndex = StringUtil.getKeyWordIndex(index, fullText);
        if (keyWordIndex != null && keyWordIndex.length == 2) {
            spannableString.setSpan(
                    new UnderlineSpan(),
                    keyWordIndex[0],
                    keyWordIndex[1],
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTermsAndPrivacy.setText(spannableString, TextView.BufferType.SPANNABLE);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    ActivityUtil.showPrivacy(PricePlanABTestingActivity.this);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getColor(R.color.white));
                }
            }, keyWordIndex[0], keyWordIndex[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTermsAndPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
            mTermsAndPrivacy.setText(spannableString);
        }
    }

    /**
     * Queries all seven subscription ids as SUBS in one asynchronous call. The reply always
     * dismisses the loading dialog. It replaces mSkuDetailsList only when non-empty, so an empty
     * or null result keeps any earlier list and is only logged.
     */
    private void setupSku() {
        List<String> inAppSkuType;
        List<String> subsSkuType;
        inAppSkuType = new ArrayList<>();
        subsSkuType = new ArrayList<>();
        subsSkuType.add("rpm.prem.googleplay.monthly.1.99");
        subsSkuType.add("rpm.prem.googleplay.monthly.2.99");
        subsSkuType.add("rpm.prem.googleplay.monthly.3.99");
        subsSkuType.add("rpm.prem.googleplay.monthly.4.99");
        subsSkuType.add("rpm.prem.googleplay.annual.23.88");
        subsSkuType.add("rpm.prem.googleplay.annual.47.88");
        subsSkuType.add("rpm.prem.googleplay.trial.annual.47.88");
        for (String e : subsSkuType) {
            inAppSkuType.add(e);
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(inAppSkuType).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    mSkuDetailsList = skuDetailsList;
                } else {
                    // A null list is logged as size "0" along with the billing response code.
                    LogUtil.e(TAG, "Cannot get price: skuDetailsList size is " + (skuDetailsList == null ? "0" : skuDetailsList.size()) +" result is " + billingResult.getResponseCode());
                }
            }
        });
    }

    /**
     * Static and package-visible so any Activity can use it. The cancel button is hidden, and the
     * positive button dismisses the dialog and finishes the given activity.
     */
    static void showAlreadyPremiumDialog(Activity context) {
        final RPAlertImagetDialog alertDialog = new RPAlertImagetDialog(context);
        alertDialog.setTitle(context.getString(R.string.congratulations));
        alertDialog.setMessage(context.getString(R.string.plans_become_premium));
        alertDialog.setImageSource(R.drawable.ic_congrats);
        alertDialog.setCancelButtonVisible(false);
        alertDialog.setPositiveButton(context.getString(R.string.get_started), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                context.finish();
            }
        });
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // login request code and login success result code
        if (requestCode == 50981 && resultCode == 18644) {
            mUserEntity = UserManager.getInstance().getUser();
            if (mUserEntity.isPremium()) {
                showAlreadyPremiumDialog(this);
            } else {
                setupUI();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with startConnection in onResume, which runs again on every resume while this ends
        // the connection only once.
        billingClient.endConnection();
    }

    @Override
    public void finish() {
        super.finish();
        if (mBillingType == 0) {
            EventTracker.getInstance().reportUpsell(mFromType, mBillingType, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        billingClient.startConnection(this);
    }

    /**
     * Click handler for the cancel, back and annual buttons. The billing type is set before
     * submitting so every later report carries it, even if the submit returns early.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
            case R.id.back:
                finish();
                break;
            case R.id.annually_submit:
                mBillingType = 1;
                submitAnnuallyAction();
                break;
        }
    }

    /**
     * Returns early when checkUserStatus has already opened login or the premium dialog. Users for
     * whom hasPlusAndExpress is true get the 23.88 annual SKU; others get the trial annual SKU.
     * The revenue string is chosen to match. If prices have not loaded, mChooseSku becomes null
     * and submitAction silently does nothing.
     */
    private void submitAnnuallyAction() {
        if (checkUserStatus()) {
            return;
        }
        if (mUserEntity.hasPlusAndExpress()) {
            mChooseSku = getSkuDetail("rpm.prem.googleplay.annual.23.88");
            mRevenue = getString(R.string.currency_2388);
        } else {
            mChooseSku = getSkuDetail("rpm.prem.googleplay.trial.annual.47.88");
            LogUtil.i(TAG, "Enable 7 days free trial");
            mRevenue = getString(R.string.currency_4788);
        }
        submitAction();
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        checkBillingCode(billingResult.getResponseCode());
    }

    @Override
    public void onBillingServiceDisconnected() {

    }

    /**
     * Runs two requests in a chain. Any 2xx reply to the POST triggers a GET of the account. A 200
     * or 201 GET reply with a parsable body updates the stored user, shows the success dialog and
     * reports a purchase with mRevenue and the chosen SKU's currency. Other GET codes, such as
     * 204, or a null entity fall through to a plain failure report. A non-2xx POST or an error
     * callback from either request opens the cloud failure dialog.
     */
    private void sendPurchasedInfoToServer(PlanPostBody body) {
        UserAddPlanRequest addPlanRequest = new UserAddPlanRequest(body);
        addPlanRequest.fetchDataByPost(new RPCoreRequest.Executor() {
            @Override
            public void response(String data, int code) {
                if (code >= 200 && code < 300) {
                    new UserAccountInfoRequest().fetchDataByGet(new RPCoreRequest.Executor() {
                        @Override
                        public void response(String data, int code) {
                            if (code == 201 || code == 200) {
                                Gson gson = new Gson();
                                UserEntity userEntity = gson.fromJson(data, UserEntity.class);
                                if (userEntity != null) {
                                    UserManager.getInstance().updateToLatestUserInfo(userEntity);
                                    showSuccessDialog();
                                    // Relies on mChooseSku from submitAnnuallyAction, since the
                                    // currency comes from that SKU rather than from the purchase.
                                    String currency = mChooseSku.getPriceCurrencyCode();
                                    EventTracker.getInstance().reportUpsell(mFromType, mBillingType, true, mRevenue, currency);
                                    return;
                                }
                            }
                            EventTracker.getInstance().reportUpsell(mFromType, mBillingType, false);
                        }

                        @Override
                        public void error(String data, int code) {
                            showFailedCloudDialog();
                        }
                    });
                } else {
                    showFailedCloudDialog();
                }
            }

            @Override
            public void error(String data, int code) {
                showFailedCloudDialog();
            }
        });
    }

    /**
     * Also the retry target of the store failure dialog, so it checks the user again. It needs
     * mChooseSku from an earlier selection, and the outcome of the launch arrives in
     * purchasesUpdatedListener.
     */
    private void submitAction() {
        if (checkUserStatus()) {
            return;
        }
        if (mChooseSku == null) {
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(mChooseSku).build();
        billingClient.launchBillingFlow(this, params);
    }

    /**
     * Returns true when the caller must stop: login was opened for a result, or the user is
     * already premium and the dialog was shown. As a side effect it refreshes mUserEntity from
     * UserManager.
     */
    private boolean checkUserStatus() {
        if (!UserManager.getInstance(this).isLogin()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, 50981);
            return true;
        }
        mUserEntity = UserManager.getInstance().getUser();
        if (mUserEntity.isPremium()) {
            showAlreadyPremiumDialog(this);
            return true;
        }
        return false;
    }

    /**
     * Only logs a readable name for a billing response code and makes no decision from it. The
     * negative literals are the library's values for the codes named in their messages, and any
     * other code lands in the default branch.
     */
    private void checkBillingCode(int resultCode) {
        switch (resultCode) {
            case -3:
                LogUtil.i(TAG, "checkBillingCode: SERVICE_TIMEOUT " + resultCode);
                break;
            case -2:
                LogUtil.i(TAG, "checkBillingCode: FEATURE_NOT_SUPPORTED " + resultCode);
                break;
            case -1:
                LogUtil.i(TAG, "checkBillingCode: SERVICE_DISCONNECTED " + resultCode);
                break;
            case BillingClient.BillingResponseCode.OK:
                LogUtil.i(TAG, "checkBillingCode: OK " + resultCode);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                LogUtil.i(TAG, "checkBillingCode: USER_CANCELED " + resultCode);
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                LogUtil.i(TAG, "checkBillingCode: SERVICE_UNAVAILABLE " + resultCode);
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                LogUtil.i(TAG, "checkBillingCode: BILLING_UNAVAILABLE " + resultCode);
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                LogUtil.i(TAG, "checkBillingCode: ITEM_UNAVAILABLE " + resultCode);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                LogUtil.i(TAG, "checkBillingCode: DEVELOPER_ERROR " + resultCode);
                break;
            case BillingClient.BillingResponseCode.ERROR:
                LogUtil.i(TAG, "checkBillingCode: ERROR " + resultCode);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                LogUtil.i(TAG, "checkBillingCode: ITEM_ALREADY_OWNED " + resultCode);
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                LogUtil.i(TAG, "checkBillingCode: ITEM_NOT_OWNED " + resultCode);
                break;
            default:
                LogUtil.i(TAG, "checkBillingCode: Other Error " + resultCode);
                break;
        }
    }

    /**
     * Builds the server body from a purchase's JSON. productId, purchaseTime and purchaseToken are
     * required; any missing one throws, and the method logs it and returns null. Tax is fixed at 0
     * and currency at "usd". For example, the trial annual id gives "annually", "$47.88" and 47.88
     * for both the current and the recurring amount.
     */
    private PlanPostBody extractPlan(String json) {
        try {
            JSONObject jo = new JSONObject(json);

            String productId = jo.getString("productId");

            long purchaseTime = jo.getLong("purchaseTime");
            // Stays null when the key is absent; it is sent in the body and used by
            // makeDummyOrderId.
            String developerPayload = null;
            if (jo.has("developerPayload")) {
                developerPayload = jo.getString("developerPayload");
            }

            String purchaseToken = jo.getString("purchaseToken");
            // When the JSON has no orderId, an id is built from the payload or user id and the
            // purchase time.
            String orderId = jo.has("orderId") ? jo.getString("orderId") : makeDummyOrderId(developerPayload, purchaseTime);

            PlanPostBody body = new PlanPostBody();
            body.setPlanId(productId);
            body.setTransactionId(orderId);
            body.setTransactionReceipt(purchaseToken);
            body.setEffectiveDate(purchaseTime);
            body.setCreateDate(purchaseTime);
            body.setCurrentBillingTax(0.0);
            body.setBillingCurrency("usd");

            body.setTransactionType("googleplay");
            double dollars;
            switch (productId) {
                case "rpm.prem.googleplay.monthly.2.99":
                    body.setBillingFrequency("monthly");
                    body.setPaymentAmount("$2.99");
                    dollars = 2.99;
                    break;
                case "rpm.prem.googleplay.monthly.4.99":
                    body.setBillingFrequency("monthly");
                    body.setPaymentAmount("$4.99");
                    dollars = 4.99;
                    break;
                case "rpm.prem.googleplay.annual.47.88":
                case "rpm.prem.googleplay.trial.annual.47.88":
                    body.setBillingFrequency("annually");
                    body.setPaymentAmount("$47.88");
                    dollars = 47.88;
                    break;
                case "rpm.prem.googleplay.annual.23.88":
                    body.setBillingFrequency("annually");
                    body.setPaymentAmount("$23.88");
                    dollars = 23.88;
                    break;
                // Ids without a case, such as the 1.99 and 3.99 monthly ones queried in setupSku,
                // get 4.99 as both amounts and leave the frequency and payment amount unset.
                default:
                    dollars = 4.99;
                    break;
            }
            body.setCurrentBillingAmount(dollars);
            body.setRecurringBillingAmount(dollars);

            body.setDeveloperPayload(developerPayload);
            return body;
        } catch (Exception e) {
            LogUtil.e(TAG, "Unable to extract plan: " + e.getMessage());
        }
        return null;
    }

    /**
     * Joins the developer payload, or the current user's id when the payload is null, with the
     * purchase time. For example, a null payload, user id "u1" and time 1700 give "u1-1700".
     */
    private String makeDummyOrderId(String developerPayload, long purchaseTime) {
        return (developerPayload == null ? UserManager.getInstance().getUser().getId() : developerPayload) + "-" + purchaseTime;
    }

    /**
     * Posts to the main thread because it is called from a network callback. It skips everything
     * if the activity is finishing or destroyed, dismisses the loading dialog and shows a
     * check-mark dialog that cannot be closed by touching outside it. Both the close and OK
     * buttons set result code 1200 and finish.
     */
    private void showSuccessDialog() {
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }

                RPCheckMarkDialog dialog = new RPCheckMarkDialog(PricePlanABTestingActivity.this, 9);
                dialog.setTitle(getString(R.string.billing_purchase_success));
                dialog.setMessage("");
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCloseButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finishActivity(dialog);
                    }
                });
                dialog.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finishActivity(dialog);
                    }
                });
                // The finishing check is repeated just before show, after the dialog has been
                // built.
                if (!isFinishing() && !isDestroyed())
                    dialog.show();
            }

            void finishActivity(RPCheckMarkDialog dialog) {
                dialog.dismiss();
                setResult(1200);
                finish();
            }
        });
    }

    /**
     * Only purchases in the PURCHASED state that are not yet acknowledged are acknowledged;
     * pending or already acknowledged ones are skipped here, though the listener still posts them
     * to the server. Play Billing refunds purchases that stay unacknowledged.
     */
    private void sendPurchasedInfoToGoogle(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && (!purchase.isAcknowledged())) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        }
    }

    /**
     * Logs the acknowledgement result only; the server sync in the listener does not wait for it.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
            checkBillingCode(billingResult.getResponseCode());
            LogUtil.i(TAG, "acknowledgePurchaseResponseListener: " + billingResult.getResponseCode());
        }
    };

    /**
     * Posts the failure dialog to the main thread. Its retry shows the loading dialog and resends
     * mPostBody, and does nothing when that is null. The failure report is sent at once on the
     * calling thread, each time this runs, so every failed retry adds another report.
     */
    private void showFailedCloudDialog() {
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                RPCheckMarkDialog dialog = new RPCheckMarkDialog(PricePlanABTestingActivity.this, -1);
                dialog.setTitle(getString(R.string.billing_purchase_fail));
                dialog.setMessage(getString(R.string.billing_purchase_fail_cloud));
                dialog.setPositiveButton(getString(R.string.try_again), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mPostBody != null) {
                            mLoadingDialog.show();
                            sendPurchasedInfoToServer(mPostBody);
                        }
                    }
                });
                if (!isFinishing() && !isDestroyed())
                    dialog.show();
            }
        });
        EventTracker.getInstance().reportUpsell(mFromType, mBillingType, false);
    }

    /**
     * The flag selects what the retry does: true queries prices again, false relaunches the
     * billing flow for mChooseSku. The purchases listener passes false. A failure report is sent
     * immediately, as in the cloud version.
     */
    private void showFailedStoreDialog(boolean setupSkuFlag) {
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                RPCheckMarkDialog dialog = new RPCheckMarkDialog(PricePlanABTestingActivity.this, -1);
                dialog.setTitle(getString(R.string.billing_purchase_fail));
                dialog.setMessage(getString(R.string.billing_purchase_fail_store));
                dialog.setPositiveButton(getString(R.string.try_again), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (setupSkuFlag) {
                            setupSku();
                        } else {
                            submitAction();
                        }
                    }
                });
                if (!isFinishing() && !isDestroyed())
                    dialog.show();
            }
        });
        EventTracker.getInstance().reportUpsell(mFromType, mBillingType, false);
    }

    /**
     * Linear search by SKU id. It returns null when prices are not loaded yet or the id was not in
     * the query reply.
     */
    private SkuDetails getSkuDetail(String billingId) {
        for (int i = 0; mSkuDetailsList != null && i < mSkuDetailsList.size(); i++) {
            SkuDetails skuDetails = mSkuDetailsList.get(i);
            if (skuDetails != null && skuDetails.getSku().equals(billingId)) {
                return skuDetails;
            }
        }
        return null;
    }
}
