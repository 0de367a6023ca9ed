/*
 * Robolectric tests for saving a web video by URL, to a PC or to the cloud and then the phone,
 * plus the activity centre that lists and cancels those jobs. A local HttpServer serves VIDEO on a
 * free port, and every path whose send ends is added to ENDED, so cancel tests can wait for the
 * fetch to stop. Before each test, the app is reset and Application.onCreate runs again. Each test
 * then signs up a new account through mainSignedUp or launchSignedUp and drives the menu, dialogs
 * and NotificationActivity. Results are checked through the centre's rows, which are bound
 * straight from its adapter, and through files under AppHarness.WORK or the public Downloads
 * folder.
 */
package com.altarel.rpplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.view.dialog.MainShareDialog;
import com.altarel.rpplayer.view.dialog.RPAlertDialog;
import com.altarel.rpplayer.view.dialog.RPDownloadURLDialog;
import com.altarel.rpplayer.view.dialog.RPLoginDialog;
import com.altarel.rpplayer.view.dialog.RPPromptCenterDialog;
import com.altarel.rpplayer.ui.activity.LauncherActivity;
import com.altarel.rpplayer.ui.activity.LoginActivity;
import com.altarel.rpplayer.ui.activity.MainActivity;
import com.altarel.rpplayer.ui.activity.NotificationActivity;
import com.altarel.rpplayer.ui.activity.PricePlanActivity;
import com.altarel.rpplayer.ui.activity.ShareActivity;
import com.altarel.rpplayer.ui.activity.SignUpActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

/** Saving a web video by URL (to a PC or to the cloud) and the activity centre, driven from the app's own screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebVideoJobsTest {
    /**
     * 300 KiB filled with the byte 7. The slow path sends it in 300 chunks of 1024 bytes with 70
     * ms between them, about 21 s in all.
     */
    static final byte[] VIDEO = new byte[300 * 1024];
    /**
     * Bound to port 0 so the system picks a free port, and url reads that port back from the
     * server address.
     */
    static HttpServer web;
    /** Paths whose sending has ended (sent, or broken off by the fetcher). */
    static final java.util.Set<String> ENDED = java.util.concurrent.ConcurrentHashMap.newKeySet();
    static int accounts;

    @BeforeClass
    public static void serveVideos() throws Exception {
        Arrays.fill(VIDEO, (byte) 7);
        // A backlog of 0 leaves the connection queue length to the system default.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // "/slow/..." sends the file over about 20 s, so that a job can be cancelled while it runs.
        web.createContext("/", ex -> {
            boolean slow = ex.getRequestURI().getPath().startsWith("/slow/");
            ex.getResponseHeaders().set("Content-Type", "video/mp4");
            // A fixed Content-Length of VIDEO.length lets the fetcher know the full size, so a
            // saved file can be checked against it byte for byte.
            ex.sendResponseHeaders(200, VIDEO.length);
            try (OutputStream out = ex.getResponseBody()) {
                // 300 × 1024 divides evenly into 1024-byte chunks, so no write runs past the end
                // of the array.
                for (int i = 0; i < VIDEO.length; i += 1024) {
                    out.write(VIDEO, i, 1024);
                    if (slow) {
                        Thread.sleep(70);
                    }
                }
            } catch (Exception e) {
                // the fetcher hung up
            }
            // The path is recorded both after a full send and after a broken-off one, because it
            // follows the try block either way.
            ENDED.add(ex.getRequestURI().getPath());
        });
        web.start();
    }

    @Before
    public void setUp() throws Exception {
        // Harness services are started before the app is reset, so the Application setup that
        // follows can reach them.
        AppHarness.startStandIns();
        AppHarness.resetApp();
        RuntimeEnvironment.getApplication().onCreate(); // the process starts again, with what the Application sets up
    }

    @After
    public void endCalls() {
        // Ends the harness's outstanding calls after each test, so none of them carry over into
        // the next one.
        AppHarness.endCalls();
    }

    static String url(String path) {
        return "http://127.0.0.1:" + web.getAddress().getPort() + path;
    }

    /**
     * MainActivity as the launcher starts it on a first run, with the given intent; the user signs up on the
     * LoginActivity it opens and comes back. Returns MainActivity's controller, resumed.
     */
    static ActivityController<MainActivity> mainSignedUp(Intent intent, String email) {
        // setup runs create, start and resume. A first run then starts LoginActivity, which is
        // read from the application's shadow.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is paused and stopped, as when the login screen covers it; it is started
        // and resumed again once sign-up is done.
        main.pause().stop();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, next).setup();
        login.get().findViewById(R.id.create_account).performClick();
        login.pause();
        // peek does not consume the request, so nextActivity still finds it. Its intent is kept to
        // pair with receiveResult below.
        Intent request = shadowOf(login.get()).peekNextStartedActivityForResult().intent;
        Activity signUp = AppHarness.nextActivity(2000);
        assertTrue(signUp instanceof SignUpActivity);
        ((EditText) signUp.findViewById(R.id.et_firstname)).setText("Ann");
        ((EditText) signUp.findViewById(R.id.et_lastname)).setText("Lee");
        ((EditText) signUp.findViewById(R.id.et_email)).setText(email);
        ((EditText) signUp.findViewById(R.id.et_password)).setText("secret123");
        signUp.findViewById(R.id.btn_login).performClick();
        assertTrue(AppHarness.waitFor(signUp::isFinishing, 20000));
        // The sign-up screen's result code is handed to the login screen, which then finishes and
        // returns to the main screen.
        shadowOf(login.get()).receiveResult(request, shadowOf(signUp).getResultCode(), null);
        assertTrue(login.get().isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the plan offer of a first run
        main.start().resume();
        // The 500 ms run gives the resumed main screen time to act on its intent, such as showing
        // the share choice.
        AppHarness.run(500);
        return main;
    }

    /** The launcher (onboarding passed) starts MainActivity, whose first run has the user sign up. */
    static MainActivity launchSignedUp(String email) {
        // With onboarding marked as passed, the launcher goes to MainActivity instead of
        // OnBoardingActivity.
        AppPref.setPref("rp_on_boarding_passed", true);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        AppHarness.run(2500);
        return mainSignedUp(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), email).get();
    }

    static Dialog dialog() {
        // Runs queued work for 200 ms first, so a dialog opened by the last click is showing
        // before the latest one is read.
        AppHarness.run(200);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the newest dialog after the click. This is the same dialog again when the click
     * opened nothing new.
     */
    static Dialog click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        return dialog();
    }

    static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** The activity centre's rows as "title | message", as its adapter binds them. */
    @SuppressWarnings("unchecked")
    static String rows(Activity centre) {
        RecyclerView list = centre.findViewById(R.id.recyclerlist);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        StringBuilder sb = new StringBuilder();
        // The isShown check makes a hidden list, as in the empty state, yield "". Fresh holders
        // are created and bound for each row. Rows without item_name are left out of the text.
        for (int i = 0; list.isShown() && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (holder.itemView.findViewById(R.id.item_name) != null) {
                sb.append(text(holder.itemView, R.id.item_name)).append(" | ").append(text(holder.itemView, R.id.item_message)).append('\n');
            }
        }
        return sb.toString();
    }

    /** The view of the activity centre's first row whose "title | message" holds the text, as its adapter binds it. */
    @SuppressWarnings("unchecked")
    static View row(Activity centre, String text) {
        RecyclerView list = centre.findViewById(R.id.recyclerlist);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View v = holder.itemView;
            if (v.findViewById(R.id.item_name) != null
                    && (text(v, R.id.item_name) + " | " + text(v, R.id.item_message)).contains(text)) {
                return v;
            }
        }
        throw new AssertionError("no row " + text + " in\n" + rows(centre));
    }

    /** Picks an item of the popup menu that the app showed last, by its id. */
    static void pickMenu(int id) {
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView items = list(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == id) {
                // The click passes no view, with position and id both set to the item's index, and
                // stops at the first item whose menu id matches.
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    /**
     * Depth-first search that returns the first ListView in the view tree, or null when there is
     * none.
     */
    static android.widget.ListView list(View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.widget.ListView found = list(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types a URL into "Download video from URL" of MainActivity's menu and saves it. */
    static Dialog downloadFromUrl(MainActivity main, String url) {
        main.findViewById(R.id.btn_menu).performClick();
        pickMenu(R.id.menu_download_url);
        Dialog input = dialog();
        assertTrue(String.valueOf(input), input instanceof RPDownloadURLDialog);
        ((EditText) input.findViewById(R.id.dialog_input_et)).setText(url);
        // Confirming the URL dialog returns whatever dialog the app shows next, which is the
        // save-target choice in these tests.
        return click(input, R.id.dialog_btn_positive);
    }

    /**
     * Opens the centre through the same menu a user would tap, and fails unless
     * NotificationActivity is the next activity started.
     */
    static Activity openCentre(MainActivity main) {
        main.findViewById(R.id.btn_menu).performClick();
        pickMenu(R.id.menu_activity_center);
        Activity centre = AppHarness.nextActivity(2000);
        assertTrue(String.valueOf(centre), centre instanceof NotificationActivity);
        return centre;
    }

    static boolean rowShows(Activity centre, String text, long millis) {
        // Polls the freshly bound rows until one holds the text or the time runs out.
        return AppHarness.waitFor(() -> rows(centre).contains(text), millis);
    }

    @Test
    public void sharedUrlGoesToThePcAndThePcSavesIt() throws Exception {
        // The shared text has words before the URL, so the app has to pick the URL out of the
        // text.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look: " + url("/clips/beach.mp4"))
                .setClass(RuntimeEnvironment.getApplication(), ShareActivity.class);
        Robolectric.buildActivity(ShareActivity.class, share).setup();
        // ShareActivity passes the share on to MainActivity, and that intent becomes the main
        // screen's start intent.
        Intent toMain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MainActivity> main = mainSignedUp(toMain, "share" + (++accounts) + "@example.com");
        Dialog choice = dialog();
        assertTrue(String.valueOf(choice), choice instanceof MainShareDialog);
        // The first option, saving to the PC, is preselected.
        assertTrue(((RadioButton) choice.findViewById(R.id.radio_1)).isChecked());
        AppHarness.screenshot(main.get(), "webvideo-1-share-choice");
        // Confirming the choice shows an RPAlertDialog, which is the mobile-data prompt;
        // confirming it leads to the RPPromptCenterDialog.
        Dialog cellular = click(choice, R.id.dialog_btn_positive);
        assertTrue(String.valueOf(cellular), cellular instanceof RPAlertDialog);
        Dialog prompt = click(cellular, R.id.dialog_btn_positive);
        assertTrue(String.valueOf(prompt), prompt instanceof RPPromptCenterDialog);
        prompt.findViewById(R.id.dialog_btn_positive).performClick();
        Activity centre = AppHarness.nextActivity(2000);
        assertTrue(String.valueOf(centre), centre instanceof NotificationActivity);
        // Waits up to 60 s for the centre to report the job as downloaded on the PC.
        assertTrue(rows(centre), rowShows(centre, "beach | Downloaded on PC", 60000));
        AppHarness.screenshot(centre, "webvideo-1-centre");
        File saved = new File(AppHarness.WORK, "pc-videos/beach.mp4");
        // The PC copy must be the full VIDEO length, which shows the whole response was saved.
        assertEquals(VIDEO.length, saved.length());
        // Clearing the list asks for confirmation, and after it the empty layout is shown in place
        // of the rows.
        centre.findViewById(R.id.clear_list).performClick();
        dialog().findViewById(R.id.dialog_btn_positive).performClick();
        assertTrue(centre.findViewById(R.id.empty_layout).isShown());
    }

    @Test
    public void urlFromTheMenuGoesToTheCloudAndComesToThePhone() throws Exception {
        String email = "cloud" + (++accounts) + "@example.com";
        MainActivity main = launchSignedUp(email);
        // The plan is granted after sign-in, so the test waits up to 30 s for the app to see the
        // user as premium.
        AppHarness.cloud.grantPlan(email);
        assertTrue(AppHarness.waitFor(() -> UserManager.getInstance().getUser().isPremium(), 30000));
        File cloudMedia = new File(AppHarness.WORK, "cloud/media");
        // Snapshot of the cloud's stored media. The later equality check expects the list to
        // return to this state once the file reaches the phone.
        java.util.List<String> before = Arrays.asList(cloudMedia.list());
        Dialog choice = downloadFromUrl(main, url("/clips/sunset.mp4"));
        assertTrue(String.valueOf(choice), choice instanceof MainShareDialog);
        ((RadioButton) choice.findViewById(R.id.radio_2)).performClick();
        // The inner click confirms the choice and opens the mobile-data prompt, and the outer
        // click confirms that prompt.
        Dialog prompt = click(click(choice, R.id.dialog_btn_positive), R.id.dialog_btn_positive);
        assertTrue(String.valueOf(prompt), prompt instanceof RPPromptCenterDialog);
        prompt.findViewById(R.id.dialog_btn_positive).performClick();
        Activity centre = AppHarness.nextActivity(2000);
        assertTrue(rows(centre), rowShows(centre, "Downloaded to this device", 60000));
        AppHarness.screenshot(centre, "webvideo-2-centre");
        assertTrue(AppHarness.waitFor(() -> Arrays.asList(cloudMedia.list()).equals(before), 10000));
        File phone = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS), "RealPlayer");
        // The phone copy is stored under Downloads/RealPlayer/RealPlayer Cloud and must have the
        // full VIDEO length.
        assertEquals(VIDEO.length, new File(phone, "RealPlayer Cloud/sunset.mp4").length());
        row(centre, "Downloaded to this device").findViewById(R.id.item_name).performClick();
        assertTrue(centre.isFinishing());
        // Tapping the row's title ends the centre with the phone tab's id as its result code.
        assertEquals(R.id.navigation_phone, shadowOf(centre).getResultCode());
    }

    @Test
    public void theActivityCentreCancelsAJobOnThePc() throws Exception {
        MainActivity main = launchSignedUp("centre" + (++accounts) + "@example.com");
        // The "ok" button leaves the user on the main screen, and the centre is then opened from
        // the menu.
        Dialog prompt = click(click(downloadFromUrl(main, url("/slow/river.mp4")), R.id.dialog_btn_positive), R.id.dialog_btn_positive);
        prompt.findViewById(R.id.dialog_btn_ok).performClick();
        Activity centre = openCentre(main);
        assertTrue(rows(centre), rowShows(centre, "Downloading on PC", 40000));
        AppHarness.screenshot(centre, "webvideo-5-centre");
        // Deleting the row and confirming empties the list at once, before the server has stopped
        // sending.
        row(centre, "Downloading on PC").findViewById(R.id.item_del).performClick();
        click(dialog(), R.id.dialog_btn_positive);
        assertEquals("", rows(centre));
        // The slow send takes about 21 s and this waits up to 30 s. Afterwards, a 1 s run and the
        // missing file show that nothing was saved on the PC.
        assertTrue(AppHarness.waitFor(() -> ENDED.contains("/slow/river.mp4"), 30000));
        AppHarness.run(1000);
        assertTrue(!new File(AppHarness.WORK, "pc-videos/river.mp4").exists());
    }

    @Test
    public void theActivityCentreCancelsAJobOnTheCloud() throws Exception {
        String email = "cancel" + (++accounts) + "@example.com";
        MainActivity main = launchSignedUp(email);
        AppHarness.cloud.grantPlan(email);
        assertTrue(AppHarness.waitFor(() -> UserManager.getInstance().getUser().isPremium(), 30000));
        Dialog choice = downloadFromUrl(main, url("/slow/lake.mp4"));
        ((RadioButton) choice.findViewById(R.id.radio_2)).performClick();
        click(click(choice, R.id.dialog_btn_positive), R.id.dialog_btn_positive).findViewById(R.id.dialog_btn_ok).performClick();
        Activity centre = openCentre(main);
        assertTrue(rows(centre), rowShows(centre, "Preparing video for download", 40000));
        row(centre, "Preparing video for download").findViewById(R.id.item_del).performClick();
        click(dialog(), R.id.dialog_btn_positive);
        assertEquals("", rows(centre));
        // Reads CloudServer's private jobs map by reflection and picks the job whose URL ends with
        // this test's path.
        java.lang.reflect.Field field = stubs.cloud.CloudServer.class.getDeclaredField("jobs");
        field.setAccessible(true);
        Object job = ((java.util.Map<?, ?>) field.get(AppHarness.cloud)).values().stream()
                .filter(j -> String.valueOf(get(j, "url")).endsWith("/slow/lake.mp4")).findFirst().get();
        // Integer.valueOf(4).equals treats a null or non-Integer status as not yet reached.
        assertTrue(AppHarness.waitFor(() -> Integer.valueOf(4).equals(get(job, "status")), 30000));
        assertTrue(AppHarness.waitFor(() -> ENDED.contains("/slow/lake.mp4"), 30000));
        AppHarness.run(1000);
        File phone = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS), "RealPlayer");
        // After the cancelled cloud job, no copy may reach the phone, and the centre list must
        // still be empty.
        assertTrue(!new File(phone, "RealPlayer Cloud/lake.mp4").exists());
        assertEquals("", rows(centre));
    }

    /**
     * Looks only at fields declared on the object's own class, not its superclasses, and turns any
     * reflection failure into an AssertionError.
     */
    static Object get(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void signedOutTheShareAsksToSignInAndTheCentreOffersIt() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url("/clips/a.mp4"))
                .setClass(RuntimeEnvironment.getApplication(), ShareActivity.class);
        Robolectric.buildActivity(ShareActivity.class, share).setup();
        // Opens MainActivity with the intent ShareActivity started, while nobody is signed in.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        main.pause().stop();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        login.get().findViewById(R.id.layout_skip).performClick(); // the first run's sign-in is skipped
        login.pause().stop();
        // Drops the plan screen that skipping sign-in queued, so later checks see only what the
        // share causes.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        main.start().resume();
        // On resume, the pending share asks for sign-in with an RPLoginDialog instead of offering
        // save targets.
        Dialog ask = dialog();
        assertTrue(String.valueOf(ask), ask instanceof RPLoginDialog);
        // The message is looked up through the dialog window's decor view and compared with the
        // app's own sign-in string.
        assertEquals(main.get().getString(R.string.tag_login_in_dialog), text(ask.getWindow().getDecorView(), R.id.dialog_message));
        ask.findViewById(R.id.dialog_btn_positive).performClick();
        // The positive button starts LoginActivity for a result.
        assertEquals(LoginActivity.class.getName(), shadowOf(main.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        Activity centre = openCentre(main.get());
        // A signed-out user sees sign-in and create-account options in the centre.
        assertTrue(centre.findViewById(R.id.login_layout).isShown());
        assertTrue(centre.findViewById(R.id.create_account).isShown());
    }

    @Test
    public void backOnTheMobileDataPromptSendsNothing() throws Exception {
        MainActivity main = launchSignedUp("back" + (++accounts) + "@example.com");
        Dialog cellular = click(downloadFromUrl(main, url("/clips/beach.mp4")), R.id.dialog_btn_positive);
        assertTrue(String.valueOf(cellular), cellular instanceof RPAlertDialog);
        // The back key closes the mobile-data prompt. Because no new dialog appears, the latest
        // dialog is still that prompt, now hidden.
        cellular.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(!cellular.isShowing() && dialog() == cellular);
    }

    @Test
    public void withoutAPlanTheCloudChoiceOpensThePlanScreen() throws Exception {
        MainActivity main = launchSignedUp("free" + (++accounts) + "@example.com");
        Dialog choice = downloadFromUrl(main, url("/clips/b.mp4"));
        ((RadioButton) choice.findViewById(R.id.radio_2)).performClick();
        // Without a plan, picking the cloud option starts the plan screen with "from" = 7 and puts
        // the choice back on the PC option.
        Intent plan = shadowOf(main).getNextStartedActivity();
        assertEquals(PricePlanActivity.class.getName(), plan.getComponent().getClassName());
        assertEquals(7, plan.getIntExtra("from", -1));
        assertTrue(((RadioButton) choice.findViewById(R.id.radio_1)).isChecked());
    }
}
