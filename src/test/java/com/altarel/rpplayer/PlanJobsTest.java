/*
 * Robolectric tests that drive the price-plan screens through the app's own activities and check
 * prices, sign-in hand-offs, purchase refusal and analytics. Before each test the harness services
 * are started and any signed-in user is logged out of the UserManager singleton. Each test then
 * creates a fresh account through newAccount, which is not yet signed in, and reaches a plan
 * screen either through skipFirstRunSignIn or by launching it with a "from" extra. Sign-in results
 * are handed back by hand with receiveResult, and AppHarness.run or waitFor lets queued work and
 * network replies finish before each assertion.
 */
package com.altarel.rpplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.http.action.UserAccountInfoRequest;
import com.altarel.rpplayer.http.action.cloud.SignUpRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.ui.activity.LoginActivity;
import com.altarel.rpplayer.ui.activity.MainActivity;
import com.altarel.rpplayer.ui.activity.PricePlanABTestingActivity;
import com.altarel.rpplayer.ui.activity.PricePlanActivity;
import com.altarel.rpplayer.ui.activity.WebBrowserActivity;
import com.altarel.rpplayer.util.CloudUtil;
import com.google.gson.Gson;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlanJobsTest {
    /**
     * Shared by newAccount and signIn, so every account a test creates can sign in with the same
     * password.
     */
    private static final String PASSWORD = "secret77";

    @Before
    public void signedOut() throws Exception {
        AppHarness.tolerateAppsFlyerWorkers();
        AppHarness.startStandIns();
        // Logout runs only when someone is signed in, so a test that starts with nobody signed in
        // skips it.
        if (UserManager.getInstance().isLogin()) {
            UserManager.getInstance().logout();
        }
    }

    /** First run from the main screen: skip sign-in → plan screen; no store here, so default prices; buying asks to sign in; a free user buys nothing. */
    @Test
    public void firstRunSkipOpensPlanScreenAndNothingIsBought() throws Exception {
        // The account exists in the cloud, but the app stays signed out, so the first plan screen
        // is reached as a free, signed-out user.
        String email = newAccount("free");
        Activity plan = skipFirstRunSignIn();
        assertEquals(PricePlanActivity.class, plan.getClass());
        // The skip path marks its launch with "from" = 1; the -1 default makes a missing extra
        // fail instead of matching by accident.
        assertEquals(1, plan.getIntent().getIntExtra("from", -1));
        // Prices are read only after any loading dialog has closed; the null case covers a run
        // where no dialog was shown at all.
        assertTrue(AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 5000));
        assertEquals("$3.99/month", text(plan, R.id.promote_monthly_price));
        assertEquals("$47.88/year", text(plan, R.id.promote_annual_price));

        plan.findViewById(R.id.monthly_submit).performClick();
        // getNextStartedActivity consumes the intent, so a later null check only sees activities
        // started after this one.
        Intent loginIntent = shadowOf(plan).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        LoginActivity login = (LoginActivity) AppHarness.launch(loginIntent);
        signIn(login, email);
        assertTrue(AppHarness.waitFor(login::isFinishing, 10000));
        // Robolectric does not route the login screen's result back to the plan screen, so it is
        // delivered by hand with the login screen's result code and no data.
        shadowOf(plan).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
        AppHarness.run(1500);

        // Signed in but without a plan, both buy buttons must start nothing and keep the screen
        // open. That is checked by the null next activity and by isFinishing.
        plan.findViewById(R.id.monthly_submit).performClick();
        plan.findViewById(R.id.annually_submit).performClick();
        AppHarness.run(500);
        assertNull(shadowOf(plan).getNextStartedActivity());
        assertFalse(plan.isFinishing());
        assertFalse(UserManager.getInstance().getUser().isPremium());

        // Index 0 is the first link in reading order, which is the terms page.
        clickLink(plan, R.id.terms_and_privacy, 0);
        Intent page = shadowOf(plan).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://" + CloudUtil.REALNETWORKS_HOST + "/terms/", page.getDataString());
    }

    /**
     * The A/B screen: the app sets no Remote Config defaults and never fetches, so android_free_trial_enabled is
     * false and the static helper never picks it; started here as the helper would build its intent.
     * A signed-out user who has a plan signs in first and gets the "already premium" dialog, which ends the screen.
     */
    @Test
    public void abScreenSendsAPlanOwnerToSignInThenShowsAlreadyPremium() throws Exception {
        String email = newAccount("owner");
        AppHarness.cloud.grantPlan(email);
        // The intent is built as the static helper would build it, with "from" = 3, because the
        // helper never chooses this screen itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PricePlanABTestingActivity.class).putExtra("from", 3);
        Activity plan = AppHarness.launch(intent);
        // The screen shows a dialog at start, and prices are read only once it is no longer
        // showing.
        assertTrue(AppHarness.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
        assertEquals("Only $3.99/mo", text(plan, R.id.normal_monthly_price));

        // Index 1 is the second link in reading order, the privacy page.
        clickLink(plan, R.id.terms_and_privacy, 1);
        Intent page = shadowOf(plan).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://" + CloudUtil.REALNETWORKS_HOST + "/privacy-policy/", page.getDataString());

        plan.findViewById(R.id.annually_submit).performClick();
        Intent loginIntent = shadowOf(plan).getNextStartedActivity();
        LoginActivity login = (LoginActivity) AppHarness.launch(loginIntent);
        signIn(login, email);
        // The account already owns a plan, so after sign-in the login screen itself shows
        // "Congratulations!". Its positive button closes the login screen.
        assertTrue(AppHarness.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && "Congratulations!".equals(dialogTitle(ShadowDialog.getLatestDialog())), 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive).performClick();
        assertTrue(login.isFinishing());
        // After the result is handed back, the plan screen shows its own "Congratulations!"
        // dialog; its positive button ends the plan screen.
        shadowOf(plan).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
        AppHarness.run(300);
        Dialog premium = ShadowDialog.getLatestDialog();
        assertTrue(premium.isShowing());
        assertEquals("Congratulations!", dialogTitle(premium));
        premium.findViewById(R.id.dialog_btn_positive).performClick();
        assertTrue(plan.isFinishing());
    }

    /**
     * The purchase check: even if the store reported a paid plan (the broadcast Play sends after a purchase, which no
     * store here sends by itself), the cloud refuses the report, the app says so and the user stays unpaid.
     */
    @Test
    public void aPurchaseTheCloudRefusesLeavesTheUserUnpaid() throws Exception {
        String email = newAccount("buyer");
        // Signs in straight from LoginActivity, so the plan screen opens for a user who is already
        // signed in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, email);
        assertTrue(AppHarness.waitFor(login::isFinishing, 10000));
        Activity plan = AppHarness.launch(new Intent(login, PricePlanActivity.class).putExtra("from", 3));
        AppHarness.run(1000);

        // purchaseTime is the current clock, and packageName is the app's own, so the report
        // differs from a live one only in its order, token and signature.
        String purchase = "{\"orderId\":\"GPA.0001\",\"packageName\":\"" + plan.getPackageName() + "\","
                + "\"productId\":\"rpm.prem.googleplay.monthly.4.99\",\"purchaseTime\":" + System.currentTimeMillis() + ","
                + "\"purchaseState\":0,\"purchaseToken\":\"token-1\",\"acknowledged\":false}";
        // RESPONSE_CODE 0 together with one purchase entry and one signature makes the broadcast
        // read as a successful purchase.
        Intent paid = new Intent("com.android.vending.billing.PURCHASES_UPDATED").putExtra("RESPONSE_CODE", 0)
                .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of(purchase)))
                .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(List.of("signature")));
        RuntimeEnvironment.getApplication().sendBroadcast(paid);
        assertTrue(AppHarness.waitFor(() -> "Purchase failed".equals(dialogTitle(ShadowDialog.getLatestDialog()))
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals("We couldn't register your purchase",
                ((TextView) failed.findViewById(R.id.dialog_message)).getText().toString());
        // Dismissing the first failure dialog is followed by a second "Purchase failed" dialog.
        // The identity check against the first one is what tells the two apart.
        failed.findViewById(R.id.dialog_btn_positive).performClick();
        assertTrue(AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != failed
                && "Purchase failed".equals(dialogTitle(ShadowDialog.getLatestDialog())), 10000));

        assertFalse(UserManager.getInstance().getUser().isPremium());
        // A one-element array lets the anonymous callback hand its reply back to the test thread,
        // and waitFor polls it until it is set.
        String[] me = new String[1];
        new UserAccountInfoRequest().fetchDataByGet(new RPCoreRequest.Executor() {
            @Override
            public void response(String response, int code) {
                // Replies are stored as "code body", for example "200 {…}". With a three-digit
                // code, substring(4) removes "200 " and leaves the JSON body.
                me[0] = code + " " + response;
            }

            @Override
            public void error(String msg, int code) {
                me[0] = code + " " + msg;
            }
        });
        assertTrue(AppHarness.waitFor(() -> me[0] != null, 10000));
        // Passing the stored reply as the assertion message shows the server's answer when the
        // check fails.
        assertTrue(me[0], me[0].startsWith("200 "));
        // Both the local user and a fresh account fetch from the server must agree that the
        // refused purchase gave no plan.
        assertFalse(me[0], new Gson().fromJson(me[0].substring(4), UserEntity.class).isPremium());
    }

    /** Analytics: leaving the plan screen without choosing reports an unbought upsell, which reaches Mixpanel. */
    @Test
    public void leavingThePlanScreenReportsTheUpsellToMixpanel() {
        // Mixpanel logging is turned on so that its queued events appear in ShadowLog under the
        // "MixpanelAPI.Messages" tag.
        MixpanelAPI.getInstance(RuntimeEnvironment.getApplication(), "YOUR_MIXPANEL_TOKEN").setEnableLogging(true);
        Activity plan = skipFirstRunSignIn();
        plan.findViewById(R.id.back).performClick();
        assertTrue(plan.isFinishing());
        // Matches JSON fragments of the logged event, because Mixpanel sends it later and the
        // exact text around these keys is not fixed.
        assertTrue(AppHarness.waitFor(() -> ShadowLog.getLogsForTag("MixpanelAPI.Messages").stream()
                .anyMatch(log -> log.msg.contains("\"event\":\"Upsell\"") && log.msg.contains("\"Trigger\":\"FirstRun\"")
                        && log.msg.contains("\"Purchase\":\"false\"") && log.msg.contains("\"Selection\":\"None\"")), 10000));
    }

    // ------------------------------------------------------------------ helpers

    /** First run: the main screen asks a signed-out user to sign in; skipping it leads to the plan screen. */
    private static Activity skipFirstRunSignIn() {
        // During setup, MainActivity starts LoginActivity for a signed-out first run; that intent
        // is taken from the main screen's shadow.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        Activity login = AppHarness.launch(intent);
        // Skipping sign-in finishes the login screen and starts the plan screen, which is launched
        // and returned.
        login.findViewById(R.id.layout_skip).performClick();
        assertTrue(login.isFinishing());
        return AppHarness.launch(shadowOf(login).getNextStartedActivity());
    }

    /** Creates an account in the cloud stand-in through the app's own sign-up request. */
    private static String newAccount(String name) {
        // The nanoTime suffix gives each call a distinct email, so repeated runs against the same
        // cloud do not collide.
        String email = name + System.nanoTime() + "@example.com";
        // 0 means no reply yet. An error with code 0 is stored as -1, so waitFor still ends, and
        // the 201 check then fails with -1.
        AtomicInteger status = new AtomicInteger();
        new SignUpRequest("Test", "User", email, PASSWORD).fetchDataByPost(new RPCoreRequest.Executor() {
            @Override
            public void response(String response, int code) {
                status.set(code);
            }

            @Override
            public void error(String msg, int code) {
                status.set(code == 0 ? -1 : code);
            }
        });
        assertTrue(AppHarness.waitFor(() -> status.get() != 0, 10000));
        assertEquals(201, status.get());
        return email;
    }

    /**
     * Only fills the fields and taps the button. Callers wait for the login screen to finish
     * themselves.
     */
    private static void signIn(Activity login, String email) {
        ((TextView) login.findViewById(R.id.et_username)).setText(email);
        ((TextView) login.findViewById(R.id.et_password)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogTitle(Dialog dialog) {
        TextView title = dialog.findViewById(R.id.dialog_title);
        // Returns null for a dialog without a title view, so polling conditions read false instead
        // of throwing.
        return title == null ? null : title.getText().toString();
    }

    /** Taps the index-th link of a TextView's text, as LinkMovementMethod does on a touch. */
    private static void clickLink(Activity activity, int id, int index) {
        TextView view = activity.findViewById(id);
        Spanned text = (Spanned) view.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Spans are sorted by start offset, so index counts links in reading order. In these
        // tests, 0 is terms and 1 is privacy.
        Arrays.sort(links, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        // An index past the last link throws ArrayIndexOutOfBoundsException.
        links[index].onClick(view);
    }
}
