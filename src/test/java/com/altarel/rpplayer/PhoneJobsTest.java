package com.altarel.rpplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.sync.VideoSyncHandler;
import com.altarel.rpplayer.ui.activity.LauncherActivity;
import com.altarel.rpplayer.ui.activity.MainActivity;
import com.altarel.rpplayer.ui.fragment.phone.OpenSettingsFragment;
import com.altarel.rpplayer.ui.fragment.phone.PhoneVideoListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The Phone tab and playing a video (issue 10), run from the launcher on videos put on the device's storage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneJobsTest {
    private static final String[] MEDIA = {Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO};
    private static final File SDCARD = new File("target/app-run/sdcard10").getAbsoluteFile();

    @Before
    public void setUp() throws Exception {
        AppHarness.resetApp();
        deleteTree(SDCARD);
        SDCARD.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        AppPref.setPref("rp_on_boarding_passed", true);
        AppPref.setPref("is.first.launch", false);
    }

    @Test
    public void storagePermissionIsAskedForThenTheListShows() throws Exception {
        video("Movies/Trip.rmvb");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(MEDIA);
        MainActivity main = startMain();
        Fragment shown = phoneChild(main);
        assertTrue(String.valueOf(shown), shown instanceof OpenSettingsFragment);

        shown.getView().findViewById(R.id.open_settings).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertNotNull(request);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        AppHarness.run(500);
        assertTrue(phoneChild(main) instanceof PhoneVideoListFragment);
        assertEquals(List.of("Trip"), titles(main));
        AppHarness.screenshot(main, "10-phone-list");
    }

    @Test
    public void browsePhoneVideosInListAndFolders() throws Exception {
        video("Movies/Trip.rmvb");
        video("Movies/Beach.rm");
        video("Clips/Party.rv");
        video("Clips/notes.txt");
        video("Private/Secret.rmhd");
        video("Private/.nomedia");
        MainActivity main = startMainWithVideos();
        assertEquals(List.of("Beach", "Party", "Trip"), sorted(titles(main)));

        main.findViewById(R.id.option_folder).performClick();
        AppHarness.run(300);
        assertEquals(List.of("Movies", "Clips"), titles(main));
        clickOn(main, "Movies", R.id.item_folder_title);
        assertEquals(List.of("Beach", "Trip"), sorted(titles(main)));
        main.findViewById(R.id.folder_back).performClick();
        AppHarness.run(300);
        assertEquals(List.of("Movies", "Clips"), titles(main));
        AppHarness.screenshot(main, "10-phone-folders");
    }

    /** Starts the app with the storage permission granted and lets the Phone tab's scan run. */
    private MainActivity startMainWithVideos() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MEDIA);
        MainActivity main = startMain();
        VideoSyncHandler.getInstance(main).refresh();
        AppHarness.waitFor(() -> !titles(main).isEmpty(), 5000);
        AppHarness.run(300);
        return main;
    }

    private MainActivity startMain() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        AppHarness.run(2500);
        Activity next = AppHarness.nextActivity(2000);
        assertTrue(String.valueOf(next), next instanceof MainActivity);
        return (MainActivity) next;
    }

    /** The fragment that the Phone tab's PhoneFragment shows now. */
    private static Fragment phoneChild(FragmentActivity activity) {
        return visible(activity.getSupportFragmentManager().getFragments(), 0);
    }

    private static Fragment visible(List<Fragment> fragments, int depth) {
        for (Fragment f : fragments) {
            if (f.isVisible() && f.getChildFragmentManager().getFragments().isEmpty() && depth > 0) {
                return f;
            }
            Fragment inner = f.isVisible() ? visible(f.getChildFragmentManager().getFragments(), depth + 1) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The titles (videos) or names (folders) of the Phone list's items, in screen order. */
    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        ViewGroup list = phoneChild((FragmentActivity) activity).getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            View folder = item.findViewById(R.id.folder_layout);
            TextView title = item.findViewById(folder != null && folder.getVisibility() == View.VISIBLE
                    ? R.id.item_folder_title : R.id.item_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private static void clickOn(Activity activity, String title, int viewId) {
        ViewGroup list = phoneChild((FragmentActivity) activity).getView().findViewById(R.id.recycler_view);
        int i = titles(activity).indexOf(title);
        assertTrue(title + " not in " + titles(activity), i >= 0);
        // titles() skips the list's header rows; count them back in.
        int headers = list.getChildCount() - titles(activity).size();
        list.getChildAt(i + headers).findViewById(viewId).performClick();
        AppHarness.run(300);
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }

    private static File video(String path) throws Exception {
        File file = new File(SDCARD, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024 + path.length()]);
        }
        return file;
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
