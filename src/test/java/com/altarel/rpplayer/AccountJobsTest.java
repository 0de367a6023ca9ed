package com.altarel.rpplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.ui.activity.LauncherActivity;
import com.altarel.rpplayer.ui.activity.LoginActivity;
import com.altarel.rpplayer.ui.activity.MainActivity;
import com.altarel.rpplayer.ui.activity.OnBoardingActivity;
import com.altarel.rpplayer.ui.activity.PricePlanActivity;
import com.altarel.rpplayer.ui.activity.SignUpActivity;
import com.altarel.rpplayer.ui.activity.Tag2DownloadTakeoverActivity;
import com.altarel.rpplayer.ui.activity.UserSurveyActivity;
import com.altarel.rpplayer.ui.activity.WebBrowserActivity;
import com.altarel.rpplayer.ui.activity.settings.NetworkSettingsActivity;
import com.altarel.rpplayer.ui.activity.settings.SettingsActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.altarel.rpplayer.library.action.PCDeviceAction;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.altarel.rpplayer.http.action.cloud.SignUpRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.core.RPDispatcher;
import com.altarel.rpplayer.http.pojo.CloudStatusEntity;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.PCDeviceSyncHandler;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;


/** First run, sign-in, sign-up, account and settings, from the launcher against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static final String USER_PREF = UserManager.class.getCanonicalName() + ".User";

    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
        freshProcess();
    }

    @After
    public void endCalls() {
        AppHarness.endCalls();
    }

    /**
     * Each test is a fresh start of the app's process: the app's singletons (which would keep the last test's
     * user, and databases that Robolectric closed) are dropped, what they had in flight is cancelled and has ended, and the
     * Application starts them again.
     */
    private static void freshProcess() throws Exception {
        AppHarness.resetApp();
    }

    @Test
    public void firstRunShowsOnboardingThenSignInThenPlansAndLaterStartsGoStraightToMain() {
        Activity onBoarding = launchApp();
        assertTrue(String.valueOf(onBoarding), onBoarding instanceof OnBoardingActivity);
        for (int page = 0; page < 3; page++) {
            click(onBoarding, R.id.tutorial_next);
        }
        click(onBoarding, R.id.tutorial_finish);
        assertTrue(onBoarding.isFinishing());
        assertTrue(AppPref.getPref("rp_on_boarding_passed", false));

        Activity main = AppHarness.nextActivity(2000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        Activity login = AppHarness.nextActivity(2000);
        assertTrue(String.valueOf(login), login instanceof LoginActivity);
        click(login, R.id.layout_skip);
        Intent plans = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PricePlanActivity.class.getName(), plans.getComponent().getClassName());
        assertEquals(1, plans.getIntExtra("from", -1));
        assertTrue(login.isFinishing());

        Activity next = launchApp();
        assertTrue(String.valueOf(next), next instanceof MainActivity);
    }

    @Test
    public void signInStoresTheUserAndStartsTheBackgroundWork() throws Exception {
        String email = newEmail();
        signUpByRequest(email, "secret1");
        Activity login = launchSignedOut();
        type(login, R.id.et_username, email);
        type(login, R.id.et_password, "secret1");
        click(login, R.id.btn_login);

        assertTrue(AppHarness.waitFor(() -> UserManager.getInstance().isLogin(), 10000));
        UserEntity stored = (UserEntity) AppPref.getPrefObject(USER_PREF, null);
        assertEquals(email, stored.getEmail());
        assertTrue(login.isFinishing());
        Intent plans = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PricePlanActivity.class.getName(), plans.getComponent().getClassName());
        // The sign-in's refresh finds the PC that the cloud lists; the status poll records the cloud's dates.
        assertTrue(AppHarness.waitFor(() -> !PCDeviceSyncHandler.getInstance(null).getActivePCList().isEmpty(), 15000));
        assertTrue(AppHarness.waitFor(() -> pollStatus().getModDates().getUser() > 0, 10000));
    }

    @Test
    public void signInShowsTheErrorOfEachFailure() throws Exception {
        String email = newEmail();
        signUpByRequest(email, "secret1");
        Activity login = launchSignedOut();
        TextInputLayout userLayout = login.findViewById(R.id.layout_username);
        TextInputLayout passwordLayout = login.findViewById(R.id.layout_password);
        click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.error_email), String.valueOf(userLayout.getError()));
        type(login, R.id.et_username, email);
        click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.error_password_length), String.valueOf(passwordLayout.getError()));

        type(login, R.id.et_password, "wrong-password");
        click(login, R.id.btn_login);
        assertTrue(AppHarness.waitFor(() -> "Wrong email or password".equals(String.valueOf(userLayout.getError())), 10000));
        assertFalse(UserManager.getInstance().isLogin());

        // Four more phones fill the account's five devices; then this phone comes back as a new installation.
        for (int phone = 1; phone <= 4; phone++) {
            signInFromAnotherPhone(email, "secret1", "other-phone-" + phone);
        }
        AppPref.setPref("Device_Id", "reinstalled-phone");
        type(login, R.id.et_password, "secret1");
        click(login, R.id.btn_login);
        assertTrue(AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof RPCheckMarkDialog, 10000));
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title);
        assertEquals(login.getString(R.string.device_limitation_title, "5"), title.getText().toString());
        assertFalse(UserManager.getInstance().isLogin());
    }

    @Test
    public void signUpCreatesTheAccountAndSignsIn() {
        Activity login = launchSignedOut();
        click(login, R.id.create_account);
        Activity signUp = AppHarness.nextActivity(2000);
        assertTrue(String.valueOf(signUp), signUp instanceof SignUpActivity);
        String email = newEmail();
        fillSignUp(signUp, "Bea", "Ray", email, "secret2");
        click(signUp, R.id.btn_login);

        assertTrue(AppHarness.waitFor(() -> UserManager.getInstance().isLogin(), 10000));
        assertEquals(email, UserManager.getInstance().getUser().getEmail());
        assertEquals("Bea", UserManager.getInstance().getUser().getFirstName());
        assertTrue(signUp.isFinishing());
        assertEquals(LoginActivity.RESULT_SIGNUP_SUCCESS, shadowOf(signUp).getResultCode());
        shadowOf(login).receiveResult(new Intent(login, SignUpActivity.class), shadowOf(signUp).getResultCode(), null);
        assertTrue(login.isFinishing());
        Intent plans = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PricePlanActivity.class.getName(), plans.getComponent().getClassName());
    }

    @Test
    public void signUpChecksItsFieldsAndShowsTheServerRefusal() {
        String taken = newEmail();
        signUpByRequest(taken, "secret1");
        Activity login = launchSignedOut();
        click(login, R.id.create_account);
        Activity signUp = AppHarness.nextActivity(2000);
        TextInputLayout emailLayout = signUp.findViewById(R.id.layout_email);
        TextInputLayout passwordLayout = signUp.findViewById(R.id.layout_password);

        fillSignUp(signUp, "", "Ray", newEmail(), "secret2");
        click(signUp, R.id.btn_login);
        assertEquals(signUp.getString(R.string.invalid_firstname),
                String.valueOf(((TextInputLayout) signUp.findViewById(R.id.layout_firstname)).getError()));
        fillSignUp(signUp, "Bea", "", newEmail(), "secret2");
        click(signUp, R.id.btn_login);
        assertEquals(signUp.getString(R.string.invalid_lastname),
                String.valueOf(((TextInputLayout) signUp.findViewById(R.id.layout_lastname)).getError()));
        fillSignUp(signUp, "Bea", "Ray", "not-an-email", "secret2");
        assertEquals(signUp.getString(R.string.error_email), String.valueOf(emailLayout.getError()));
        fillSignUp(signUp, "Bea", "Ray", newEmail(), "short");
        assertEquals(signUp.getString(R.string.error_password_length), String.valueOf(passwordLayout.getError()));
        click(signUp, R.id.btn_login);
        assertFalse(UserManager.getInstance().isLogin());

        fillSignUp(signUp, "Bea", "Ray", taken, "secret2");
        click(signUp, R.id.btn_login);
        assertTrue(AppHarness.waitFor(() -> String.valueOf(emailLayout.getError()).contains("already exists"), 10000));
        assertFalse(UserManager.getInstance().isLogin());
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void theNextStartRestoresTheUserAndThePollBringsTheCloudsChanges() throws Exception {
        String email = signIn();
        String token = UserManager.getInstance().getUser().getUserToken();

        freshProcess();
        Activity main = launchApp();
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        assertTrue(UserManager.getInstance().isLogin());
        assertEquals(token, UserManager.getInstance().getUser().getUserToken());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The first poll has seen every date; a plan given later reaches the app through the next poll.
        assertTrue(AppHarness.waitFor(() -> pollStatus().getModDates().getUser() > 0, 10000));
        assertFalse(UserManager.getInstance().getUser().isPremium());
        AppHarness.cloud.grantPlan(email);
        assertTrue(AppHarness.waitFor(() -> UserManager.getInstance().getUser().isPremium()
                && ((UserEntity) AppPref.getPrefObject(USER_PREF, null)).isPremium(), 25000));
    }

    @Test
    public void aStoredUserWhoseTokenHasExpiredIsNotRestored() throws Exception {
        signIn();
        UserEntity stored = (UserEntity) AppPref.getPrefObject(USER_PREF, null);
        stored.setUserTokenExpiry(System.currentTimeMillis() / 1000 - 1);
        AppPref.setPrefObject(USER_PREF, stored);

        freshProcess();
        launchApp();
        assertFalse(UserManager.getInstance().isLogin());
    }

    @Test
    public void settingsFromTheMenuEditTheNameChangeThePasswordAndSignOut() throws Exception {
        String email = signIn();
        String token = UserManager.getInstance().getUser().getUserToken();
        Activity settings = openSettings();

        click(settings, R.id.settings_edit_name);
        Activity editName = AppHarness.nextActivity(2000);
        type(editName, R.id.edit_first_name, "Cleo");
        type(editName, R.id.edit_last_name, "Park");
        click(editName, R.id.button_confirm);
        assertTrue(AppHarness.waitFor(editName::isFinishing, 10000));
        assertEquals("Cleo", cloudUser(token).get("first_name").getAsString());
        assertEquals("Park", cloudUser(token).get("last_name").getAsString());
        assertEquals("Cleo", ((UserEntity) AppPref.getPrefObject(USER_PREF, null)).getFirstName());

        click(settings, R.id.settings_edit_password);
        Activity editPassword = AppHarness.nextActivity(2000);
        type(editPassword, R.id.edit_current_password, "secret1");
        type(editPassword, R.id.edit_new_password, "secret9");
        type(editPassword, R.id.edit_new_password_confirm, "secret9");
        click(editPassword, R.id.button_confirm);
        assertTrue(AppHarness.waitFor(editPassword::isFinishing, 10000));
        assertEquals(401, signInFromAnotherPhone(email, "secret1", "other-phone"));
        assertEquals(200, signInFromAnotherPhone(email, "secret9", "other-phone"));

        assertTrue(AppHarness.waitFor(() -> PCDeviceAction.getInstance(settings).getSavedDeviceList().size() > 0, 10000));
        // The edits' refreshes have ended (only the status poll is open), so none adds the PC back after the sign-out.
        for (int quiet = 0; quiet < 2; quiet++) {
            assertTrue(AppHarness.waitFor(() -> RPDispatcher.getInstance().getDispatcher().runningCallsCount() <= 1, 15000));
            AppHarness.run(1000);
        }
        click(settings, R.id.settings_sign_out);
        assertTrue(AppHarness.waitFor(() -> !UserManager.getInstance().isLogin(), 10000));
        assertNull(AppPref.getPrefObject(USER_PREF, null));
        assertEquals(View.GONE, settings.findViewById(R.id.settings_sign_out).getVisibility());
        assertEquals(0, PCDeviceAction.getInstance(settings).getSavedDeviceList().size());
        assertEquals(401, cloudUserCode(token));
    }

    @Test
    public void preferencesAreSavedAndShownAndTheHigherQualitiesWantAPlan() {
        signIn();
        Activity settings = openSettings();
        click(settings, R.id.settings_preferences);
        Activity prefs = AppHarness.nextActivity(2000);
        assertTrue(String.valueOf(prefs), prefs instanceof NetworkSettingsActivity);

        click(prefs, R.id.updw_prompt_when_on_cellular_row);
        click(prefs, R.id.vds_prompt_when_on_cellular_row);
        assertFalse(AppPref.getPref("UPDW_PROMPT_WHEN_ON_CELLULAR", true));
        assertFalse(AppPref.getPref("VDS_PROMPT_WHEN_ON_CELLULAR", true));
        ((Spinner) prefs.findViewById(R.id.max_task_spinner)).setSelection(3);
        AppHarness.run(300);
        assertEquals(4L, AppPref.getPref("UPDW_MAX_TASK_LIMIT", 2L));

        click(prefs, R.id.settings_video_quality_cloud);
        clickListRow(2);
        assertEquals(4900L, AppPref.getPref("VQ_STREAMING_FROM_CLOUD", 800L));
        assertEquals(prefs.getString(R.string.setting_video_quality_high), text(prefs, R.id.video_quality_cloud_textview));

        click(prefs, R.id.settings_tagtodownload);
        clickListRow(1);
        assertEquals(2L, AppPref.getPref("VQ_FROM_TAG_TO_DOWNLOAD", 1L));
        assertEquals("High quality (up to 720p)", text(prefs, R.id.tag_to_download_textview));
        click(prefs, R.id.settings_tagtodownload);
        clickListRow(2);
        assertEquals(2L, AppPref.getPref("VQ_FROM_TAG_TO_DOWNLOAD", 1L));
        Intent plans = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(3, plans.getIntExtra("from", -1));
        ShadowDialog.getLatestDialog().dismiss();

        click(prefs, R.id.settings_tag_action);
        Dialog share = ShadowDialog.getLatestDialog();
        ((RadioGroup) share.findViewById(R.id.radio_group)).check(R.id.radio_2);
        assertEquals(7, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getIntExtra("from", -1));
        share.findViewById(R.id.dialog_btn_positive).performClick();
        AppHarness.run(300);
        assertEquals(R.id.radio_1, AppPref.getPref("share.default.action", -1L));
        assertEquals(prefs.getString(R.string.my_pc), text(prefs, R.id.settings_tag_action_tip));
    }

    @Test
    public void theAccountPagesCheckTheirFields() {
        signIn();
        Activity settings = openSettings();
        click(settings, R.id.settings_edit_name);
        Activity editName = AppHarness.nextActivity(2000);
        type(editName, R.id.edit_first_name, "");
        type(editName, R.id.edit_last_name, "");
        click(editName, R.id.button_confirm);
        assertEquals(editName.getString(R.string.cloud_create_account_first_name_empty_message), ShadowToast.getTextOfLatestToast());
        assertFalse(editName.isFinishing());

        click(settings, R.id.settings_edit_password);
        Activity editPassword = AppHarness.nextActivity(2000);
        assertPasswordToast(editPassword, "secret1", "", "", R.string.cloud_create_account_password_empty_message);
        assertPasswordToast(editPassword, "secret1", "secret8", "secret9", R.string.user_account_edit_password_failed_content_password_missmatch);
        assertPasswordToast(editPassword, "secret1", "short", "short", R.string.error_password_length);
        type(editPassword, R.id.edit_current_password, "not-my-password");
        type(editPassword, R.id.edit_new_password, "secret9");
        type(editPassword, R.id.edit_new_password_confirm, "secret9");
        click(editPassword, R.id.button_confirm);
        String failed = editPassword.getString(R.string.user_account_edit_password_failed_content_server_generic);
        assertTrue(AppHarness.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(editPassword.isFinishing());
    }

    @Test
    public void forgotPasswordTermsAndPrivacyOpenTheirPages() {
        Activity login = launchSignedOut();
        click(login, R.id.text_forgot_psw);
        assertWebPage("https://reset.example/realplayer?dest=app&languagecode=en");
        click(login, R.id.layout_skip);
        Activity plans = AppHarness.nextActivity(2000);
        TextView terms = plans.findViewById(R.id.terms_and_privacy);
        Spanned text = (Spanned) terms.getText();
        String[] pages = {"https://www.vendor.example/terms/", "https://www.vendor.example/privacy-policy/"};
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            link.onClick(terms);
            boolean isTerms = text.toString().startsWith("Terms", text.getSpanStart(link));
            assertWebPage(pages[isTerms ? 0 : 1]);
        }
    }

    @Test
    public void theSecondOpenShowsTheTagToDownloadPromoAndTheThirdTheSurvey() {
        launchSignedOut();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        launchApp();
        Activity promo = AppHarness.nextActivity(2000);
        assertTrue(String.valueOf(promo), promo instanceof Tag2DownloadTakeoverActivity);
        click(promo, R.id.item_learn_more);
        assertWebPage("https://www.vendor.example/help/save-web-videos");

        launchApp();
        Activity survey = AppHarness.nextActivity(2000);
        assertTrue(String.valueOf(survey), survey instanceof UserSurveyActivity);
        click(survey, R.id.btn_better);
        assertWebPage("https://www.vendor.example/survey");
        launchApp();
        launchApp();
        launchApp();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static Activity launchApp() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        AppHarness.run(2500);
        return AppHarness.nextActivity(8000);
    }

    /** The app at its first start with the tutorial done: the main screen opens the sign-in screen. */
    private static Activity launchSignedOut() {
        AppPref.setPref("rp_on_boarding_passed", true);
        Activity main = launchApp();
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        Activity login = AppHarness.nextActivity(8000);
        assertTrue(String.valueOf(login), login instanceof LoginActivity);
        return login;
    }

    /** Signs in a new account through the sign-in screen, as the first start offers it; returns its email. */
    private static String signIn() {
        String email = newEmail();
        signUpByRequest(email, "secret1");
        Activity login = launchSignedOut();
        type(login, R.id.et_username, email);
        type(login, R.id.et_password, "secret1");
        click(login, R.id.btn_login);
        assertTrue(AppHarness.waitFor(() -> UserManager.getInstance().isLogin(), 10000));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return email;
    }

    /** The main screen's menu, Settings. */
    private static Activity openSettings() {
        click(MainActivity.getActivity(), R.id.btn_menu);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView().findViewById(android.R.id.list);
        if (list == null) {
            list = (ListView) popup.getContentView();
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == R.id.menu_settings) {
                list.performItemClick(null, i, i);
            }
        }
        Activity settings = AppHarness.nextActivity(2000);
        assertTrue(String.valueOf(settings), settings instanceof SettingsActivity);
        return settings;
    }

    private static void assertPasswordToast(Activity editPassword, String current, String fresh, String again, int message) {
        type(editPassword, R.id.edit_current_password, current);
        type(editPassword, R.id.edit_new_password, fresh);
        type(editPassword, R.id.edit_new_password_confirm, again);
        click(editPassword, R.id.button_confirm);
        assertEquals(editPassword.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /** The next activity started is the in-app browser on the given page, and it opens. */
    private static void assertWebPage(String url) {
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(url, page.getDataString());
        assertTrue(AppHarness.nextActivity(1000) instanceof WebBrowserActivity);
    }

    /** Taps a row of the list dialog that is showing. */
    private static void clickListRow(int position) {
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_recycle_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppHarness.run(300);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The account as the cloud has it, read with the user's token. */
    private static JsonObject cloudUser(String token) throws Exception {
        HttpsURLConnection c = cloudGet(token);
        assertEquals(200, c.getResponseCode());
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream())).getAsJsonObject();
    }

    private static int cloudUserCode(String token) throws Exception {
        return cloudGet(token).getResponseCode();
    }

    private static HttpsURLConnection cloudGet(String token) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://users.mediacloud.example/v1/users/me").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        return c;
    }

    private static void fillSignUp(Activity signUp, String first, String last, String email, String password) {
        type(signUp, R.id.et_firstname, first);
        type(signUp, R.id.et_lastname, last);
        type(signUp, R.id.et_email, email);
        type(signUp, R.id.et_password, password);
    }

    private static String newEmail() {
        return "user" + System.nanoTime() + "@mail.example";
    }

    /** Creates the account with the app's own sign-up request. */
    private static void signUpByRequest(String email, String password) {
        int[] code = {0};
        new SignUpRequest("Ann", "Lee", email, password).fetchDataByPost(new RPCoreRequest.Executor() {
            @Override
            public void response(String response, int responseCode) {
                code[0] = responseCode;
            }

            @Override
            public void error(String msg, int errorCode) {
                code[0] = errorCode;
            }
        });
        assertTrue(AppHarness.waitFor(() -> code[0] != 0, 10000));
        assertEquals(201, code[0]);
    }

    /** Another phone of the same account signs in through the cloud's own sign-in call. */
    private static int signInFromAnotherPhone(String email, String password, String deviceId) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://users.mediacloud.example/v1/users/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((email + ":" + password).getBytes()));
        c.getOutputStream().write(("{\"device_id\":\"" + deviceId + "\",\"device_name\":\"phone\"}").getBytes());
        return c.getResponseCode();
    }

    private static CloudStatusEntity pollStatus() {
        return (CloudStatusEntity) AppPref.getPrefObject("cloud.status.info", CloudStatusEntity.createEntity());
    }

    private static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        AppHarness.run(300);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
