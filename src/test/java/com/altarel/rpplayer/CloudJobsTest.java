/*
 * Runs the Cloud tab's jobs end to end from the launcher: sign-in and plan gating, browsing with
 * sort, search and favourites, streaming with resume offsets, upload, download, share, delete,
 * multi-select and the order of upload checks. Each test starts the harness services, reports
 * Wi-Fi as the network and signs up with a fresh email. After each test, the app signs out, the
 * app's singletons are dropped, and the test fails on any exception its background threads threw.
 * Helpers act as the user's second device over HTTP: they log in with Basic auth, then upload in
 * steps (init, data, optional thumbnail, commit). The app sees those items only through its own
 * requests. View lookups go through the nav host's child fragments, so a tab must have been opened
 * before its views are read.
 */
package com.altarel.rpplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.EditText;
import android.widget.TextView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.ui.activity.LauncherActivity;
import com.altarel.rpplayer.ui.activity.LoginActivity;
import com.altarel.rpplayer.ui.activity.MainActivity;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.ui.activity.PricePlanActivity;
import com.altarel.rpplayer.ui.activity.SignUpActivity;
import com.altarel.rpplayer.sync.VideoSyncHandler;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.ui.fragment.cloud.MainCloudFragment;
import com.altarel.rpplayer.ui.fragment.phone.MainPhoneFragment;


import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The Cloud tab's jobs, run from the launcher against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudJobsTest {
    /**
     * The device storage root sits under the build folder. It is made absolute so the host's
     * storage and the File checks agree whatever the working folder is.
     */
    private static final File SDCARD = new File("target/app-run/sdcard12").getAbsoluteFile();
    /**
     * Counts sign-ups across the JVM; together with nanoTime it keeps every test's email
     * different.
     */
    private static int accounts;
    /**
     * A copy-on-write list, because background threads add to it while the test thread copies and
     * clears it.
     */
    private static final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    private String email;
    /**
     * The controller is kept so backToMain can replay pause and resume on the main screen.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
        // Starts on Wi-Fi; only the upload-guards test switches to cellular, to reach the prompt
        // for cellular data.
        wifi(true);
        // In place of the analytics SDK's handler, which ends the JVM: a test fails on its own threads' exceptions.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        email = "cloud" + System.nanoTime() + "_" + (++accounts) + "@example.com";
    }

    /** The phone's active network: Wi-Fi, or else cellular data (the host's default). */
    private static void wifi(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A connected network of type Wi-Fi or mobile, subtype 0, marked available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The app's singletons outlive a test here (one JVM), holding the last test's database and screens: each test
     * signs out as the app does, then the singletons are dropped as a new app process would start without them.
     */
    @After
    public void signOutAndDropSingletons() throws Exception {
        // Lets pending main-thread work finish before signing out.
        AppHarness.run(300);
        if (UserManager.getInstance().isLogin()) {
            // logout runs only for a signed-in user; tests that stop before signing up skip it.
            UserManager.getInstance().logout();
        }
        AppHarness.run(300);
        // The list is copied and cleared before the assertion, so the next test starts empty even
        // if this test fails here.
        List<Throwable> thrown = new ArrayList<>(uncaught);
        uncaught.clear();
        AppHarness.dropSingletons();
        // Runs last, so a failure here still leaves the singletons dropped.
        assertEquals(List.of(), thrown);
    }

    /** Launcher → MainActivity (onboarding done) → the first-run sign-in is skipped → the Cloud tab. */
    private void openCloudTab() {
        // Marks onboarding as passed, so the launcher goes straight to MainActivity.
        AppPref.setPref("rp_on_boarding_passed", true);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // 2500 ms lets the launcher's splash run out and start the next screen.
        AppHarness.run(2500);
        // The host records a started activity instead of launching it, so MainActivity is built
        // here from the recorded intent.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        mainController = Robolectric.buildActivity(MainActivity.class, start).setup();
        main = mainController.get();
        // On first run MainActivity opens the sign-in screen over itself.
        Activity login = AppHarness.nextActivity(2000);
        assertTrue(String.valueOf(login), login instanceof LoginActivity);
        login.findViewById(R.id.layout_skip).performClick();
        // Empties the queue of started intents, so later checks see only what the test's own steps
        // start.
        drainStarted();
        backToMain();
        // The Cloud tab is reached through the bottom navigation, as a user would reach it.
        main.findViewById(R.id.navigation_cloud).performClick();
        AppHarness.run(500);
    }

    /** Signs up through the Cloud tab's create-account link. */
    private void signUp() {
        // The create-account link is the signed-out Cloud tab's path into sign-up.
        cloud(R.id.create_account).performClick();
        Activity signUp = AppHarness.nextActivity(2000);
        assertTrue(String.valueOf(signUp), signUp instanceof SignUpActivity);
        type(signUp, R.id.et_firstname, "Ann");
        type(signUp, R.id.et_lastname, "Lee");
        type(signUp, R.id.et_email, email);
        type(signUp, R.id.et_password, "secret123");
        signUp.findViewById(R.id.btn_login).performClick();
        // The sign-up screen finishes only once the account exists; this waits up to 10 s for
        // that.
        assertTrue(AppHarness.waitFor(signUp::isFinishing, 10000));
        backToMain();
        // Gives the Cloud tab time to load for the new user.
        AppHarness.run(1000);
    }

    /** Signs up in the Cloud tab, then the test grants a plan and the status poll lets the app see it. */
    private void signUpWithPlan() {
        signUp();
        AppHarness.cloud.grantPlan(email);
        // Once the app sees the plan, the tab shows its empty layout or its list instead of the
        // buy prompt.
        assertTrue(AppHarness.waitFor(() -> shown(R.id.empty_layout) || shown(R.id.recycler_view), 10000));
    }

    /** Another of the user's devices puts a video (with its thumbnail) into the library through the service's HTTP calls. */
    private String uploadFromAnotherDevice(String name, int size) throws Exception {
        return uploadFromAnotherDevice(name, size, true);
    }

    private String uploadFromAnotherDevice(String name, int size, boolean thumbnail) throws Exception {
        // Every upload step carries the second device's token, so the items land in the same
        // user's library.
        String token = otherDevice();
        // The init call returns the upload_id that ties the later steps together.
        String id = call("POST", "media", "/v2/media_files/init?chunked=true&multiple=true", token,
                ("{\"file_name\":\"" + name + "\",\"file_size\":" + size + "}").getBytes(StandardCharsets.UTF_8))
                .get("upload_id").getAsString();
        // The whole file goes in one chunk at offset 0; its bytes are all zero, and only its size
        // matters.
        call("POST", "media", "/v2/media_files?offset=0&upload_id=" + id, token, new byte[size]);
        if (thumbnail) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // A 32 by 18 JPEG is enough to give the item an image.
            Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            call("POST", "media", "/v2/media_files/images?upload_id=" + id, token, jpeg.toByteArray());
        }
        // Commit ends the upload and returns the new library item's id, which tests later use to
        // check offsets and deletions.
        return call("POST", "media", "/v2/media_files/commit?upload_id=" + id, token, "{}".getBytes(StandardCharsets.UTF_8))
                .get("id").getAsString();
    }

    /** Signs in on another device of the user's and gives its token header. */
    private String otherDevice() throws Exception {
        // The Basic credentials are base64 of email:password, the pair that signUp typed.
        String basic = Base64.getEncoder().encodeToString((email + ":secret123").getBytes(StandardCharsets.UTF_8));
        JsonObject user = call("POST", "users", "/v1/users/login", "Basic " + basic,
                "{\"device_id\":\"tablet-12\",\"device_name\":\"Tablet\"}".getBytes(StandardCharsets.UTF_8));
        // The returned token goes into a "Token" header for every later call.
        return "Token " + user.get("user_token").getAsString();
    }

    /** A library item as the service holds it. */
    private JsonObject cloudItem(String id) throws Exception {
        return call("GET", "media", "/v2/media_info/" + id, otherDevice(), null);
    }

    /**
     * Matches rows by adapter position because RecyclerView reuses its children; only laid-out
     * rows can be found.
     */
    private View row(int position) {
        RecyclerView list = cloud(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAdapterPosition(list.getChildAt(i)) == position) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + position);
    }

    private static JsonObject call(String method, String endpoint, String path, String auth, byte[] body) throws Exception {
        // endpoint selects the service host, "media" or "users", and path picks the call.
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + endpoint + ".mediacloud.example" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", auth);
        if (body != null) {
            // setDoOutput must come before getOutputStream, or the request cannot carry a body.
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        // Any answer outside 2xx fails the test with its path and code; the second getResponseCode
        // returns the cached status.
        assertTrue(path + " " + c.getResponseCode(), c.getResponseCode() / 100 == 2);
        try (InputStream in = c.getInputStream()) {
            // Every call here expects a JSON object as its body.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Puts videos on the device's storage (emptied first: it outlives a run) and lets the app read it. */
    private static void phoneVideos(String... paths) throws Exception {
        if (SDCARD.exists()) {
            try (Stream<Path> files = Files.walk(SDCARD.toPath())) {
                // Reverse order deletes each file before its folder, so every folder is empty when
                // deleted.
                files.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        // The app scans only with the media read permissions it would request on a phone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO);
        for (String path : paths) {
            File file = new File(SDCARD, path);
            file.getParentFile().mkdirs();
            // 300 KiB plus the path's length; for example, "Movies/Holiday.rmvb" (19 chars) gives
            // 307219 bytes, which the used-storage checks compare against.
            Files.write(file.toPath(), new byte[300 * 1024 + path.length()]);
        }
    }

    /** The Phone tab's list once its scan (as its double pull starts it) shows n videos. */
    private RecyclerView phoneList(int n) {
        main.findViewById(R.id.navigation_phone).performClick();
        // Starts the same scan that the tab's pull-to-refresh would start.
        VideoSyncHandler.getInstance(main).refresh();
        assertTrue(AppHarness.waitFor(() -> {
            RecyclerView list = tab(MainPhoneFragment.class, R.id.recycler_view);
            // Waits until the list is on screen and holds exactly n rows.
            return list != null && list.isShown() && list.getChildCount() == n;
        }, 10000));
        return tab(MainPhoneFragment.class, R.id.recycler_view);
    }

    /** Picks an entry of the item menu (RPListDialog) that the app showed last. */
    private static void pickMenuItem(int text) {
        // Lets the dialog show and lay out its rows.
        AppHarness.run(200);
        RecyclerView items = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_recycle_view);
        for (int i = 0; i < items.getChildCount(); i++) {
            // Menu rows are matched by their displayed text, taken from the string resource.
            if (((TextView) items.getChildAt(i).findViewById(R.id.item_text)).getText().toString().equals(items.getContext().getString(text))) {
                items.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + items.getContext().getString(text));
    }

    /** The row texts (view textId) that a list's adapter shows by position. */
    @SuppressWarnings("unchecked")
    private static List<String> titles(RecyclerView list, int textId) {
        List<String> titles = new ArrayList<>();
        // The adapter type is unchecked, hence the annotation.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Binds each position into a fresh holder, so rows the list has not laid out still
            // yield their titles.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            String title = ((TextView) holder.itemView.findViewById(textId)).getText().toString();
            titles.add(title);
        }
        return titles;
    }

    /** The titles that the Cloud list's adapter shows, by position (none while the list is hidden). */
    private List<String> titles() {
        // Gives an empty list while the list is hidden, so waits on a count keep polling instead
        // of reading stale rows.
        return shown(R.id.recycler_view) ? titles(cloud(R.id.recycler_view), R.id.item_title) : new ArrayList<>();
    }

    /** Picks an item of the popup menu that the app showed last, by its title. */
    private static void pickPopupItem(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's content view wraps its ListView, which is found by search.
        ListView items = findList(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                // Clicks by position, with position as the id and no row view.
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    private static ListView findList(View view) {
        // A depth-first search that returns the first ListView in the tree, or null when there is
        // none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The screen that another one covered comes back once that one finishes, as the system does it. */
    private void backToMain() {
        // Pausing and resuming replays what the system does when the covering screen finishes.
        mainController.pause().resume();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void drainStarted() {
        // Each call removes the intent it returns, so the loop ends once the queue is empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** A view of the Cloud tab (each tab has its own sort label, list and prompts). */
    private <T extends View> T cloud(int id) {
        return tab(MainCloudFragment.class, id);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T tab(Class<? extends Fragment> type, int id) {
        // The tabs are child fragments of the nav host, and the first one of the given type is
        // used.
        for (Fragment tab : main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getFragments()) {
            if (type.isInstance(tab)) {
                // The cast is unchecked, so the caller's view type must match the view's id.
                return (T) tab.getView().findViewById(id);
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private static boolean shown(Activity activity, int id) {
        // Checks only this view's own visibility, unlike isShown, which also checks every
        // ancestor.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean shown(int id) {
        // Null when the tab has no view of that id; the view counts as shown only if its ancestors
        // are visible too.
        View view = cloud(id);
        return view != null && view.isShown();
    }

    @Test
    public void gatesSignedOutSignedInThenPlan() throws Exception {
        openCloudTab();
        AppHarness.screenshot(main, "cloud-signed-out");
        // Signed out, the tab shows the sign-in prompt text.
        assertEquals(main.getString(R.string.login_cloud_content), ((TextView) cloud(R.id.comment)).getText().toString());
        assertTrue(shown(R.id.comment));
        signUp();
        AppHarness.screenshot(main, "cloud-no-plan");
        // Signed in but without a plan, the tab offers the buy button.
        assertTrue(shown(R.id.btn_buy));
        cloud(R.id.btn_buy).performClick();
        Intent plan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PricePlanActivity.class.getName(), plan.getComponent().getClassName());
        // The plan screen gets its origin in the "from" extra; this path passes 4.
        assertEquals(4, plan.getIntExtra("from", -1));
    }

    @Test
    public void browseSortSearchAndFavourites() throws Exception {
        openCloudTab();
        signUpWithPlan();
        assertTrue(shown(R.id.empty_layout));
        uploadFromAnotherDevice("Beach.mp4", 3000);
        uploadFromAnotherDevice("Alps.mp4", 1000);
        uploadFromAnotherDevice("Cats.mp4", 2000);
        assertTrue(AppHarness.waitFor(() -> titles().size() == 3, 10000));
        // Sorted before comparing, because the list's order is not set until a sort is picked.
        assertEquals(List.of("Alps", "Beach", "Cats"), titles().stream().sorted().collect(Collectors.toList()));

        cloud(R.id.option_sort).performClick();
        // The sort is picked from the popup by its displayed name.
        pickPopupItem(main.getString(R.string.menu_sort_name));
        AppHarness.run(300);
        assertEquals(List.of("Alps", "Beach", "Cats"), titles());
        // The sort label shows the chosen sort's name.
        assertEquals(main.getString(R.string.menu_sort_name), ((TextView) cloud(R.id.option_sort)).getText().toString());

        main.findViewById(R.id.btn_search).performClick();
        ((EditText) main.findViewById(R.id.search_input)).setText("a");
        AppHarness.run(300);
        // "a" keeps all three titles, including Alps, so the match ignores case.
        assertEquals(List.of("Alps", "Beach", "Cats"), titles());
        ((EditText) main.findViewById(R.id.search_input)).setText("ca");
        AppHarness.run(300);
        // "ca" keeps only Cats; Beach holds "ac", not "ca".
        assertEquals(List.of("Cats"), titles());
        ((EditText) main.findViewById(R.id.search_input)).setText("");
        // An empty query brings back the full list.
        AppHarness.run(300);

        RecyclerView list = cloud(R.id.recycler_view);
        // In name order, child 1 is Beach, which is marked as a favourite.
        list.getChildAt(1).findViewById(R.id.item_favorite).performClick();
        main.findViewById(R.id.btn_favorite).performClick();
        AppHarness.run(300);
        // The favourites filter leaves only Beach.
        assertEquals(List.of("Beach"), titles());
        AppHarness.screenshot(main, "cloud-favourites");
    }

    @Test
    public void streamACloudVideoAndSendItsResumeOffsetBack() throws Exception {
        // The host player reports every source as 60000 ms long and ready with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        openCloudTab();
        signUpWithPlan();
        // A video with no image, as the app's own uploads are where the phone has no thumbnail for them.
        String id = uploadFromAnotherDevice("Trip.mp4", 4000, false);
        assertTrue(AppHarness.waitFor(() -> titles().size() == 1, 10000));
        // Tapping the thumbnail starts the player with the cloud item.
        row(0).findViewById(R.id.item_image).performClick();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The player is started with a wait token among its extras.
        assertTrue(start.hasExtra("nativeplayer.wait.token"));
        // The recorded intent is launched by hand, like the other started screens here.
        Activity player = AppHarness.launch(start);
        assertTrue(player instanceof NativePlayerActivity);
        // The player hides its thumbnail once playback begins.
        assertTrue(AppHarness.waitFor(() -> !shown(player, R.id.image_thumbnail), 10000));
        assertTrue(!player.isFinishing());
        // The host creates no surfaces by itself, so the player's callbacks are fired here.
        surfaceCreated(player.findViewById(R.id.surface_view));
        // Waits up to 5 s for the service to hold the offset 1 for the item.
        assertTrue(AppHarness.waitFor(() -> cloudItemOffset(id) == 1, 5000));
        AppHarness.screenshot(player, "cloud-player");
        // Lets 3000 ms of playback run on the host's clock.
        AppHarness.run(3000);
        player.findViewById(R.id.btn_close).performClick();
        backToMain();
        AppHarness.waitFor(() -> cloudItemOffset(id) >= 2000, 5000);
        // After the close, the offset sent back is at least 2000 within the 3000 ms that ran.
        assertTrue(AppHarness.waitFor(() -> cloudItemOffset(id) >= 2000, 5000));
    }

    /** The host makes the surfaces of a view tree, as a phone's window system would once they show. */
    private static void surfaceCreated(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            // The callbacks are copied first, so the loop stays valid if a callback adds or
            // removes another.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        // Recurses through every child, so surfaces nested anywhere in the tree are created.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            surfaceCreated(((ViewGroup) view).getChildAt(i));
        }
    }

    private long cloudItemOffset(String id) {
        try {
            return cloudItem(id).get("resume_offset").getAsLong();
        } catch (Exception e) {
            // Wrapped in AssertionError, so the waitFor lambdas need not declare checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    @Test
    public void uploadAPhoneVideoFromItsMenu() throws Exception {
        phoneVideos("Movies/Holiday.rmvb");
        openCloudTab();
        signUpWithPlan();
        RecyclerView phone = phoneList(1);
        ((View) phone.getChildAt(0).findViewById(R.id.item_more).getParent()).performClick();
        pickMenuItem(R.string.menu_more_options_uploadtocloud);
        main.findViewById(R.id.navigation_cloud).performClick();
        // Upload runs in the background; this waits up to 20 s for the item to reach the cloud
        // list.
        assertTrue(AppHarness.waitFor(() -> titles().equals(List.of("Holiday")), 20000));
        long size = new File(SDCARD, "Movies/Holiday.rmvb").length();
        // The service's used storage equals the file's size, 307219 bytes.
        assertEquals(size, call("GET", "users", "/v1/users/me", otherDevice(), null).get("used_storage").getAsLong());
        // The app's own user record catches up with the service within 5 s.
        assertTrue(AppHarness.waitFor(() -> UserManager.getInstance().getUser().getUsedStorage() == size, 5000));
    }

    @Test
    public void downloadACloudVideoFromItsMenu() throws Exception {
        // With no paths, this only empties the storage and points the app at it.
        phoneVideos();
        // The data folder reports 1000000 blocks, of which 500000 are free and available, so the
        // download's space check passes.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        openCloudTab();
        signUpWithPlan();
        uploadFromAnotherDevice("Trip.mp4", 4000);
        assertTrue(AppHarness.waitFor(() -> titles().size() == 1, 10000));
        File file = new File(downloadsFolder(), "RealPlayer Cloud/Trip.mp4");
        // Removes a file left by an earlier test, so its length proves this download.
        file.delete();
        ((View) row(0).findViewById(R.id.item_more).getParent()).performClick();
        pickMenuItem(R.string.menu_more_options_download);
        // Once in the downloads folder, the file goes to the media scanner, whose answer brings it to the Phone tab
        // (the host's scanner records the request and gives no answer).
        assertTrue(file.getPath(), AppHarness.waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()), 20000));
        // The downloaded file has the uploaded size, 4000 bytes.
        assertEquals(4000, file.length());
        Activity centre = WebVideoJobsTest.openCentre(main);
        // The download centre row shows the title with its downloaded state.
        assertTrue(WebVideoJobsTest.rows(centre), WebVideoJobsTest.rowShows(centre, "Trip | Downloaded to this device", 5000));
        AppHarness.screenshot(centre, "cloud-download-centre");
    }

    /** The downloads folder, fixed when DownloadTask first loaded (an earlier test's storage in this JVM). */
    private static File downloadsFolder() throws Exception {
        // The private static field is read by reflection.
        Field path = DownloadTask.class.getDeclaredField("DOWNLOAD_PATH");
        path.setAccessible(true);
        // The folder is created if absent, so tests can delete files in it and wait for new ones.
        File folder = new File(String.valueOf(path.get(null)));
        folder.mkdirs();
        return folder;
    }

    @Test
    public void shareACloudVideoAndDeleteAnother() throws Exception {
        phoneVideos();
        // On a phone the downloads folder lies in the shared storage, which the share's FileProvider serves.
        ShadowEnvironment.setExternalStorageDirectory(downloadsFolder().getParentFile().getParentFile().toPath());
        openCloudTab();
        signUpWithPlan();
        String gone = uploadFromAnotherDevice("Old.mp4", 2000);
        uploadFromAnotherDevice("Kept.mp4", 3000);
        cloud(R.id.option_sort).performClick();
        pickPopupItem(main.getString(R.string.menu_sort_name));
        // In name order Kept comes before Old, so row 0 is Kept.
        assertTrue(AppHarness.waitFor(() -> titles().equals(List.of("Kept", "Old")), 10000));

        ((View) row(0).findViewById(R.id.item_more).getParent()).performClick();
        pickMenuItem(R.string.menu_more_options_share);
        // A one-element array lets the lambda hand back the intent it took from the queue.
        Intent[] chooser = new Intent[1];
        assertTrue("shared", AppHarness.waitFor(() -> (chooser[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null, 20000));
        // The chooser carries the actual SEND intent in EXTRA_INTENT.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is the downloaded Kept.mp4.
        assertTrue(String.valueOf(send.getExtras()), String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)).endsWith("Kept.mp4"));

        ((View) row(1).findViewById(R.id.item_more).getParent()).performClick();
        pickMenuItem(R.string.menu_more_options_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.delete_cloud_tips), ((TextView) confirm.findViewById(R.id.dialog_tip)).getText().toString());
        // Confirming runs the delete.
        confirm.findViewById(R.id.dialog_btn_positive).performClick();
        assertTrue(AppHarness.waitFor(() -> titles().equals(List.of("Kept")), 10000));
        assertTrue(!confirm.isShowing());
        HttpURLConnection c = (HttpURLConnection) new URL("https://media.mediacloud.example/v2/media_info/" + gone).openConnection();
        c.setRequestProperty("Authorization", otherDevice());
        // A 404 from the service shows the item was deleted on the server, not just hidden in the
        // list.
        assertEquals(404, c.getResponseCode());
    }

    @Test
    public void multiSelectDownloadTwoThenDeleteOne() throws Exception {
        phoneVideos();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        File alps = new File(downloadsFolder(), "RealPlayer Cloud/Alps.mp4");
        File beach = new File(downloadsFolder(), "RealPlayer Cloud/Beach.mp4");
        // Clears files left by earlier tests, so the lengths prove this run's downloads.
        alps.delete();
        beach.delete();
        openCloudTab();
        signUpWithPlan();
        uploadFromAnotherDevice("Alps.mp4", 1000);
        uploadFromAnotherDevice("Beach.mp4", 2000);
        String gone = uploadFromAnotherDevice("Cats.mp4", 3000);
        cloud(R.id.option_sort).performClick();
        pickPopupItem(main.getString(R.string.menu_sort_name));
        assertTrue(AppHarness.waitFor(() -> titles().equals(List.of("Alps", "Beach", "Cats")), 10000));

        // A long press starts multi-select with row 0 (Alps) selected.
        row(0).findViewById(R.id.item_layout_title).performLongClick();
        AppHarness.run(300);
        assertTrue(main.findViewById(R.id.layout_multi_select_top).isShown());
        // Selecting row 1 (Beach) makes two selected items.
        row(1).findViewById(R.id.item_selection_layout).performClick();
        assertEquals(main.getString(R.string.items_selected, "2"), ((TextView) main.findViewById(R.id.selected_text)).getText().toString());
        // The download action is reached by a touch at its centre rather than by performClick.
        tap(main, main.findViewById(R.id.layout_action_download));
        // Both files reach their uploaded sizes, 1000 and 2000 bytes.
        assertTrue(AppHarness.waitFor(() -> alps.length() == 1000 && beach.length() == 2000, 20000));
        View[] button = new View[1];
        assertTrue("snackbar", AppHarness.waitFor(() -> (button[0] = withText(main.getWindow().getDecorView(),
                main.getString(R.string.show_me_text))) != null, 5000));
        assertTrue(withText(main.getWindow().getDecorView(), main.getString(R.string.notify_downloads)) != null);
        AppHarness.screenshot(main, "cloud-batch-download");
        // Empties the queue, so the next started intent is the one from the snackbar button.
        drainStarted();
        button[0].performClick();
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The snackbar button reopens MainActivity.
        assertEquals(MainActivity.class.getName(), shown.getComponent().getClassName());
        // Starting the download also leaves multi-select.
        assertTrue(!main.findViewById(R.id.layout_multi_select_top).isShown());

        // Row 2 is Cats, whose id is kept in gone.
        row(2).findViewById(R.id.item_layout_title).performLongClick();
        AppHarness.run(300);
        main.findViewById(R.id.layout_action_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.delete_cloud_tips), ((TextView) confirm.findViewById(R.id.dialog_tip)).getText().toString());
        confirm.findViewById(R.id.dialog_btn_positive).performClick();
        assertTrue(AppHarness.waitFor(() -> titles().equals(List.of("Alps", "Beach")), 10000));
        assertTrue(!main.findViewById(R.id.layout_multi_select_top).isShown());
        HttpURLConnection c = (HttpURLConnection) new URL("https://media.mediacloud.example/v2/media_info/" + gone).openConnection();
        c.setRequestProperty("Authorization", otherDevice());
        // A 404 from the service shows Cats was deleted on the server.
        assertEquals(404, c.getResponseCode());
    }

    /** A tap at the view's place on the screen, handed to the activity's window as a finger's would be. */
    private static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The tap lands at the view's centre in window coordinates.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN then UP at the same point, 50 ms apart, with no meta keys, reads as a tap.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the click the tap caused run.
        AppHarness.run(100);
    }

    @Test
    public void multiSelectUploadOfTwoPhoneVideos() throws Exception {
        phoneVideos("Movies/One.rmvb", "Movies/Two.rmvb");
        openCloudTab();
        signUpWithPlan();
        phoneList(2);
        phoneRow("One").findViewById(R.id.item_layout_title).performLongClick();
        AppHarness.run(300);
        // Multi-select on the Phone tab shows the bottom action bar.
        assertTrue(main.findViewById(R.id.layout_multi_select_bottom).isShown());
        phoneRow("Two").findViewById(R.id.item_selection_layout).performClick();
        assertEquals(main.getString(R.string.items_selected, "2"), ((TextView) main.findViewById(R.id.selected_text)).getText().toString());
        // Uploading the selection also ends multi-select.
        main.findViewById(R.id.layout_action_upload_to_cloud).performClick();
        assertTrue(!main.findViewById(R.id.layout_multi_select_bottom).isShown());
        // Waits up to 30 s for the snackbar that follows the uploads.
        assertTrue("snackbar", AppHarness.waitFor(() -> withText(main.getWindow().getDecorView(),
                main.getString(R.string.notify_uploads_cloud)) != null, 30000));
        main.findViewById(R.id.navigation_cloud).performClick();
        // Sorted, because the list's order is not fixed for this check.
        assertTrue(AppHarness.waitFor(() -> titles().stream().sorted().collect(Collectors.toList()).equals(List.of("One", "Two")), 10000));
        // Each file is 307215 bytes (15-character path), so 614430 in all.
        long size = new File(SDCARD, "Movies/One.rmvb").length() + new File(SDCARD, "Movies/Two.rmvb").length();
        assertEquals(size, call("GET", "users", "/v1/users/me", otherDevice(), null).get("used_storage").getAsLong());
    }

    /** The Phone tab's row of the video of that title. */
    private View phoneRow(String title) {
        RecyclerView phone = tab(MainPhoneFragment.class, R.id.recycler_view);
        for (int i = 0; i < phone.getChildCount(); i++) {
            View row = phone.getChildAt(i);
            // Children with no title view are skipped.
            if (row.findViewById(R.id.item_title) != null && title.equals(((TextView) row.findViewById(R.id.item_title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no phone video " + title);
    }

    /** The shown view of a tree whose text is that text. */
    private static View withText(View view, String text) {
        // isShown also needs every ancestor to be visible, so hidden snackbars do not match.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void uploadGuardsInTheirOrder() throws Exception {
        phoneVideos("Movies/Big.rmvb", "Movies/Clip.rmvb", "Movies/Long.rmvb");
        // Sparse files: more than the plan's storage, and one long enough to be still uploading when asked again.
        try (RandomAccessFile big = new RandomAccessFile(new File(SDCARD, "Movies/Big.rmvb"), "rw");
             RandomAccessFile clip = new RandomAccessFile(new File(SDCARD, "Movies/Clip.rmvb"), "rw")) {
            // 6 GiB as a sparse file, more than the plan's storage, though it takes no space on
            // disk.
            big.setLength(6L << 30);
            // 20 MiB, large enough to be still uploading when it is asked for again.
            clip.setLength(20L << 20);
        }
        openCloudTab();
        phoneList(3);
        // Signed out, an upload sends the user to the sign-in screen.
        uploadFromItemMenu("Big");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        main.findViewById(R.id.navigation_cloud).performClick();
        AppHarness.run(300);
        signUp();
        phoneList(3);
        uploadFromItemMenu("Big");
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Signed in without a plan, an upload opens the plan screen.
        assertEquals(PricePlanActivity.class.getName(), next.getComponent().getClassName());
        // Passes 5 in "from", not the 4 used by the Cloud tab's buy button.
        assertEquals(5, next.getIntExtra("from", -1));

        AppHarness.cloud.grantPlan(email);
        // Waits until the app sees the plan before the remaining checks.
        assertTrue(AppHarness.waitFor(() -> UserManager.getInstance().getUser().isPremium(), 10000));
        uploadFromItemMenu("Big");
        // With a plan, the oversized file hits the storage check.
        assertEquals(main.getString(R.string.cloud_storage_full), warning());
        uploadFromItemMenu("Clip");
        // The second request comes while the first is still uploading.
        uploadFromItemMenu("Clip");
        assertEquals(main.getString(R.string.cloud_same_content_uploading), warning());
        main.findViewById(R.id.navigation_cloud).performClick();
        // Waits up to 30 s for the first upload to finish.
        assertTrue(AppHarness.waitFor(() -> titles().equals(List.of("Clip")), 30000));
        phoneList(3);
        uploadFromItemMenu("Clip");
        // Once uploaded, the same video is refused as already in the cloud.
        assertEquals(main.getString(R.string.media_already_upload_cloud), warning());

        // Reports cellular data, so the next upload asks before using it.
        wifi(false);
        uploadFromItemMenu("Long");
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.usingcellular4upload), ((TextView) prompt.findViewById(R.id.dialog_tip)).getText().toString());
        // Declining the cellular prompt cancels the upload.
        prompt.findViewById(R.id.dialog_btn_negative).performClick();
        AppHarness.run(2000);
        main.findViewById(R.id.navigation_cloud).performClick();
        AppHarness.run(300);
        // After 2000 ms the list still holds only Clip, so Long was never uploaded.
        assertEquals(List.of("Clip"), titles());
    }

    /** Picks "upload to cloud" in the item menu of the Phone tab's video of that title. */
    private void uploadFromItemMenu(String title) {
        ((View) phoneRow(title).findViewById(R.id.item_more).getParent()).performClick();
        // Picks the same entry every upload check uses.
        pickMenuItem(R.string.menu_more_options_uploadtocloud);
    }

    /** The message of the warning that the app showed last, which is then closed. */
    private static String warning() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
        // Closed here, so the warning does not cover the screen for the next step.
        dialog.dismiss();
        return message;
    }
}
