/*
 * Shows the subscription plans screen and runs the purchase through the billing client. It first
 * fills the price views from string resources, then queries subscription SKU details and swaps in
 * store prices. Whether the user has Plus/Express picks which SKUs are shown and bought. A plan
 * tap checks login and premium status, picks a SKU and launches the billing flow. The purchase
 * callback acknowledges each purchase, parses its JSON into a PlanPostBody, posts it to the
 * server, then refetches the account and shows a success dialog. Failures open retry dialogs, and
 * mChooseSku, mBillingType, mRevenue and mPostBody carry purchase state between these steps.
 */
package com.altarel.rpplayer.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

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
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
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
 * The activity is its own BillingClientStateListener, so onResume passes this to startConnection
 * and the setup callbacks land in onBillingSetupFinished and onBillingServiceDisconnected.
 */
public class PricePlanActivity extends RPCompatActivity implements BillingClientStateListener {
    private static final String TAG = PricePlanActivity.class.getSimpleName();
    /**
     * Entry-point codes: callers pass one through startActivity under the "from" extra, and it is
     * forwarded unchanged as the first argument of every EventTracker.reportUpsell call.
     */
    public static final int FROM_COMPUTER = 0;
    public static final int FROM_FIRSTRUN = 1;
    public static final int FROM_BANNER = 2;
    public static final int FROM_SETTING = 3;
    public static final int FROM_CLOUD = 4;
    public static final int FROM_CLOUD_UPLOAD = 5;
    public static final int FROM_PC_UPLOAD = 6;
    public static final int FROM_DOWNLOAD_PHONE = 7;
    /**
     * Used when the launching intent carries no "from" extra.
     */
    private static final int FROM_NONE = -1;
    /**
     * Intent extra key shared by both startActivity overloads and the read in onCreate.
     */
    private static String FROM_TYPE = "from";
    private ScrollView mScrollView;
    private ImageView mScrollViewTarget;
    private TextView mTitle;
    private TextView mPromoteMonthlyPrice;
    private TextView mPromoteAnnuallyPrice;
    private TextView mNormalMonthlyPrice;
    private TextView mDescription;
    private TextView mAlreadyPremium;
    private TextView mTermsAndPrivacy;
    private RPLoadingDialog mLoadingDialog;
    private TextView mPromoteDiscount;
    /**
     * Cached account, null when nobody is logged in. onCreate, checkUserStatus and
     * onActivityResult refresh it, and its hasPlusAndExpress result picks the SKU tier in the
     * price and submit methods.
     */
    private UserEntity mUserEntity;
    /**
     * Stays FROM_NONE until onCreate reads the intent extra, which is the last step of onCreate.
     */
    private int mFromType = FROM_NONE;
    /**
     * Holds the most recent parsed purchase so the failed-cloud dialog's retry can post the same
     * body again without the purchase object.
     */
    private PlanPostBody mPostBody;
    /**
     * 0 until a plan button is tapped, then 2 for monthly or 1 for annual. finish() reports a
     * non-conversion only while it is still 0, because after a tap the success and failure paths
     * do the reporting.
     */
    private int mBillingType = 0;
    /**
     * SKU picked by the last submit. It is null when the details list has not loaded or lacks that
     * id, and submitAction then returns without launching anything. Its currency code is read
     * again after the server confirms the purchase.
     */
    private SkuDetails mChooseSku;
    private BillingClient billingClient;
    /**
     * Set only by the setupSku callback when the store returns details; until then getSkuDetail
     * finds nothing.
     */
    private List<SkuDetails> mSkuDetailsList;
    /**
     * Price string from resources, not from the store, passed to EventTracker on a successful
     * purchase.
     */
    private String mRevenue;
    /**
     * Receives the outcome of every billing flow launched through billingClient, because it is the
     * listener given to the builder in onCreate.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
            int resultCode = billingResult.getResponseCode();
            if (resultCode == BillingClient.BillingResponseCode.OK) {
                // The loading dialog stays up until the success or failed-cloud dialog dismisses
                // it.
                mLoadingDialog.show();
                for (Purchase purchase : list) {
                    // Acknowledgement is sent before and independently of the server post, so a
                    // server failure does not hold it back.
                    sendPurchasedInfoToGoogle(purchase);

                    LogUtil.i(TAG, "purchase.getOrderId(): " + purchase.getOrderId());

                    // Each purchase overwrites mPostBody, so with several purchases in one
                    // callback the retry dialog reposts only the last one.
                    mPostBody = extractPlan(purchase.getOriginalJson());
                    sendPurchasedInfoToServer(mPostBody);
                }
            } else {
                // Any non-OK code, including a user cancel, opens the store failure dialog with
                // false, so its retry calls submitAction again for the same mChooseSku.
                showFailedStoreDialog(false);
            }
            // Logs the response code only; it never changes state.
            checkBillingCode(resultCode);
        }
    };

    /**
     * Completion callback for acknowledgePurchase; the result is logged and nothing else reacts to
     * it.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            int responseCode = billingResult.getResponseCode();
            checkBillingCode(responseCode);
            LogUtil.i(TAG, "acknowledgePurchaseResponseListener: " + billingResult.getResponseCode());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_plan);

        // Bind view
        mScrollView = findViewById(R.id.scroll_view);
        mScrollViewTarget = findViewById(R.id.scroll_view_target);
        mTitle = findViewById(R.id.title);
        mPromoteMonthlyPrice = findViewById(R.id.promote_monthly_price);
        mPromoteAnnuallyPrice = findViewById(R.id.promote_annual_price);
        mPromoteDiscount = findViewById(R.id.promote_discount);
        mNormalMonthlyPrice = findViewById(R.id.normal_monthly_price);
        mDescription = findViewById(R.id.description);
        mAlreadyPremium = findViewById(R.id.already_premium);
        mTermsAndPrivacy = findViewById(R.id.terms_and_privacy);

        // Init data
        mUserEntity = UserManager.getInstance().getUser();
        // One loading dialog is reused for both the initial SKU query and the server sync, so its
        // message reads as syncing in both cases.
        mLoadingDialog = new RPLoadingDialog(this);
        mLoadingDialog.setMessage(getString(R.string.sync_data_to_server));
        // The purchase listener is fixed here for the whole activity. enablePendingPurchases is
        // set before build, and the connection itself is not started until onResume.
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

        // Setup default price
        setupDefaultPrice();

        // Swaps the scroll button between up and down arrows. The tag is what scrollDownUp reads
        // later.
        if (mScrollView != null) {
            mScrollView.setOnScrollChangeListener((View.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                View view = mScrollView.getChildAt(0);
                // The view counts as at the bottom only when the content height equals scrollY
                // plus the viewport height. For example, content 2000 px, viewport 800 px and
                // scrollY 1200 gives "up"; any other position gives "down".
                if (view != null && view.getMeasuredHeight() == mScrollView.getScrollY() + mScrollView.getHeight()) {
                    mScrollViewTarget.setImageResource(R.drawable.ic_arrow_up_24_white);
                    mScrollViewTarget.setTag("up");
                } else {
                    mScrollViewTarget.setImageResource(R.drawable.ic_arrow_down_24);
                    mScrollViewTarget.setTag("down");
                }
            });
        }

        // Runs after setupDefaultPrice so the views already show fallback prices while the store
        // query is pending.
        setupUI();

        mFromType = getIntent().getIntExtra(FROM_TYPE, FROM_NONE);

    }

    /**
     * Setup UI
     */
    private void setupUI() {
        // Also rerun from onActivityResult after login, which redoes the title and links for the
        // new account and queries the SKUs again.
        setupTitle();
        setupPremium();
        setupDescription();
        setupTermsAndPrivacy();
        // Shown here and dismissed by the SKU callback or by showFailedStoreDialog.
        mLoadingDialog.show();
        // The SKU query runs 800 ms later on the main thread; by then onResume has already called
        // startConnection on billingClient.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setupSku();
            }
        }, 800);
    }

    /**
     * Setup title for Free or Plus/Express users
     */
    private void setupTitle() {
        // A null user counts as free and gets the free title; both strings are parsed with
        // Html.fromHtml so markup in the resource renders.
        if (mUserEntity != null && mUserEntity.hasPlusAndExpress()) {
            mTitle.setText(Html.fromHtml(getString(R.string.plans_title_plus_user)));
        } else {
            mTitle.setText(Html.fromHtml(getString(R.string.plans_title_free_user)));
        }
    }

    /**
     * Setup default price
     */
    private void setupDefaultPrice() {
        String mPromotedAnnual;
        String mPromotedMonth;
        String mNotPromotedMonth;
        // Tier picks the resource prices and the discount percentage shown: "40" for Plus/Express
        // users, "20" for everyone else. setupPrice repeats the same choice with store values.
        if (mUserEntity != null && mUserEntity.hasPlusAndExpress()) {
            mPromotedAnnual = getString(R.string.currency_2388);
            mPromotedMonth = getString(R.string.currency_199);
            mNotPromotedMonth = getString(R.string.currency_299);
            mPromoteDiscount.setText(getString(R.string.plans_discount, "40"));
        } else {
            mPromotedAnnual = getString(R.string.currency_4788);
            mPromotedMonth = getString(R.string.currency_399);
            mNotPromotedMonth = getString(R.string.currency_499);
            mPromoteDiscount.setText(getString(R.string.plans_discount, "20"));
        }
        // Both monthly lines use the same plans_monthly_price format with the default currency
        // symbol, so the symbol and amount can be found again inside the formatted text.
        String mPromotedMonthlyText = getString(R.string.plans_monthly_price, CurrencyUtil.getDefaultSymbol(), mPromotedMonth);
        String mNormalMonthlyText = getString(R.string.plans_monthly_price, CurrencyUtil.getDefaultSymbol(), mNotPromotedMonth);
        mPromoteAnnuallyPrice.setText(getString(R.string.plans_annually_price, CurrencyUtil.getDefaultSymbol(), mPromotedAnnual));

        SpannableString mPromotedMonthlyTextSS = new SpannableString(mPromotedMonthlyText);
        SpannableString mNormalMonthlyTextSS = new SpannableString(mNormalMonthlyText);

        // getKeyWordIndex returns a start/end pair or null; a span is only added when a
        // two-element pair comes back, otherwise that text stays unstyled.
        int[] mPromotSymbolIndex = StringUtil.getKeyWordIndex(CurrencyUtil.getDefaultSymbol(), mPromotedMonthlyText);
        int[] mNormalSymbolIndex = StringUtil.getKeyWordIndex(CurrencyUtil.getDefaultSymbol(), mNormalMonthlyText);

        if (mPromotSymbolIndex != null && mPromotSymbolIndex.length == 2) {
            // The currency symbol gets a bold appearance and is raised as a superscript over the
            // amount.
            mPromotedMonthlyTextSS.setSpan(new TextAppearanceSpan(this, R.style.currency_symbol_bold), mPromotSymbolIndex[0], mPromotSymbolIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mPromotedMonthlyTextSS.setSpan(new SuperscriptSpan(), mPromotSymbolIndex[0], mPromotSymbolIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // setText is repeated after each new span so the view shows the string with every span
            // added so far.
            mPromoteMonthlyPrice.setText(mPromotedMonthlyTextSS, TextView.BufferType.SPANNABLE);
        }
        if (mNormalSymbolIndex != null && mNormalSymbolIndex.length == 2) {
            mNormalMonthlyTextSS.setSpan(new TextAppearanceSpan(this, R.style.currency_symbol_bold), mNormalSymbolIndex[0], mNormalSymbolIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mNormalMonthlyTextSS.setSpan(new SuperscriptSpan(), mPromotSymbolIndex[0], mPromotSymbolIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mNormalMonthlyPrice.setText(mNormalMonthlyTextSS, TextView.BufferType.SPANNABLE);
        }

        // Locates the bare amount inside the formatted text so it can be bolded separately from
        // the symbol.
        int[] mPromotAmountIndex = StringUtil.getKeyWordIndex(mPromotedMonth, mPromotedMonthlyText);
        int[] mNormalAmountIndex = StringUtil.getKeyWordIndex(mNotPromotedMonth, mNormalMonthlyText);

        if (mPromotAmountIndex != null && mPromotAmountIndex.length == 2) {
            mPromotedMonthlyTextSS.setSpan(new TextAppearanceSpan(this, R.style.price_bold), mPromotAmountIndex[0], mPromotAmountIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Sets the text again so the amount span shows together with the symbol spans added
            // above.
            mPromoteMonthlyPrice.setText(mPromotedMonthlyTextSS, TextView.BufferType.SPANNABLE);
        }
        if (mNormalAmountIndex != null && mNormalAmountIndex.length == 2) {
            mNormalMonthlyTextSS.setSpan(new TextAppearanceSpan(this, R.style.price_bold), mNormalAmountIndex[0], mNormalAmountIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mNormalMonthlyPrice.setText(mNormalMonthlyTextSS, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     *  Setup price
     * 	rpm.prem.googleplay.monthly.1.99
     * 	rpm.prem.googleplay.monthly.2.99
     * 	rpm.prem.googleplay.monthly.3.99
     * 	rpm.prem.googleplay.monthly.4.99
     * 	rpm.prem.googleplay.annual.23.88
     * 	rpm.prem.googleplay.annual.47.88
     */
    private void setupPrice() {
        // Same layout as setupDefaultPrice, but with amounts and currency taken from the store
        // details. The promotional monthly SKU fills the promoted line, the annual SKU fills the
        // annual line, and the regular monthly SKU fills the struck comparison line.
        String mPromotionMonth;
        String mPromotedAnnual;
        String mPromotedMonth;
        SkuDetails mPromotionMonthDetail;
        SkuDetails mPromotedAnnualDetail;
        SkuDetails mPromotedMonthDetail;
        // Plus/Express users get the 1.99/23.88/2.99 ids; a free or null user gets
        // 3.99/47.88/4.99.
        if (mUserEntity != null && mUserEntity.hasPlusAndExpress()) {
            mPromotionMonth = "rpm.prem.googleplay.monthly.1.99";
            mPromotedAnnual = "rpm.prem.googleplay.annual.23.88";
            mPromotedMonth = "rpm.prem.googleplay.monthly.2.99";
            mPromotionMonthDetail = getSkuDetail(mPromotionMonth);
            mPromotedAnnualDetail = getSkuDetail(mPromotedAnnual);
            mPromotedMonthDetail = getSkuDetail(mPromotedMonth);
            mPromoteDiscount.setText(getString(R.string.plans_discount, "40"));
        } else {
            mPromotionMonth = "rpm.prem.googleplay.monthly.3.99";
            mPromotedAnnual = "rpm.prem.googleplay.annual.47.88";
            mPromotedMonth = "rpm.prem.googleplay.monthly.4.99";
            mPromotionMonthDetail = getSkuDetail(mPromotionMonth);
            mPromotedAnnualDetail = getSkuDetail(mPromotedAnnual);
            mPromotedMonthDetail = getSkuDetail(mPromotedMonth);
            mPromoteDiscount.setText(getString(R.string.plans_discount, "20"));
        }

        // Store prices are used only when both the annual and the regular monthly details were
        // found. Otherwise the store failure dialog offers a new SKU query and the fallback prices
        // are written back.
        if (mPromotedAnnualDetail != null && mPromotedMonthDetail != null) {
            // The annual SKU's currency code supplies the symbol and formatting for all three
            // prices.
            String currencyCode = mPromotedAnnualDetail.getPriceCurrencyCode();
            String currencySymbol = CurrencyUtil.getSymbol(currencyCode);
            // getPriceAmountMicros is in millionths of the currency unit, so 1.99 arrives as
            // 1990000 before StringUtil formats it for the currency.
            String mPromotionMonthPrice = StringUtil.getUpsellPrice(currencyCode, mPromotionMonthDetail.getPriceAmountMicros());
            String mPromotedAnnualPrice = StringUtil.getUpsellPrice(currencyCode, mPromotedAnnualDetail.getPriceAmountMicros());
            String mNormalMonthPrice = StringUtil.getUpsellPrice(currencyCode, mPromotedMonthDetail.getPriceAmountMicros());

            String mPromotedMonthlyText = getString(R.string.plans_monthly_price, currencySymbol, mPromotionMonthPrice);
            String mNormalMonthlyPriceText =  getString(R.string.plans_monthly_price, currencySymbol, mNormalMonthPrice);

            // Unlike the monthly lines, the annual price gets no spans.
            mPromoteAnnuallyPrice.setText(getString(R.string.plans_annually_price, currencySymbol, String.valueOf(mPromotedAnnualPrice)));

            SpannableString mPromotedMonthlyTextSS = new SpannableString(mPromotedMonthlyText);
            SpannableString mNormalMonthlyTextSS = new SpannableString(mNormalMonthlyPriceText);

            // The symbol is searched inside the formatted text; if the store symbol is not found
            // there, the monthly text is never set and the view keeps its fallback price.
            int[] mPromotSymbolIndex = StringUtil.getKeyWordIndex(currencySymbol, mPromotedMonthlyText);
            int[] mNormalSymbolIndex = StringUtil.getKeyWordIndex(currencySymbol, mNormalMonthlyPriceText);

            if (mPromotSymbolIndex != null && mPromotSymbolIndex.length == 2) {
                mPromotedMonthlyTextSS.setSpan(new TextAppearanceSpan(this, R.style.currency_symbol_bold), mPromotSymbolIndex[0], mPromotSymbolIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mPromotedMonthlyTextSS.setSpan(new SuperscriptSpan(), mPromotSymbolIndex[0], mPromotSymbolIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mPromoteMonthlyPrice.setText(mPromotedMonthlyTextSS, TextView.BufferType.SPANNABLE);
            }
            if (mNormalSymbolIndex != null && mNormalSymbolIndex.length == 2) {
                mNormalMonthlyTextSS.setSpan(new TextAppearanceSpan(this, R.style.currency_symbol_bold), mNormalSymbolIndex[0], mNormalSymbolIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mNormalMonthlyTextSS.setSpan(new SuperscriptSpan(), mPromotSymbolIndex[0], mPromotSymbolIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mNormalMonthlyPrice.setText(mNormalMonthlyTextSS, TextView.BufferType.SPANNABLE);
            }

            // As with the symbol, a missing amount match leaves that line without the bold amount
            // span.
            int[] mPromotAmountIndex = StringUtil.getKeyWordIndex(mPromotionMonthPrice, mPromotedMonthlyText);
            int[] mNormalAmountIndex = StringUtil.getKeyWordIndex(mNormalMonthPrice, mNormalMonthlyPriceText);

            if (mPromotAmountIndex != null && mPromotAmountIndex.length == 2) {
                mPromotedMonthlyTextSS.setSpan(new TextAppearanceSpan(this, R.style.price_bold), mPromotAmountIndex[0], mPromotAmountIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mPromoteMonthlyPrice.setText(mPromotedMonthlyTextSS, TextView.BufferType.SPANNABLE);
            }
            if (mNormalAmountIndex != null && mNormalAmountIndex.length == 2) {
                mNormalMonthlyTextSS.setSpan(new TextAppearanceSpan(this, R.style.price_bold), mNormalAmountIndex[0], mNormalAmountIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mNormalMonthlyPrice.setText(mNormalMonthlyTextSS, TextView.BufferType.SPANNABLE);
            }
        } else {
            // The failure dialog is posted to the main queue, so setupDefaultPrice below runs
            // first and the fallback prices are back before it appears.
            showFailedStoreDialog(true);
            setupDefaultPrice();
        }
    }

    /**
     * Setup the "already a member" link
     */
    private void setupPremium() {
        // The "already a member" link is visible only when no account is cached.
        if (mUserEntity != null) {
            mAlreadyPremium.setVisibility(View.GONE);
        } else {
            mAlreadyPremium.setVisibility(View.VISIBLE);
        }

        String text = getString(R.string.already_plus_or_premium);
        SpannableString ss = new SpannableString(text);
        // Only the part of the text matching index_click_here is underlined and made clickable; if
        // it is not found the view keeps its layout text and no click handling is set.
        int[] mMemberIndex = StringUtil.getKeyWordIndex(getString(R.string.index_click_here), text);
        if (mMemberIndex != null && mMemberIndex.length == 2) {
            ss.setSpan(new UnderlineSpan(), mMemberIndex[0], mMemberIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mAlreadyPremium.setText(ss, TextView.BufferType.SPANNABLE);

            // A logged-in premium user gets the congratulations dialog, and a logged-in
            // non-premium user gets a toast. Anyone else is sent to login with request code 50981,
            // whose result onActivityResult handles.
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    if (UserManager.getInstance(PricePlanActivity.this).isLogin()) {
                        if (mUserEntity.isPremium()) {
                            showAlreadyPremiumDialog(PricePlanActivity.this);
                        } else {
                            Toast.makeText(PricePlanActivity.this, R.string.choose_your_plan, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        startActivityForResult(new Intent(PricePlanActivity.this, LoginActivity.class), 50981);
                    }
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    // Forces white over the default link colour that ClickableSpan applies.
                    ds.setColor(getColor(R.color.white));
                }
            }, mMemberIndex[0], mMemberIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // A TextView delivers taps to a ClickableSpan only with LinkMovementMethod set.
            mAlreadyPremium.setMovementMethod(LinkMovementMethod.getInstance());
            mAlreadyPremium.setText(ss);
        }
    }

    /**
     * Setup description, bolding the mobile, PC and web video feature keywords
     */
    private void setupDescription() {
        String text = getString(R.string.plans_description);
        SpannableString ss = new SpannableString(text);

        // Each of the three keywords is looked up and bolded independently, so a keyword missing
        // from the translated text is skipped without affecting the others.
        int[] mMobileIndex = StringUtil.getKeyWordIndex(getString(R.string.index_premium_features_for_mobile), text);
        if (mMobileIndex != null && mMobileIndex.length == 2) {
            ss.setSpan(new TextAppearanceSpan(this, R.style.title_bold), mMobileIndex[0], mMobileIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mDescription.setText(ss, TextView.BufferType.SPANNABLE);
        }

        int[] mPcIndex = StringUtil.getKeyWordIndex(getString(R.string.index_premium_features_for_pc), text);
        if (mPcIndex != null && mPcIndex.length == 2) {
            ss.setSpan(new TextAppearanceSpan(this, R.style.title_bold), mPcIndex[0], mPcIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mDescription.setText(ss, TextView.BufferType.SPANNABLE);
        }

        int[] mWebVideoIndex = StringUtil.getKeyWordIndex(getString(R.string.index_premium_features_for_web_video), text);
        if (mWebVideoIndex != null && mWebVideoIndex.length == 2) {
            ss.setSpan(new TextAppearanceSpan(this, R.style.title_bold), mWebVideoIndex[0], mWebVideoIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mDescription.setText(ss, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Setup Terms of Use and Privacy Policy
     */
    private void setupTermsAndPrivacy() {
        // Both links are added to the same SpannableString, so the final setText carries both the
        // terms and the privacy spans.
        String text = getString(R.string.plans_terms_and_privacy);
        SpannableString ss = new SpannableString(text);

        // Terms of use is underlined and made clickable, opening through
        // ActivityUtil.showTermsOfService.
        int[] mTerms = StringUtil.getKeyWordIndex(getString(R.string.index_terms_of_use), text);
        if (mTerms != null && mTerms.length == 2) {
            ss.setSpan(new UnderlineSpan(), mTerms[0], mTerms[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTermsAndPrivacy.setText(ss, TextView.BufferType.SPANNABLE);

            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    ActivityUtil.showTermsOfService(PricePlanActivity.this);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getColor(R.color.white));
                }
            }, mTerms[0], mTerms[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mTermsAndPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
            mTermsAndPrivacy.setText(ss);
        }

        // Privacy policy gets the same treatment, opening through ActivityUtil.showPrivacy.
        int[] mPrivacy = StringUtil.getKeyWordIndex(getString(R.string.index_privacy_policy), text);
        if (mPrivacy != null && mPrivacy.length == 2) {
            ss.setSpan(new UnderlineSpan(), mPrivacy[0], mPrivacy[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTermsAndPrivacy.setText(ss, TextView.BufferType.SPANNABLE);

            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    ActivityUtil.showPrivacy(PricePlanActivity.this);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getColor(R.color.white));
                }
            }, mPrivacy[0], mPrivacy[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mTermsAndPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
            mTermsAndPrivacy.setText(ss);
        }
    }

    /**
     * Setup subscription
     */
    private void setupSku() {
        // Seven subscription ids are requested in one SUBS query. setupPrice uses six of them; the
        // trial annual id is only recognised again in extractPlan.
        List<String> skuList = new ArrayList<>();
        skuList.add("rpm.prem.googleplay.monthly.1.99");
        skuList.add("rpm.prem.googleplay.monthly.2.99");
        skuList.add("rpm.prem.googleplay.monthly.3.99");
        skuList.add("rpm.prem.googleplay.monthly.4.99");
        skuList.add("rpm.prem.googleplay.annual.23.88");
        skuList.add("rpm.prem.googleplay.annual.47.88");
        skuList.add("rpm.prem.googleplay.trial.annual.47.88");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        // The query goes through billingClient, so it depends on the connection begun in onResume.
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // The loading dialog is dismissed on every response, with or without details.
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                // Only a non-empty list replaces mSkuDetailsList. An empty or null result is
                // logged and leaves the fallback prices in place without a dialog.
                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    mSkuDetailsList = skuDetailsList;
                    for (int index = 0; index < skuDetailsList.size(); index++) {
                        SkuDetails details = skuDetailsList.get(index);

                        LogUtil.i(TAG, "details.getPrice(): " + details.getPrice());
                        LogUtil.i(TAG, "details.getOriginalPrice(): " + details.getOriginalPrice());
                        LogUtil.i(TAG, "details.getOriginalPriceAmountMicros(): " + details.getOriginalPriceAmountMicros());
                        LogUtil.i(TAG, "details.getIntroductoryPriceAmountMicros(): " + details.getIntroductoryPriceAmountMicros());
                        LogUtil.i(TAG, "details.getIntroductoryPrice(): " + details.getIntroductoryPrice());
                        LogUtil.i(TAG, "details.getPriceAmountMicros(): " + details.getPriceAmountMicros());
                        LogUtil.i(TAG, "details.getPriceCurrencyCode(): " + details.getPriceCurrencyCode());
                        LogUtil.i(TAG, "================================");
                    }
                    // setupPrice updates views, so it is posted to the main queue instead of
                    // running directly in the billing callback.
                    DispatchQueue.Main.async(new Runnable() {
                        @Override
                        public void run() {
                            setupPrice();
                        }
                    });
                } else {
                    // A null list is logged as size "0".
                    LogUtil.e(TAG, "Cannot get price: skuDetailsList size is " + (skuDetailsList == null ? "0" : skuDetailsList.size()) + " result is " + billingResult.getResponseCode());
                }
            }
        });
    }

    /**
     * Show already premium user dialog
     */
    static void showAlreadyPremiumDialog(Activity context) {
        // Static so another activity can reuse it; its single "get started" button dismisses the
        // dialog and finishes whichever activity was passed in.
        RPAlertImagetDialog dialog = new RPAlertImagetDialog(context);
        dialog.setTitle(context.getString(R.string.congratulations));
        dialog.setMessage(context.getString(R.string.plans_become_premium));
        dialog.setImageSource(R.drawable.ic_congrats);
        // Hides the cancel button, so the positive button is the way out of the dialog.
        dialog.setCancelButtonVisible(false);
        dialog.setPositiveButton(context.getString(R.string.get_started), view -> {
            dialog.dismiss();
            context.finish();
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both login launches use request code 50981, and only result code 18644 is acted on; any
        // other result leaves the screen as it was.
        if (requestCode == 50981 && resultCode == 18644) {
            mUserEntity = UserManager.getInstance().getUser();
            // A premium account gets the congratulations dialog; otherwise the whole UI, including
            // the SKU query, is rebuilt for the new account.
            if (mUserEntity.isPremium()) {
                showAlreadyPremiumDialog(PricePlanActivity.this);
            } else {
                setupUI();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the connection that onResume opened on billingClient.
        billingClient.endConnection();
    }

    @Override
    public void finish() {
        super.finish();
        // Counts as an abandoned upsell only if no plan button was tapped. finishActivity after a
        // successful purchase therefore does not report a second time.
        if (mBillingType == 0) {
            EventTracker.getInstance().reportUpsell(mFromType, mBillingType, false);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume with this activity as the state listener, so a dropped connection
        // is only restored when the activity is resumed again.
        billingClient.startConnection(this);
    }

    /**
     * Dispatches taps by view id. mBillingType is set before the submit call, so even if
     * checkUserStatus stops the purchase, finish no longer reports.
     */
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.monthly_submit:
                mBillingType = 2;
                submitMonthlyAction();
                break;
            case R.id.annually_submit:
                mBillingType = 1;
                submitAnnuallyAction();
                break;
            case R.id.scroll_view_target:
                scrollDownUp();
                break;
            case R.id.back:
            case R.id.cancel:
                finish();
                break;
        }
    }

    /**
     * Scroll to view
     */
    private void scrollDownUp() {
        // The tag is unset until the first scroll event; String.valueOf then yields "null", which
        // falls through to scrolling down.
        if (String.valueOf(mScrollViewTarget.getTag()).equals("up")) {
            mScrollView.fullScroll(ScrollView.FOCUS_UP);
        } else {
            mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
        }
    }

    /**
     * Submit Annually
     * Free: $47.88
     * Plus/Express: $23.88
     */
    private void submitAnnuallyAction() {
        // checkUserStatus handles login and premium users and refreshes mUserEntity before the
        // tier check below.
        if (checkUserStatus()) {
            return;
        }
        if (mUserEntity.hasPlusAndExpress()) {
            mChooseSku = getSkuDetail("rpm.prem.googleplay.annual.23.88");
            // mRevenue comes from resources, so the reported revenue follows the resource string
            // rather than the store price.
            mRevenue = getString(R.string.currency_2388);
        } else {
            LogUtil.i(TAG, "Annual price 47.88");
            mChooseSku = getSkuDetail("rpm.prem.googleplay.annual.47.88");
            mRevenue = getString(R.string.currency_4788);
        }
        // submitAction checks the user status again before launching the flow.
        submitAction();
    }

    /**
     * Linear search by SKU id. It returns null when the list is not loaded yet or the id is
     * absent; the loop condition rechecks the list for null on every pass.
     */
    private SkuDetails getSkuDetail(String sku) {
        for (int i = 0; mSkuDetailsList != null && i < mSkuDetailsList.size(); i++) {
            SkuDetails skuDetails = mSkuDetailsList.get(i);
            if (skuDetails != null && skuDetails.getSku().equals(sku)) {
                return skuDetails;
            }
        }
        return null;
    }

    /**
     * Submit Monthly
     * Free: $4.99
     * Plus/Express: $2.99
     */
    private void submitMonthlyAction() {
        // Same flow as the annual submit: status check, tier-based SKU and revenue, then
        // submitAction.
        if (checkUserStatus()) {
            return;
        }
        if (mUserEntity.hasPlusAndExpress()) {
            mChooseSku = getSkuDetail("rpm.prem.googleplay.monthly.2.99");
            mRevenue = getString(R.string.currency_299);
        } else {
            mChooseSku = getSkuDetail("rpm.prem.googleplay.monthly.4.99");
            mRevenue = getString(R.string.currency_499);
        }
        submitAction();
    }

    /**
     * Disconnects are ignored here; the next onResume calls startConnection again.
     */
    @Override
    public void onBillingServiceDisconnected() {

    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Setup results are only logged; SKU queries and purchases do not wait on this callback.
        checkBillingCode(billingResult.getResponseCode());
    }

    /**
     * Send purchased info to server
     */
    private void sendPurchasedInfoToServer(PlanPostBody body) {
        // Two requests in sequence: POST the plan, and only on a 2xx response GET the account so
        // the local user reflects the new plan.
        new UserAddPlanRequest(body).fetchDataByPost(new RPCoreRequest.Executor() {
            @Override
            public void response(String response, int statusCode) {
                if (statusCode >= 200 && statusCode < 300) {
                    // After posting to the server, refresh the local user info
                    new UserAccountInfoRequest().fetchDataByGet(new RPCoreRequest.Executor() {
                        @Override
                        public void response(String res, int calledStatusCode) {
                            // Success needs a 200 or 201 response and a non-null Gson result. The
                            // local user is then updated, the success dialog shown, and the sale
                            // reported with mRevenue and the chosen SKU's currency.
                            if (calledStatusCode == 201 || calledStatusCode == 200) {
                                UserEntity userEntity = new Gson().fromJson(res, UserEntity.class);
                                if (userEntity != null) {
                                    UserManager.getInstance().updateToLatestUserInfo(userEntity);
                                    showSuccessDialog();

                                    String currencyType = mChooseSku.getPriceCurrencyCode();

                                    EventTracker.getInstance().reportUpsell(mFromType, mBillingType, true, mRevenue, currencyType);
                                    return;
                                }
                            }
                            // Any other account response is reported as a non-conversion without a
                            // dialog.
                            EventTracker.getInstance().reportUpsell(mFromType, mBillingType, false);
                        }

                        @Override
                        public void error(String response, int statusCode) {
                            // Errors on either request, or a non-2xx POST, open the cloud failure
                            // dialog, whose retry posts mPostBody again.
                            showFailedCloudDialog();
                        }
                    });
                } else {
                    showFailedCloudDialog();
                }
            }

            @Override
            public void error(String message, int errorCode) {
                showFailedCloudDialog();
            }
        });
    }

    /**
     * Submit action
     * rpm.prem.googleplay.monthly.2.99 for Plus/Express users
     * rpm.prem.googleplay.monthly.4.99 for Free users
     * rpm.prem.googleplay.annual.23.88 for Plus/Express users
     * rpm.prem.googleplay.annual.47.88 for Free users
     */
    private void submitAction() {
        // Also reached from the store failure dialog's retry, so the status is checked on every
        // launch, not just on button taps.
        if (checkUserStatus()) {
            return;
        }
        // No SKU means the details list is missing or lacks the id; the method then does nothing
        // visible.
        if (mChooseSku == null) {
            return;
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(mChooseSku).build();
        // The outcome arrives asynchronously in purchasesUpdatedListener.
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * check user status before purchase, if not logged in then start login, if is premium, show premium dialog
     *
     * @return true if the purchase flow should stop
     */
    private boolean checkUserStatus() {
        // Returns true to stop the purchase. A logged-out user is sent to login with request code
        // 50981, the same code the member link uses, so onActivityResult handles both.
        if (!(UserManager.getInstance(this).isLogin())) {
            startActivityForResult(new Intent(PricePlanActivity.this, LoginActivity.class), 50981);
            return true;
        } else {
            // Refreshes mUserEntity from UserManager before checking premium, so later tier checks
            // use the current account.
            mUserEntity = UserManager.getInstance().getUser();
            if (mUserEntity.isPremium()) {
                showAlreadyPremiumDialog(PricePlanActivity.this);
                return true;
            }
        }
        return false;
    }

    /**
     * Logs the library's response code under its name and never changes state. Codes outside the
     * listed constants are logged by number.
     */
    private void checkBillingCode(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                LogUtil.i(TAG, "checkBillingCode: OK " + BillingClient.BillingResponseCode.OK);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                LogUtil.i(TAG, "checkBillingCode: USER_CANCELED " + BillingClient.BillingResponseCode.USER_CANCELED);
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                LogUtil.i(TAG, "checkBillingCode: SERVICE_UNAVAILABLE " + BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                LogUtil.i(TAG, "checkBillingCode: BILLING_UNAVAILABLE " + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                LogUtil.i(TAG, "checkBillingCode: ITEM_UNAVAILABLE " + BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                LogUtil.i(TAG, "checkBillingCode: DEVELOPER_ERROR " + BillingClient.BillingResponseCode.DEVELOPER_ERROR);
                break;
            case BillingClient.BillingResponseCode.ERROR:
                LogUtil.i(TAG, "checkBillingCode: ERROR " + BillingClient.BillingResponseCode.ERROR);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                LogUtil.i(TAG, "checkBillingCode: ITEM_ALREADY_OWNED " + BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                LogUtil.i(TAG, "checkBillingCode: ITEM_NOT_OWNED " + BillingClient.BillingResponseCode.ITEM_NOT_OWNED);
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                LogUtil.i(TAG, "checkBillingCode: SERVICE_DISCONNECTED " + BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                LogUtil.i(TAG, "checkBillingCode: SERVICE_TIMEOUT " + BillingClient.BillingResponseCode.SERVICE_TIMEOUT);
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                LogUtil.i(TAG, "checkBillingCode: FEATURE_NOT_SUPPORTED " + BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED);
                break;
            default:
                LogUtil.i(TAG, "checkBillingCode: Other Error " + responseCode);
                break;

        }
    }


    /**
     * Extract plan fields into PlanPostBody
     *
     * @param originalJson Cached original json obtained from Google
     * @return Plan info to be stored in server DB
     */
    private PlanPostBody extractPlan(String originalJson) {
        // Builds the server body from the purchase's original JSON. productId, purchaseTime and
        // purchaseToken are required, so a missing one throws and the method returns null;
        // developerPayload and orderId are optional.
        PlanPostBody plan;
        String planId;
        String transactionId;
        String transactionReceipt;
        String developerPayload;
        long effectiveDate;
        long createDate;

        try {
            JSONObject purchaseJsonObj = new JSONObject(originalJson);

            planId = purchaseJsonObj.getString("productId");
            effectiveDate = purchaseJsonObj.getLong("purchaseTime");

            if (purchaseJsonObj.has("developerPayload")) {
                developerPayload = purchaseJsonObj.getString("developerPayload");
            } else {
                developerPayload = null;
            }

            transactionReceipt = purchaseJsonObj.getString("purchaseToken");

            if (purchaseJsonObj.has("orderId")) {
                transactionId = purchaseJsonObj.getString("orderId");
            } else {
                // Without an orderId a substitute id is built from the payload or user id plus the
                // purchase time.
                transactionId = makeDummyOrderId(developerPayload, effectiveDate);
            }

            // The creation date is the purchase time, the same value as the effective date.
            createDate = effectiveDate;

            plan = new PlanPostBody();
            plan.setPlanId(planId);
            plan.setTransactionId(transactionId);
            plan.setTransactionReceipt(transactionReceipt);
            plan.setEffectiveDate(effectiveDate);
            plan.setCreateDate(createDate);
            // Tax 0, currency "usd" and type "googleplay" are fixed values, whatever currency the
            // store actually charged.
            plan.setCurrentBillingTax(0);
            plan.setBillingCurrency("usd");
            plan.setTransactionType("googleplay");

            // Unknown plans keep this amount without frequency or payment amount
            double billingAmount = 4.99;
            switch (planId) {
                case "rpm.prem.googleplay.monthly.2.99":
                    plan.setBillingFrequency("monthly");
                    plan.setPaymentAmount("$2.99");
                    billingAmount = 2.99;
                    break;
                case "rpm.prem.googleplay.monthly.4.99":
                    plan.setBillingFrequency("monthly");
                    plan.setPaymentAmount("$4.99");
                    billingAmount = 4.99;
                    break;
                case "rpm.prem.googleplay.annual.23.88":
                    plan.setBillingFrequency("annually");
                    plan.setPaymentAmount("$23.88");
                    billingAmount = 23.88;
                    break;
                case "rpm.prem.googleplay.annual.47.88":
                // The trial annual id maps to the same 47.88 annual plan.
                case "rpm.prem.googleplay.trial.annual.47.88":
                    plan.setBillingFrequency("annually");
                    plan.setPaymentAmount("$47.88");
                    billingAmount = 47.88;
                    break;
            }

            // The same amount is used for both the current and the recurring billing amount.
            plan.setCurrentBillingAmount(billingAmount);
            plan.setRecurringBillingAmount(billingAmount);
            plan.setDeveloperPayload(developerPayload);
        } catch (Exception e) {
            // Any parse failure, including null JSON, is logged and yields a null plan.
            LogUtil.e(TAG, "Unable to extract plan: " + e.getMessage());
            plan = null;
        }

        return plan;
    }

    /**
     * @param developerPayload Developer payload
     * @param effectiveDate    Effective date (number of millisecond)
     * @return Dummy order id
     */
    private String makeDummyOrderId(String developerPayload, long effectiveDate) {
        // A null payload falls back to the logged-in user's id; either way "-" and the purchase
        // time are appended, so payload "p" with time 1234 gives "p-1234".
        String orderId;

        if (developerPayload == null) {
            // Fall back to the current user's id
            orderId = UserManager.getInstance().getUser().getId();
        } else {
            orderId = developerPayload;
        }

        orderId += "-" + effectiveDate;

        return orderId;
    }

    /**
     * @param source Source Fragment
     */
    public static void startActivity(Fragment source, int fromType) {
        // The Remote Config flag picks the A/B test activity or this one; getBoolean gives false
        // for an unset key, so this activity is the default. Both receive the from-type extra and
        // request code 0.
        Intent intent;
        if (FirebaseRemoteConfig.getInstance().getBoolean("android_free_trial_enabled")) {
            intent = new Intent(source.getContext(), PricePlanABTestingActivity.class);
        } else {
            intent = new Intent(source.getContext(), PricePlanActivity.class);
        }
        intent.putExtra(FROM_TYPE, fromType);
        // Launched through the fragment so its result goes back to that fragment.
        source.startActivityForResult(intent, 0);
    }

    /**
     * @param source Source Activity
     */
    public static void startActivity(Activity source, int fromType) {
        Intent intent;
        // Same choice as the fragment overload, with the result going to the calling activity.
        if (FirebaseRemoteConfig.getInstance().getBoolean("android_free_trial_enabled")) {
            intent = new Intent(source, PricePlanABTestingActivity.class);
        } else {
            intent = new Intent(source, PricePlanActivity.class);
        }

        intent.putExtra(FROM_TYPE, fromType);
        source.startActivityForResult(intent, 0);
    }

    private void showSuccessDialog() {
        // Posted to the main queue so the dialog is built there, whatever thread the response
        // callback runs on.
        DispatchQueue.Main.async(() -> {
            // Do nothing if activity is finishing or has been destroyed.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            RPCheckMarkDialog dialog = new RPCheckMarkDialog(PricePlanActivity.this, 9);
            dialog.setTitle(getString(R.string.billing_purchase_success));
            dialog.setMessage("");
            dialog.setCanceledOnTouchOutside(false);
            // The close button and OK both go through finishActivity, so both set result 1200 and
            // finish.
            dialog.setOnCloseButtonListener(view -> {
                finishActivity(dialog);
            });
            dialog.setPositiveButton(getString(R.string.ok), view -> {
                finishActivity(dialog);
            });
            // Checked again just before show, in case the activity began finishing while the
            // dialog was being built.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            dialog.show();
        });
    }

    /**
     * Finish current activity
     *
     * @param dialog RPCheckMarkDialog
     */
    void finishActivity(RPCheckMarkDialog dialog) {
        dialog.dismiss();
        // The caller receives result code 1200, and finish skips its abandon report because
        // mBillingType is already non-zero.
        setResult(1200);
        finish();
    }

    /**
     * Acknowledge the purchase with Google Play
     */
    private void sendPurchasedInfoToGoogle(Purchase purchase) {

        // Only purchases in the PURCHASED state that are not yet acknowledged are acknowledged;
        // pending ones are left alone here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // The call is asynchronous and its result is only logged by
                // acknowledgePurchaseResponseListener.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
    }

    /**
     * Show failed cloud dialog
     */
    private void showFailedCloudDialog() {
        // Posted to the main queue; the loading dialog is cleared first so the two dialogs do not
        // stack.
        DispatchQueue.Main.async(() -> {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            RPCheckMarkDialog dialog = new RPCheckMarkDialog(this, -1);
            dialog.setTitle(getString(R.string.billing_purchase_fail));
            dialog.setMessage(getString(R.string.billing_purchase_fail_cloud));
            // Retry shows the loading dialog and reposts mPostBody; with no parsed body the button
            // does nothing.
            dialog.setPositiveButton(getString(R.string.try_again), view -> {
                if (mPostBody != null) {
                    mLoadingDialog.show();
                    sendPurchasedInfoToServer(mPostBody);
                }
            });
            // The dialog is shown only while the activity is alive.
            if (!isFinishing() && !isDestroyed()) {
                dialog.show();
            }
        });
        // Reported immediately, outside the posted block, so every failure, including one from a
        // retry, reports a non-conversion.
        EventTracker.getInstance().reportUpsell(mFromType, mBillingType, false);
    }

    /**
     * Show failed store dialog
     */
    private void showFailedStoreDialog(boolean isSetupSku) {
        // isSetupSku is true when called from setupPrice, so retry queries the SKUs again. It is
        // false when called from the purchase listener, so retry launches the billing flow again.
        DispatchQueue.Main.async(() -> {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            RPCheckMarkDialog dialog = new RPCheckMarkDialog(PricePlanActivity.this, -1);
            dialog.setTitle(getString(R.string.billing_purchase_fail));
            dialog.setMessage(getString(R.string.billing_purchase_fail_store));
            dialog.setPositiveButton(getString(R.string.try_again), view -> {
                dialog.dismiss();
                if (isSetupSku) {
                    setupSku();
                } else {
                    submitAction();
                }
            });
            if (!isFinishing() && !isDestroyed()) {
                dialog.show();
            }
        });
        // As with the cloud dialog, each store failure reports a non-conversion when it happens,
        // not when the dialog is shown.
        EventTracker.getInstance().reportUpsell(mFromType, mBillingType, false);
    }
}
