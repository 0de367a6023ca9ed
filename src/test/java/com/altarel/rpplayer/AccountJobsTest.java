package com.altarel.rpplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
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
import com.altarel.rpplayer.ui.activity.settings.SettingsActivity;
import com.altarel.rpplayer.library.action.PCDeviceAction;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.altarel.rpplayer.http.action.cloud.SignUpRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.core.RPDispatcher;
import com.altarel.rpplayer.http.pojo.CloudStatusEntity;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.manager.CloudStatusManager;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.PCDeviceSyncHandler;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;

/** Issue 9: first run, sign-in, sign-up, account and settings, from the launcher against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static final String USER_PREF = UserManager.class.getCanonicalName() + ".User";

    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
        freshProcess();
    }

    /**
     * Each test is a fresh start of the app's process: the app's singletons (which would keep the last test's
     * user, and databases that Robolectric closed) are dropped, what they had in flight is cancelled, and the
     * Application starts them again.
     */
    private static void freshProcess() throws Exception {
        RPDispatcher.getInstance().getDispatcher().cancelAll();
        CloudStatusManager.getInstance(RuntimeEnvironment.getApplication()).release();
        Path classes = new File("target/classes").toPath();
        try (Stream<Path> files = Files.walk(classes.resolve("com/altarel/rpplayer"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = classes.relativize(file).toString().replace('/', '.').replace(".class", "");
                Class<?> cls = Class.forName(name, false, AccountJobsTest.class.getClassLoader());
                for (Field field : cls.getDeclaredFields()) {
                    int m = field.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && field.getType() == cls
                            && cls != MyApplication.class) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
        RuntimeEnvironment.getApplication().onCreate();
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
        assertTrue(AppHarness.waitFor(() -> UserManager.getInstance().getUser().isPremium(), 25000));
        assertTrue(((UserEntity) AppPref.getPrefObject(USER_PREF, null)).isPremium());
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
        click(settings, R.id.settings_sign_out);
        assertTrue(AppHarness.waitFor(() -> !UserManager.getInstance().isLogin(), 10000));
        assertNull(AppPref.getPrefObject(USER_PREF, null));
        assertEquals(View.GONE, settings.findViewById(R.id.settings_sign_out).getVisibility());
        assertEquals(0, PCDeviceAction.getInstance(settings).getSavedDeviceList().size());
        assertEquals(401, cloudUserCode(token));
    }

    private static Activity launchApp() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        AppHarness.run(2500);
        return AppHarness.nextActivity(2000);
    }

    /** The app at its first start with the tutorial done: the main screen opens the sign-in screen. */
    private static Activity launchSignedOut() {
        AppPref.setPref("rp_on_boarding_passed", true);
        Activity main = launchApp();
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        Activity login = AppHarness.nextActivity(2000);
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
