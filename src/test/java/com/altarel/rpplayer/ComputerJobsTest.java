/*
 * Drives the app's Computer tab end to end under Robolectric, against the local PC server and
 * cloud server held in AppHarness. Each test starts from the reset in standIns, then usually calls
 * signUpAndOpenComputer, then checks listing, streaming, download, upload, sharing, browsing, a PC
 * that is off or out of date, and choosing between two PCs. The static helpers find fragments,
 * rows, popup items and clickable text by walking view and fragment trees, and they read or poll
 * the servers over HTTP. Tests that stop the PC server or change its version restore it in a
 * finally block, so the next test still finds it.
 */
package com.altarel.rpplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.library.scan.ScanEngine;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.util.FileUtil;
import com.altarel.rpplayer.view.xrecyclerview.XRecyclerView;
import com.altarel.rpplayer.ui.activity.LauncherActivity;
import com.altarel.rpplayer.ui.activity.LoginActivity;
import com.altarel.rpplayer.ui.activity.MainActivity;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.ui.activity.SignUpActivity;
import com.altarel.rpplayer.ui.fragment.LoginFragment;
import com.altarel.rpplayer.ui.fragment.pc.ComputerFragment;
import com.altarel.rpplayer.ui.fragment.pc.MyComputerFragment;
import com.altarel.rpplayer.ui.fragment.pc.PCVideoListFragment;
import com.altarel.rpplayer.ui.fragment.phone.PhoneVideoListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import stubs.cloud.CloudServer;
import stubs.pc.PcServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComputerJobsTest {
    /**
     * Folder that the PC server for "pc-1" serves; the tests that restart that server pass this
     * folder again.
     */
    private static final File VIDEOS = new File(AppHarness.WORK, "pc-videos");
    /**
     * Counter for the sign-up emails; being static, it keeps counting across tests in the same
     * JVM.
     */
    private static int accounts;

    @Before
    public void standIns() throws Exception {
        // Resets the app before the folder is cleared and the servers are started, so every test
        // begins from the same state.
        AppHarness.resetApp();
        // Other test classes leave videos in the PC's folder (another "beach" among them): it starts with these only.
        Path root = VIDEOS.toPath();
        VIDEOS.mkdirs();
        // Files.walk yields the root itself, which the filter keeps. It also keeps any path whose
        // relative name starts with ".". Reverse order puts "Holiday/beach.mp4" before "Holiday",
        // so each folder is already empty when File.delete reaches it.
        try (Stream<Path> left = Files.walk(root)) {
            left.filter(f -> !f.equals(root) && !root.relativize(f).toString().startsWith("."))
                    .sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
        AppHarness.startStandIns();
        // The folder and the two files below are the only videos the tests expect. The
        // 300,000-byte size of beach.mp4 is what the download test waits for.
        new File(VIDEOS, "Holiday").mkdirs();
        Files.write(new File(VIDEOS, "Holiday/beach.mp4").toPath(), new byte[300_000]);
        Files.write(new File(VIDEOS, "talk.mp4").toPath(), new byte[200_000]);
    }

    /** The app's own sign-out, so the next test starts signed out (the app's singletons outlive a test). */
    @After
    public void signOut() {
        // Calls logout only when a user is signed in; the test with no sign-up and the sign-out
        // test end signed out.
        if (UserManager.getInstance().isLogin()) {
            UserManager.getInstance().logout();
        }
    }

    /** From the launcher, signed out, on the home Wi-Fi; answers the main screen (the sign-in screen comes next). */
    private static MainActivity launch() {
        // Sets this preference before the launcher starts, so the launcher reads the value it will
        // use.
        AppPref.setPref("rp_on_boarding_passed", true);
        // The phone is on the home Wi-Fi, with free space, and its user has let the app read media.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Points Environment's external storage at the public directory that
        // getExternalStoragePublicDirectory(null) returns.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // Registers 1,000,000 blocks for the data directory, with 500,000 free and 500,000
        // available to the app.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        // setup() runs the launcher through create, start and resume before the app is given 2.5
        // seconds to move on.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        AppHarness.run(2500);
        // The cast fails with a ClassCastException if the launcher leads anywhere but
        // MainActivity.
        return (MainActivity) AppHarness.nextActivity(2000);
    }

    /** Signs up a new account from the sign-in screen. */
    private static void signUp(LoginActivity login) {
        login.findViewById(R.id.create_account).performClick();
        SignUpActivity signUp = (SignUpActivity) AppHarness.nextActivity(2000);
        String email = "pc" + System.nanoTime() + "-" + (++accounts) + "@example.com";
        ((EditText) signUp.findViewById(R.id.et_firstname)).setText("Ann");
        ((EditText) signUp.findViewById(R.id.et_lastname)).setText("Lee");
        ((EditText) signUp.findViewById(R.id.et_email)).setText(email);
        ((EditText) signUp.findViewById(R.id.et_password)).setText("secret123");
        // The sign-up button has the id btn_login; clicking it submits the four fields set above.
        signUp.findViewById(R.id.btn_login).performClick();
        // Success is judged only by the sign-up screen finishing within 10 seconds.
        assertTrue("signed up", AppHarness.waitFor(signUp::isFinishing, 10000));
    }

    /**
     * Order matters: launch returns MainActivity first, and only then is the sign-in screen taken
     * as the next activity and used to sign up.
     */
    private static MainActivity signUpAndOpenComputer() {
        MainActivity main = launch();
        signUp((LoginActivity) AppHarness.nextActivity(2000));
        main.findViewById(R.id.navigation_computer).performClick();
        AppHarness.run(500);
        return main;
    }

    private static <T extends Fragment> T find(Activity activity, Class<T> type) {
        // The cast means this overload only works for a MainActivity.
        return find(((MainActivity) activity).getSupportFragmentManager().getFragments(), type);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        // Depth-first search that returns the first visible instance of the type. A fragment of
        // the type that is not visible is not returned, but its children are still searched. Only
        // added fragments are searched for children, because getChildFragmentManager throws for a
        // fragment that is not attached.
        for (Fragment f : fragments) {
            if (type.isInstance(f) && f.isVisible()) {
                return (T) f;
            }
            T child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    @Test
    public void signedInTheTabFindsThePcAndListsItsVideos() throws Exception {
        MainActivity main = signUpAndOpenComputer();
        // The PC page appears only once the app has found the PC, so this waits up to 20 seconds.
        assertTrue("PC page", AppHarness.waitFor(() -> find(main, PCVideoListFragment.class) != null, 20000));
        PCVideoListFragment page = find(main, PCVideoListFragment.class);
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        // Counts the adapter's items rather than laid-out rows, so rows that are not yet drawn
        // still count.
        assertTrue("videos listed", AppHarness.waitFor(() -> list.getAdapter().getItemCount() >= 2, 15000));
        AppHarness.screenshot(main, "computer-list");
        // "pc-1" is the id the PC server is started with here and at each restart.
        assertEquals("pc-1", page.getDevicePingEntity().getInstanceId());
    }

    @Test
    public void aTapStreamsTheVideoFromThePcAndClosingEndsTheSession() throws Exception {
        MainActivity main = signUpAndOpenComputer();
        RecyclerView list = videoList(main);
        // Taps the image of the first laid-out row; which video it is does not matter to this
        // test.
        list.getChildAt(0).findViewById(R.id.item_image).performClick();
        Activity player = AppHarness.nextActivity(10000);
        assertTrue(String.valueOf(player), player instanceof NativePlayerActivity);
        String url = player.getIntent().getDataString();
        // The player is given a URL on the PC server's own port, not one from the cloud.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + AppHarness.pc.port() + "/stream/"));
        // A HEAD request answers 200 while the stream session exists; status gives -1 if the
        // request fails.
        assertEquals(200, status(url));
        AppHarness.run(2000);
        AppHarness.screenshot(player, "computer-player");
        player.findViewById(R.id.btn_close).performClick();
        // Closing the player must end the session, so the same URL moves to 404 within 10 seconds.
        assertTrue("session stopped", AppHarness.waitFor(() -> status(url) == 404, 10000));
        String id = url.replaceAll(".*/stream/(\\d+).*", "$1");
        // The PC's media record for that id must now hold an access_date, showing that the
        // playback was recorded.
        assertTrue(pcGet("media_info/" + id).contains("\"access_date\":"));
    }

    @Test
    public void theItemMenuDownloadsAPcVideoIntoTheDownloadsFolder() throws Exception {
        MainActivity main = signUpAndOpenComputer();
        // Without a plan, a download opens the plans screen instead, as the signed-out test
        // checks.
        grantPlan(main);
        // The downloads folder is fixed when DownloadTask first loads (an earlier test's storage in this JVM),
        // and the app made it then.
        Field folder = DownloadTask.class.getDeclaredField("DOWNLOAD_PATH");
        folder.setAccessible(true);
        // mkdirs only returns false when the folder already exists, so running it twice is
        // harmless.
        new File(String.valueOf(folder.get(null))).mkdirs();
        RecyclerView list = videoList(main);
        View row = rowTitled(list, "beach");
        ((View) row.findViewById(R.id.item_more).getParent()).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                main.getString(R.string.menu_more_options_sync_from_computer));
        // The path is joined without a separator, so DOWNLOAD_PATH has to end in one, for example
        // "…/Download/" + "PC-" + name + "/beach.mp4".
        File file = new File(folder.get(null) + "PC-" + find(main, PCVideoListFragment.class)
                .getDevicePingEntity().getInstanceName() + "/beach.mp4");
        // File.length() is 0 while the file does not exist, so this waits for the full 300,000
        // bytes, not just for the file to appear.
        assertTrue(file.getPath(), AppHarness.waitFor(() -> file.length() == 300_000, 20000));
        // The host's media scanner records the file; the Phone tab takes it from the scan's answer.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
    }

    @Test
    public void theItemMenuUploadsAPhoneVideoToThePcInChunks() throws Exception {
        File uploaded = new File(VIDEOS, "clip.rmvb");
        // Starts the length check below from zero, even if an earlier run left a clip.rmvb behind.
        uploaded.delete();
        // 2,500,001 random bytes from a fixed seed give the same content on every run. If a chunk
        // landed at the wrong offset, the equality check below would catch it, which all-zero
        // content would not.
        byte[] bytes = new byte[2_500_001];
        new java.util.Random(11).nextBytes(bytes);
        // The clip is written into the app's scan root before the app starts.
        Files.write(new File(scanRoot(), "clip.rmvb").toPath(), bytes);
        MainActivity main = signUpAndOpenComputer();
        grantPlan(main);
        // Waits for the PC page to list its videos before switching tabs, so the upload has a PC
        // to go to.
        videoList(main);
        main.findViewById(R.id.navigation_phone).performClick();
        AppHarness.run(500);
        XRecyclerView phone = find(main, PhoneVideoListFragment.class).getView().findViewById(R.id.recycler_view);
        // Two quick pulls make the Phone list scan the phone's storage again.
        phone.refresh();
        AppHarness.run(300);
        phone.refresh();
        // Waits for at least one laid-out row in the Phone list after the rescan.
        assertTrue("phone video", AppHarness.waitFor(() -> phone.getChildCount() >= 1, 15000));
        ((View) rowTitled(phone, "clip").findViewById(R.id.item_more).getParent()).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                main.getString(R.string.menu_more_options_uploadtopc));
        // Waits up to 30 seconds for the PC's copy to reach full length; the byte comparison on
        // the next line then checks the content.
        assertTrue("on the PC", AppHarness.waitFor(() -> uploaded.length() == bytes.length, 30000));
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(uploaded.toPath())));
        // The PC's media listing must also record the new file by name, not just hold it on disk.
        assertTrue(pcGet("media_info").contains("\"file_name\":\"clip.rmvb\""));
    }

    @Test
    public void theItemMenuSharesAPcVideoOnceDownloaded() throws Exception {
        MainActivity main = signUpAndOpenComputer();
        RecyclerView list = videoList(main);
        ((View) rowTitled(list, "talk").findViewById(R.id.item_more).getParent()).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                main.getString(R.string.menu_more_options_share));
        // A one-element array lets the lambda store the intent, because a lambda can only capture
        // variables that are effectively final.
        Intent[] chooser = new Intent[1];
        // getNextStartedActivity takes each started intent off the queue, so polling stops at the
        // first one that appears. That first intent should be the chooser.
        assertTrue("shared", AppHarness.waitFor(() -> (chooser[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null, 20000));
        // The chooser carries the real ACTION_SEND intent in its EXTRA_INTENT extra.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream's URI must name the "talk" video, which shows the downloaded file was
        // the one shared.
        assertTrue(String.valueOf(send.getExtras()), String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)).contains("talk"));
    }

    @Test
    public void signedOutTheTabAsksToSignInAndWithoutAPlanADownloadGoesToThePlans() throws Exception {
        MainActivity main = launch();
        // The sign-in screen is opened after the main screen. The tab is checked while that screen
        // is still open, before signing up.
        LoginActivity login = (LoginActivity) AppHarness.nextActivity(2000);
        main.findViewById(R.id.navigation_computer).performClick();
        AppHarness.run(500);
        // While signed out, the Computer tab shows the sign-in fragment inside the main screen.
        assertTrue(find(main, LoginFragment.class) != null);

        // Signs up on the sign-in screen opened at launch. No plan is granted afterward, so the
        // download must be refused.
        signUp(login);
        RecyclerView list = videoList(main);
        ((View) rowTitled(list, "beach").findViewById(R.id.item_more).getParent()).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                main.getString(R.string.menu_more_options_sync_from_computer));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The next started activity must be the plans screen; only its class name is checked.
        assertTrue(String.valueOf(next), next.getComponent().getClassName().contains("PricePlan"));
        AppHarness.run(2000);
        // Even 2 seconds later, nothing may exist under the app's default location for this PC's
        // beach.mp4.
        assertTrue(!new File(FileUtil.getAPPDefaultLocation() + "PC-" + find(main, PCVideoListFragment.class)
                .getDevicePingEntity().getInstanceName() + "/beach.mp4").exists());
    }

    @Test
    public void withThePcOffTheTabSaysSoAndRetryFindsItOnceItIsBack() throws Exception {
        // The port is saved so the server can be restarted on the same port, keeping the address
        // the cloud gives for the PC valid.
        int port = AppHarness.pc.port();
        AppHarness.pc.stop();
        // Declared outside the try so the steps after the finally block can use them.
        MainActivity main;
        View page;
        try {
            main = signUpAndOpenComputer();
            assertTrue("no-PC page", AppHarness.waitFor(() -> find(main, MyComputerFragment.class) != null, 20000));
            page = find(main, MyComputerFragment.class).getView();
            // The cloud lists the PC, but it does not answer: the page names it and tells how to reach it.
            TextView text = page.findViewById(R.id.content_ph_1);
            // The expected text is the format string filled with "PC"; it must match the view's
            // text exactly.
            String named = main.getString(R.string.your_computer_list_empty_1, "PC");
            assertTrue(String.valueOf(text.getText()), AppHarness.waitFor(() -> named.contentEquals(text.getText()), 20000));
            AppHarness.screenshot(main, "computer-not-found");
            // Out of reach at home, the PC is asked through the cloud to start its relay.
            String email = UserManager.getInstance().getUser().getEmail();
            // Polls the cloud's messages for this user until a start_relay request for the default
            // PC shows up.
            assertTrue("relay", AppHarness.waitFor(() -> AppHarness.cloud.messages(email)
                    .contains(CloudServer.DEFAULT_PC_ID + ":start_relay"), 15000));
            page.findViewById(R.id.learn_more).performClick();
            Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Only the end of the help link's URL is checked.
            assertTrue(String.valueOf(help), help.getDataString().endsWith("/help/my-computer"));
        } finally {
            // Restarts the PC server even if an assertion above fails, so later tests still find
            // "pc-1" serving VIDEOS.
            AppHarness.pc = PcServer.start(port, VIDEOS, "pc-1");
        }
        // With the server back, Try must lead to the video list, and videoList asserts that it
        // does.
        page.findViewById(R.id.btn_try).performClick();
        videoList(main);
    }

    @Test
    public void signingOutWhileThePcWasNeverReachedEndsTheSession() throws Exception {
        int port = AppHarness.pc.port();
        AppHarness.pc.stop();
        try {
            MainActivity main = signUpAndOpenComputer();
            assertTrue("no-PC page", AppHarness.waitFor(() -> find(main, MyComputerFragment.class) != null, 20000));
            // The menu button opens a popup, and pickPopupItem taps the Preferences entry by its
            // title.
            main.findViewById(R.id.btn_menu).performClick();
            pickPopupItem(main.getString(R.string.preferences));
            Activity settings = AppHarness.nextActivity(2000);
            settings.findViewById(R.id.settings_sign_out).performClick();
            assertTrue("signed out", AppHarness.waitFor(() -> !UserManager.getInstance().isLogin(), 10000));
            // After sign-out, the Computer tab must go back to the sign-in fragment within 5
            // seconds.
            assertTrue(AppHarness.waitFor(() -> find(main, LoginFragment.class) != null, 5000));
        } finally {
            AppHarness.pc = PcServer.start(port, VIDEOS, "pc-1");
        }
    }

    @Test
    public void aPcWithAnAppOlderThan21ShowsTheUpdateTextInsteadOfItsVideos() throws Exception {
        // "2.0" is below the 2.1 that the finally block restores, so the app should treat this PC
        // as too old.
        AppHarness.pc.version = "2.0";
        try {
            MainActivity main = signUpAndOpenComputer();
            assertTrue("PC page", AppHarness.waitFor(() -> find(main, PCVideoListFragment.class) != null, 20000));
            String name = find(main, PCVideoListFragment.class).getDevicePingEntity().getInstanceName();
            View page = find(main, PCVideoListFragment.class).getView();
            TextView text = page.findViewById(R.id.empty_text);
            // The PC's name fills both placeholders. Only the start of the text is compared, so
            // text after the message is allowed.
            String update = main.getString(R.string.pc_uncompatible_message, name, name);
            assertTrue("update text", AppHarness.waitFor(() -> String.valueOf(text.getText()).startsWith(update), 15000));
            assertEquals(View.VISIBLE, page.findViewById(R.id.empty_layout).getVisibility());
            AppHarness.screenshot(main, "computer-old-pc");
            // No video rows may be laid out while the update text is shown.
            assertEquals(0, ((RecyclerView) page.findViewById(R.id.recycler_view)).getChildCount());
        } finally {
            AppHarness.pc.version = "2.1";
        }
    }

    @Test
    public void browseThePcLibrarySortedSearchedByFavouriteAndByFolder() throws Exception {
        MainActivity main = signUpAndOpenComputer();
        RecyclerView list = videoList(main);
        // The sort and folder options belong to the parent of ComputerFragment, not to the list
        // page itself.
        View tab = find(main, ComputerFragment.class).getParentFragment().getView();
        tab.findViewById(R.id.option_sort).performClick();
        pickPopupItem(main.getString(R.string.menu_sort_name));
        // Sorting by name gives "beach" then "talk", whatever order the list had before.
        assertTrue(AppHarness.waitFor(() -> List.of("beach", "talk").equals(titles(list)), 5000));
        assertEquals(main.getString(R.string.menu_sort_name), ((TextView) tab.findViewById(R.id.option_sort)).getText().toString());

        main.findViewById(R.id.btn_search).performClick();
        ((EditText) main.findViewById(R.id.search_input)).setText("ta");
        assertTrue(AppHarness.waitFor(() -> List.of("talk").equals(titles(list)), 5000));
        main.findViewById(R.id.search_back).performClick();
        // Leaving search brings both videos back.
        assertTrue(AppHarness.waitFor(() -> titles(list).size() == 2, 5000));

        // Marks "beach" as a favourite. The first favourite toggle then shows only favourites, and
        // the second turns the filter off again.
        rowTitled(list, "beach").findViewById(R.id.item_favorite).performClick();
        main.findViewById(R.id.btn_favorite).performClick();
        assertTrue(AppHarness.waitFor(() -> List.of("beach").equals(titles(list)), 5000));
        main.findViewById(R.id.btn_favorite).performClick();

        // Folder mode lists the PC folder's own videos under its name, and Holiday's apart.
        tab.findViewById(R.id.option_folder).performClick();
        // Folder mode shows two rows: one for the videos that sit directly in the PC folder, and
        // one for Holiday.
        assertTrue(AppHarness.waitFor(() -> titles(list).contains("Holiday") && titles(list).size() == 2, 5000));
        AppHarness.screenshot(main, "computer-folders");
        // Folder rows carry their name in item_folder_title, so the three-argument rowTitled is
        // used here.
        rowTitled(list, R.id.item_folder_title, "Holiday").findViewById(R.id.item_folder_title).performClick();
        assertTrue(AppHarness.waitFor(() -> List.of("beach").equals(titles(list)), 5000));
        // folder_back returns from Holiday to the two folder rows.
        main.findViewById(R.id.folder_back).performClick();
        assertTrue(AppHarness.waitFor(() -> titles(list).contains("Holiday") && titles(list).size() == 2, 5000));
    }

    @Test
    public void withTwoPcsTheTitleChoosesWhichPcsVideosShow() throws Exception {
        File folder = new File(AppHarness.WORK, "pc2-videos");
        folder.mkdirs();
        Files.write(new File(folder, "river.mp4").toPath(), new byte[100_000]);
        // Started on port 0, and its real port is read back through port() for the cloud entry.
        PcServer pc2 = PcServer.start(0, folder, "pc-2");
        // Registers the second PC with the cloud under its address, so the app finds two PCs.
        AppHarness.cloud.addPc("127.0.0.1:" + pc2.port(), "pc-2");
        try {
            MainActivity main = signUpAndOpenComputer();
            RecyclerView first = videoList(main);
            String shown = find(main, PCVideoListFragment.class).getDevicePingEntity().getInstanceId();
            main.getTitleTextView().performClick();
            AppHarness.run(200);
            android.widget.ListView items = (android.widget.ListView) withType(shadowOf(RuntimeEnvironment.getApplication())
                    .getLatestPopupWindow().getContentView(), android.widget.ListView.class);
            // The chooser is the latest popup. The test waits until both PCs are listed, because
            // the second one may be found later.
            assertTrue("both PCs in the chooser", AppHarness.waitFor(() -> items.getAdapter().getCount() == 2, 20000));
            // Menu items keep the order the PCs were found in; the first found is the page shown.
            items.performItemClick(null, 1, 1);
            // Waits until the shown page belongs to a different PC than the one shown first.
            assertTrue(AppHarness.waitFor(() -> !shown.equals(find(main, PCVideoListFragment.class).getDevicePingEntity().getInstanceId()), 5000));
            RecyclerView list = find(main, PCVideoListFragment.class).getView().findViewById(R.id.recycler_view);
            // Whichever PC was shown first, the other one's videos are expected: river for pc-2,
            // or beach and talk for pc-1.
            List<String> expected = shown.equals("pc-2") ? List.of("beach", "talk") : List.of("river");
            assertTrue("the other PC's videos", AppHarness.waitFor(() -> titles(list).containsAll(expected)
                    && titles(list).size() == expected.size(), 15000));
        } finally {
            // Runs even if an assertion fails: removes pc-2 from the cloud, then stops its server,
            // so other tests see only pc-1.
            AppHarness.cloud.addPc(null, "pc-2");
            pc2.stop();
        }
    }

    /**
     * Reads only laid-out rows, in screen order. A row whose folder_layout is visible gives its
     * folder title; any other row gives item_title. Rows with neither are skipped.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View folder = row.findViewById(R.id.folder_layout);
            TextView title = row.findViewById(folder != null && folder.getVisibility() == View.VISIBLE
                    ? R.id.item_folder_title : R.id.item_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** Picks an item of the popup menu that the app showed last, by its title. */
    private static void pickPopupItem(String title) {
        // Gives the popup 200 ms to appear before reading the latest one.
        AppHarness.run(200);
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView items = (android.widget.ListView) withType(popup.getContentView(), android.widget.ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The popup's adapter holds MenuItems, so titles are compared as strings.
            if (title.equals(String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                items.performItemClick(null, i, i);
                AppHarness.run(300);
                return;
            }
        }
        // Fails the test when no item has that title.
        throw new AssertionError(title + " not in the popup");
    }

    /**
     * Depth-first search that also checks the view itself and returns the first match, or null.
     * The loop condition tests for a ViewGroup on each pass, so a leaf view has no children to
     * visit.
     */
    private static View withType(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withType(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The folder the app's scan of the phone's storage starts from (fixed when the app first scans). */
    private static File scanRoot() throws Exception {
        // Reads the private static ROOT by reflection. It is created here because the app may not
        // have made it yet.
        Field root = ScanEngine.class.getDeclaredField("ROOT");
        root.setAccessible(true);
        File dir = (File) root.get(null);
        dir.mkdirs();
        return dir;
    }

    /** Grants the signed-in user a plan through the cloud stand-in and waits until the app knows it. */
    private static void grantPlan(MainActivity main) {
        AppHarness.cloud.grantPlan(UserManager.getInstance().getUser().getEmail());
        // Waits up to 40 seconds for the app's user record to show the plan granted through the
        // cloud.
        assertTrue("plan seen", AppHarness.waitFor(() -> UserManager.getInstance().getUser().isPremium(), 40000));
    }

    private static View rowTitled(RecyclerView list, String title) {
        return rowTitled(list, R.id.item_title, title);
    }

    /**
     * Returns the first laid-out row whose view with this id holds exactly the title. Rows that
     * are scrolled away are not searched, and a missing row fails the test.
     */
    private static View rowTitled(RecyclerView list, int textId, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Clicks the clickable view that holds the given text. */
    private static void clickText(View root, String text) {
        // Waits 300 ms so the dialog's views exist, then climbs from the matching text view to its
        // nearest clickable ancestor.
        AppHarness.run(300);
        View view = withText(root, text);
        while (view != null && !view.isClickable()) {
            view = (View) view.getParent();
        }
        // Fails when no view holds the text.
        assertTrue("no " + text, view != null);
        view.performClick();
        AppHarness.run(300);
    }

    private static View withText(View view, String text) {
        // contentEquals compares the text itself, so styled text matches as well as a plain
        // String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first page's video list once it shows the PC's videos. */
    private static RecyclerView videoList(MainActivity main) {
        assertTrue("PC page", AppHarness.waitFor(() -> find(main, PCVideoListFragment.class) != null, 20000));
        RecyclerView list = find(main, PCVideoListFragment.class).getView().findViewById(R.id.recycler_view);
        // Waits for at least two laid-out rows, meaning both of the PC's videos are drawn.
        assertTrue("videos listed", AppHarness.waitFor(() -> list.getChildCount() >= 2, 15000));
        return list;
    }

    private static int status(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // HEAD reads only the status code. Any exception, such as a refused connection, gives
            // -1, so a poll for 404 simply keeps trying.
            c.setRequestMethod("HEAD");
            return c.getResponseCode();
        } catch (Exception e) {
            return -1;
        }
    }

    /** GETs a library path of the PC stand-in with the headers it checks (it accepts any user). */
    private static String pcGet(String path) throws Exception {
        // PcServer.BASE comes before the library path, for example BASE + "media_info/42".
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHarness.pc.port()
                + PcServer.BASE + path).openConnection();
        c.setRequestProperty("ServerID", "pc-1");
        // The Date header uses RFC 1123 format in UTC.
        c.setRequestProperty("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        c.setRequestProperty("Authorization", "test");
        // Status codes of 400 and up are read from the error stream, so the caller gets the body
        // whether or not the request succeeded.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
