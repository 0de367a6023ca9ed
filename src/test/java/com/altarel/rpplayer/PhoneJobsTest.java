/*
 * Robolectric tests that start the app from its launcher and drive the Phone tab's video list and
 * the video player. Videos are zero-filled files written under a fresh external storage directory,
 * plus rows in a content provider registered under the media store authority. setUp clears that
 * directory and registers the provider before each test. video() writes a file, playable() tells
 * Robolectric's media player and metadata shadows to treat its path as a video of a given length,
 * and mediaStoreVideo() also adds a media store row. Tests read and tap rows through phoneChild,
 * titles and clickOn, and follow playback through MediaPlayerService's static player.
 */
package com.altarel.rpplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.library.provider.FavoriteProvider;
import com.altarel.rpplayer.library.provider.VideoProvider;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.util.DateUtil;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/** The Phone tab and playing a video, run from the launcher on videos put on the device's storage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhoneJobsTest.MediaPlayerWithSpeed.class)
public class PhoneJobsTest {
    /**
     * The three media read permissions, always denied or granted together, so the Phone tab shows
     * either its settings prompt or its list.
     */
    private static final String[] MEDIA = {Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO};
    /**
     * SurfaceViews that playing(Activity) has already sent surfaceCreated, so a view kept across
     * tracks is not told twice; JUnit makes a new test instance per test, so the set starts empty
     * each time.
     */
    private final Set<SurfaceView> surfaces = new HashSet<>();
    /**
     * Absolute, so the paths of the files that video() returns match the full path the info dialog
     * shows.
     */
    private static final File SDCARD = new File("target/app-run/sdcard10").getAbsoluteFile();

    @Before
    public void setUp() throws Exception {
        AppHarness.resetApp();
        // Emptied and remade so files from an earlier test never show up in the exact title lists
        // the tests assert.
        deleteTree(SDCARD);
        SDCARD.mkdirs();
        // The app's file walk looks here, so it finds the files that video() writes.
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        // These two preferences let the launcher go straight on, since startMain requires the next
        // activity to be MainActivity.
        AppPref.setPref("rp_on_boarding_passed", true);
        AppPref.setPref("is.first.launch", false);
        // Media store queries and inserts through the content resolver reach MediaStoreStandIn
        // from here on; without it mediaStoreVideo has nowhere to insert.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Test
    public void storagePermissionIsAskedForThenTheListShows() throws Exception {
        video("Movies/Trip.rmvb");
        // With media permissions denied, the Phone tab must show OpenSettingsFragment instead of
        // the list.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(MEDIA);
        MainActivity main = startMain();
        Fragment shown = phoneChild(main);
        assertTrue(String.valueOf(shown), shown instanceof OpenSettingsFragment);

        shown.getView().findViewById(R.id.open_settings).performClick();
        // Robolectric only records the permission request, so the test grants the permissions and
        // hands the result to the activity itself.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertNotNull(request);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and PackageManager.PERMISSION_GRANTED is 0, so every
        // requested permission is reported as granted.
        int[] granted = new int[request.requestedPermissions.length];
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // Gives the list time to load after the grant before checking it.
        AppHarness.run(500);
        assertTrue(phoneChild(main) instanceof PhoneVideoListFragment);
        assertEquals(List.of("Trip"), titles(main));
        AppHarness.screenshot(main, "10-phone-list");
    }

    @Test
    public void videosPutOnThePhoneBeforeAStartShowAfterItWithNoPull() throws Exception {
        video("Movies/Trip.rmvb");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MEDIA);
        MainActivity main = startMain();
        // Waits up to 5000 ms for the first start's scan to list Trip.
        assertTrue(AppHarness.waitFor(() -> titles(main).equals(List.of("Trip")), 5000));
        // Beach is written while the app is not running, so only a scan at the next start can list
        // it.
        video("Movies/Beach.rm");
        AppHarness.resetApp();
        MainActivity again = startMain();
        // Sorted because this test does not fix the list's default order.
        assertTrue(AppHarness.waitFor(() -> sorted(titles(again)).equals(List.of("Beach", "Trip")), 5000));
    }

    @Test
    public void browsePhoneVideosInListAndFolders() throws Exception {
        video("Movies/Trip.rmvb");
        video("Movies/Beach.rm");
        video("Clips/Party.rv");
        // notes.txt is not a video and Private holds a .nomedia file, so neither notes nor Secret
        // may be listed, leaving only three titles.
        video("Clips/notes.txt");
        video("Private/Secret.rmhd");
        video("Private/.nomedia");
        MainActivity main = startMainWithVideos();
        assertEquals(List.of("Beach", "Party", "Trip"), sorted(titles(main)));

        // Choosing Name in the sort popup gives alphabetical order and writes the choice on the
        // sort button.
        main.findViewById(R.id.option_sort).performClick();
        clickPopupItem("Name");
        assertEquals(List.of("Beach", "Party", "Trip"), titles(main));
        assertEquals("Name", ((TextView) main.findViewById(R.id.option_sort)).getText().toString());

        main.findViewById(R.id.btn_search).performClick();
        ((EditText) main.findViewById(R.id.search_input)).setText("ar");
        AppHarness.run(300);
        assertEquals(List.of("Party"), titles(main));
        // Closing search must restore the full list for the steps below.
        main.findViewById(R.id.search_back).performClick();
        AppHarness.run(300);

        // Marks Trip as a favourite, then the favourite filter shows only Trip; the second click
        // turns the filter off again.
        clickOn(main, "Trip", R.id.item_favorite);
        main.findViewById(R.id.btn_favorite).performClick();
        AppHarness.run(300);
        assertEquals(List.of("Trip"), titles(main));
        main.findViewById(R.id.btn_favorite).performClick();
        AppHarness.run(300);

        // Folder mode lists folder names, and Private, with its .nomedia file, is not among them.
        main.findViewById(R.id.option_folder).performClick();
        AppHarness.run(300);
        assertEquals(List.of("Movies", "Clips"), titles(main));
        clickOn(main, "Movies", R.id.item_folder_title);
        assertEquals(List.of("Beach", "Trip"), sorted(titles(main)));
        // Going back out of Movies returns to the same two folders in the same order.
        main.findViewById(R.id.folder_back).performClick();
        AppHarness.run(300);
        assertEquals(List.of("Movies", "Clips"), titles(main));
        AppHarness.screenshot(main, "10-phone-folders");
    }

    @Test
    public void searchFindsTitlesWithQuotesAndWildcardsAndKeepsTheKeywordInAFavouriteFolder() throws Exception {
        // Titles with an apostrophe, a percent sign and an underscore, characters that have
        // meaning in SQL literals and LIKE patterns; a_b and axb differ only where an underscore
        // could match any one character.
        video("Movies/Bob's Trip.rmvb");
        video("Movies/50% off.rm");
        video("Movies/a_b.rv");
        video("Movies/axb.rv");
        MainActivity main = startMainWithVideos();
        main.findViewById(R.id.btn_search).performClick();
        EditText search = main.findViewById(R.id.search_input);
        search.setText("Bob's");
        AppHarness.run(300);
        assertEquals(List.of("Bob's Trip"), titles(main));
        // "50%" must match as plain text, giving only the title that contains it.
        search.setText("50%");
        AppHarness.run(300);
        assertEquals(List.of("50% off"), titles(main));
        main.findViewById(R.id.search_back).performClick();
        AppHarness.run(300);

        // Both underscore titles become favourites, so the favourite filter inside Movies shows
        // exactly these two.
        clickOn(main, "a_b", R.id.item_favorite);
        clickOn(main, "axb", R.id.item_favorite);
        main.findViewById(R.id.option_folder).performClick();
        AppHarness.run(300);
        clickOn(main, "Movies", R.id.item_folder_title);
        main.findViewById(R.id.btn_favorite).performClick();
        AppHarness.run(300);
        assertEquals(List.of("a_b", "axb"), sorted(titles(main)));
        // The search opens inside the favourite filter of the Movies folder, and its result must
        // stay inside that view.
        main.findViewById(R.id.btn_search).performClick();
        search.setText("axb");
        AppHarness.run(300);
        assertEquals(List.of("axb"), titles(main));
    }

    @Test
    public void playALocalVideo() throws Exception {
        // Clip comes through the media store as an mp4, while Show and Trip come from the file
        // walk; all three play for 60000 ms.
        mediaStoreVideo("Movies/Clip.mp4", 60000);
        playable(video("Movies/Show.rmhd"), 60000);
        playable(video("Movies/Trip.rmvb"), 60000);
        MainActivity main = startMainWithVideos();
        main.findViewById(R.id.option_sort).performClick();
        clickPopupItem("Name");
        assertEquals(List.of("Clip", "Show", "Trip"), titles(main));

        // Tapping a row's image opens NativePlayerActivity, and playing(player) gives its surface
        // a surface so playback can begin.
        clickOn(main, "Clip", R.id.item_image);
        Activity player = AppHarness.nextActivity(2000);
        assertTrue(String.valueOf(player), player instanceof NativePlayerActivity);
        assertTrue(playing(player));
        // The asserted player type changes with the file: 1 for Clip here, 2 for Show and 3 for
        // Trip below.
        assertEquals(1, MediaPlayerService.getPlayerType());
        assertEquals("Clip", ((TextView) player.findViewById(R.id.title)).getText().toString());
        AppHarness.screenshot(player, "10-player");

        player.findViewById(R.id.play_pause).performClick();
        AppHarness.run(300);
        assertTrue(!playing());
        player.findViewById(R.id.play_pause).performClick();
        AppHarness.run(300);
        assertTrue(playing());
        // setProgress alone does not call the listener, so the player activity, which is the seek
        // bar's listener, is told the drag ended; it should seek to at least 30000 ms.
        SeekBar seekBar = player.findViewById(R.id.full_screen_seekBar);
        seekBar.setProgress(30000);
        ((SeekBar.OnSeekBarChangeListener) player).onStopTrackingTouch(seekBar);
        AppHarness.run(300);
        assertTrue(MediaPlayerService.getCurrentPosition() >= 30000);

        // The 1.5x choice is read back through MediaPlayerWithSpeed, which keeps the params that
        // Robolectric's own shadow leaves unset.
        player.findViewById(R.id.play_ffspeed).performClick();
        clickText(dialog(), "1.5x");
        assertEquals(1.5f, platformPlayer().getPlaybackParams().getSpeed(), 0.01f);
        player.findViewById(R.id.replay).performClick();
        assertTrue(MediaPlayerService.getMediaPlayer().isLooping());
        // The favourite is stored under the app's own video id as a string, looked up through
        // videoId.
        player.findViewById(R.id.play_favorite).performClick();
        assertTrue(FavoriteProvider.getInstance(player).checkLocalFavorite(String.valueOf(videoId("Clip"))));
        View video = player.findViewById(R.id.surface_view);
        // A drag on the left tenth, from 80% to 45% of the height, must bring the music volume to
        // about half its maximum, give or take one step.
        drag(video, 0.1f, 0.8f, 0.45f);
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC), 1);
        // The same drag on the right edge must set the window brightness to about 0.5.
        drag(video, 0.9f, 0.8f, 0.45f);
        assertEquals(0.5f, player.getWindow().getAttributes().screenBrightness, 0.05f);

        // Next moves from Clip to Show and then to Trip; previous moves back to Show, and each
        // change must start playing again.
        player.findViewById(R.id.next).performClick();
        assertTrue(playing(player));
        assertEquals(2, MediaPlayerService.getPlayerType());
        player.findViewById(R.id.next).performClick();
        assertTrue(playing(player));
        assertEquals(3, MediaPlayerService.getPlayerType());
        assertEquals("Trip", ((TextView) player.findViewById(R.id.title)).getText().toString());
        player.findViewById(R.id.previous).performClick();
        assertTrue(playing(player));
        assertEquals("Show", ((TextView) player.findViewById(R.id.title)).getText().toString());

        // Show is sought to 20000 ms before closing, so its saved row must hold a resume offset of
        // at least that much.
        seekBar.setProgress(20000);
        ((SeekBar.OnSeekBarChangeListener) player).onStopTrackingTouch(seekBar);
        AppHarness.run(300);
        player.findViewById(R.id.btn_close).performClick();
        AppHarness.run(300);
        assertTrue(player.isFinishing());
        try (Cursor row = VideoProvider.getInstance(player).queryByID(String.valueOf(videoId("Show")))) {
            row.moveToFirst();
            assertTrue(row.getInt(row.getColumnIndex("RESUME_OFFSET")) >= 20000);
            // Only the first ten characters of both date strings are compared, so the time of day
            // may differ between save and check.
            assertEquals(DateUtil.nowStr().substring(0, 10), row.getString(row.getColumnIndex("LAST_PLAYED")).substring(0, 10));
        }
    }

    @Test
    public void playbackGoesOnInTheBackgroundAndHeadsetAndCallsPauseIt() throws Exception {
        // Ten minutes long, so the clip is still playing through every step of this test.
        mediaStoreVideo("Movies/Clip.mp4", 600000);
        // Granted because the last step works through TelephonyManager's call state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity main = startMainWithVideos();
        clickOn(main, "Clip", R.id.item_image);
        Activity player = AppHarness.nextActivity(2000);
        assertTrue(playing(player));
        player.onWindowFocusChanged(true);

        // The arrow puts the player into picture-in-picture, and playback must go on without the
        // activity finishing.
        player.findViewById(R.id.arrow_down).performClick();
        AppHarness.run(300);
        assertTrue(player.isInPictureInPictureMode() && !player.isFinishing() && playing());

        Context app = RuntimeEnvironment.getApplication();
        // Pause stops playback, the headset hook key starts it again, and each play/pause key
        // press toggles it.
        app.sendBroadcast(mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE));
        AppHarness.run(300);
        assertTrue(!playing());
        app.sendBroadcast(mediaButton(KeyEvent.KEYCODE_HEADSETHOOK));
        AppHarness.run(300);
        assertTrue(playing());
        app.sendBroadcast(mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        AppHarness.run(300);
        assertTrue(!playing());
        app.sendBroadcast(mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        AppHarness.run(300);
        assertTrue(playing());

        // A plug event comes before the unplug event, so the unplug (state 0) follows a plugged
        // headset; the unplug must pause.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AppHarness.run(300);
        assertTrue(!playing());

        app.sendBroadcast(mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY));
        AppHarness.run(300);
        assertTrue(playing());
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call must pause playback that the play key has just restarted.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        AppHarness.run(300);
        assertTrue(!playing());
    }

    @Test
    public void aVideoTitledWithOneEmojiListsByName() throws Exception {
        // The title is one emoji, written as a UTF-16 surrogate pair, and differs from the file
        // name, so the list must show the media store title.
        mediaStoreVideo("Movies/Film.mp4", 60000, "\uD83C\uDFAC");
        MainActivity main = startMainWithVideos();
        main.findViewById(R.id.option_sort).performClick();
        clickPopupItem("Name");
        assertEquals(List.of("\uD83C\uDFAC"), titles(main));
    }

    /**
     * Sent only to the app's package, with a key-down event for the given key code.
     */
    private static Intent mediaButton(int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void itemOptionsShowInfoAndShare() throws Exception {
        // 90000 ms and 60000 ms; Trip's 60000 ms must show as "1:00" in the info dialog.
        playable(video("Movies/Beach.rm"), 90000);
        File trip = playable(video("Movies/Trip.rmvb"), 60000);
        MainActivity main = startMainWithVideos();
        main.findViewById(R.id.option_sort).performClick();
        clickPopupItem("Name");

        clickOn(main, "Trip", R.id.item_more);
        View menu = dialog();
        assertNotNull(findText(menu, "Info"));
        // Android 11 and later (SDK 35 here) keep their media files from the app: no Delete.
        assertEquals(null, findText(menu, "Delete"));
        clickText(menu, "Info");
        View infoView = dialog();
        // The dialog's texts, joined in view-tree order; the 640x360 resolution comes from the
        // metadata that playable() registered.
        String details = String.join("\n", texts(infoView));
        assertTrue(details, details.contains("Name: Trip") && details.contains("Resolution: 640x360")
                && details.contains("1:00") && details.contains(trip.getPath()));
        clickText(infoView, "OK");

        clickOn(main, "Trip", R.id.item_more);
        // A single item shares through ACTION_SEND with one stream, a content URI under the app's
        // provider.
        clickText(dialog(), "Share");
        assertEquals(List.of(shareUri("Movies/Trip.rmvb")), sharedStreams());

        // A long press on Beach starts multi-select with Beach selected; the delete action stays
        // hidden there too.
        clickOn(main, "Beach", R.id.item_image, true);
        assertEquals(View.GONE, main.findViewById(R.id.layout_action_delete).getVisibility());
        // Adding Trip makes two items selected and disables share; tapping Beach deselects it, and
        // with one item left share is enabled again.
        clickOn(main, "Trip", R.id.item_selection_layout);
        assertTrue(!main.findViewById(R.id.layout_action_share).isEnabled());
        clickOn(main, "Beach", R.id.item_selection_layout);
        assertTrue(main.findViewById(R.id.layout_action_share).isEnabled());
        main.findViewById(R.id.layout_action_share).performClick();
        assertEquals(List.of(shareUri("Movies/Trip.rmvb")), sharedStreams());
        // Sharing ends multi-select and hides its top bar.
        assertEquals(View.GONE, main.findViewById(R.id.layout_multi_select_top).getVisibility());
    }

    /** The window of the dialog shown last and still showing. */
    private static View dialog() {
        // Dismissed dialogs stay in this list, so it is searched newest first for one still
        // showing.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i).getWindow().getDecorView();
            }
        }
        throw new AssertionError("no dialog showing");
    }

    /**
     * A content URI under the app's provider authority, with "external/" followed by the path
     * relative to the storage root.
     */
    private static Uri shareUri(String path) {
        return Uri.parse("content://com.altarel.RealPlayerMobile.provider/external/" + path);
    }

    /** The videos that the app last handed to the share chooser. */
    private static List<Uri> sharedStreams() {
        // Takes the next started activity off Robolectric's queue, so each call sees a later share
        // than the one before.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        // One item is shared with ACTION_SEND and a single stream; otherwise the streams are read
        // as a list.
        if (Intent.ACTION_SEND.equals(send.getAction())) {
            return List.of((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Every TextView in the tree, in depth-first order.
        for (TextView text : all(view, TextView.class)) {
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /** Starts the app with the storage permission granted and lets its scan at start run. */
    private MainActivity startMainWithVideos() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MEDIA);
        MainActivity main = startMain();
        // Waits up to 5000 ms for a first row without failing on a timeout, then another 300 ms so
        // later rows can arrive.
        AppHarness.waitFor(() -> !titles(main).isEmpty(), 5000);
        AppHarness.run(300);
        return main;
    }

    private MainActivity startMain() {
        // setup() takes the launcher through create, start and resume; the 2500 ms run lets its
        // delayed work start the next activity.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        AppHarness.run(2500);
        Activity next = AppHarness.nextActivity(2000);
        assertTrue(String.valueOf(next), next instanceof MainActivity);
        return (MainActivity) next;
    }

    /** The fragment that the Phone tab's PhoneFragment shows now. */
    private static Fragment phoneChild(FragmentActivity activity) {
        // Top-level fragments are never returned, because depth starts at 0.
        return visible(activity.getSupportFragmentManager().getFragments(), 0);
    }

    /**
     * Returns the first visible fragment, in list order, that has no child fragments and lies at
     * least one level down; a fragment that is not visible is skipped together with all its
     * children.
     */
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
            // Rows in folder mode show their name in item_folder_title; other rows use item_title,
            // and rows with neither, such as headers, are left out.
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
        clickOn(activity, title, viewId, false);
    }

    private static void clickOn(Activity activity, String title, int viewId, boolean longClick) {
        ViewGroup list = phoneChild((FragmentActivity) activity).getView().findViewById(R.id.recycler_view);
        int i = titles(activity).indexOf(title);
        assertTrue(title + " not in " + titles(activity), i >= 0);
        // titles() skips the list's header rows; count them back in.
        int headers = list.getChildCount() - titles(activity).size();
        View view = list.getChildAt(i + headers).findViewById(viewId);
        // A long click goes to the found view itself; a tap climbs to the nearest ancestor that
        // takes clicks.
        while (!longClick && !view.isClickable()) {
            // A tap goes to the nearest view that takes clicks.
            view = (View) view.getParent();
        }
        if (longClick) {
            view.performLongClick();
        } else {
            view.performClick();
        }
        AppHarness.run(300);
    }

    /** Plays on, as the host would: gives each new video surface its surface, and waits for playback. */
    private boolean playing(Activity player) {
        // Each poll within 3000 ms also hands a surface to any new SurfaceView, since the player
        // cannot start without one.
        return AppHarness.waitFor(() -> {
            for (SurfaceView view : all(player.getWindow().getDecorView(), SurfaceView.class)) {
                if (surfaces.add(view)) {
                    ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
                    // Iterates over a copy, so callbacks that change the holder's list during
                    // surfaceCreated do not break the loop.
                    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                        callback.surfaceCreated(holder);
                    }
                }
            }
            return playing();
        }, 3000);
    }

    private static boolean playing() {
        // The player is null before anything has played, and that counts as not playing.
        IMediaPlayer mp = MediaPlayerService.getMediaPlayer();
        return mp != null && mp.isPlaying();
    }

    private static MediaPlayer platformPlayer() {
        // Valid only while the service uses AndroidMediaPlayer; any other player makes this cast
        // throw ClassCastException.
        return ((AndroidMediaPlayer) MediaPlayerService.getMediaPlayer()).getInternalMediaPlayer();
    }

    private static long videoId(String name) {
        // Returns the id of the first row whose _NAME equals the name, scanning every row.
        try (Cursor c = VideoProvider.getInstance(null).queryAll(null)) {
            while (c.moveToNext()) {
                if (name.equals(c.getString(c.getColumnIndex("_NAME")))) {
                    return c.getLong(c.getColumnIndex("_ID"));
                }
            }
        }
        throw new AssertionError(name + " not in the app's videos");
    }

    /** Drags a finger up or down the view at the given fraction of its width, between fractions of its height. */
    private static void drag(View view, float x, float fromY, float toY) {
        // One down event, five moves 20 ms apart and an up at 120 ms; from 0.8 to 0.45 the moves
        // land at 0.73, 0.66, 0.59, 0.52 and 0.45 of the height.
        long t = SystemClock.uptimeMillis();
        float w = view.getWidth(), h = view.getHeight();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * w, fromY * h, 0));
        for (int i = 1; i <= 5; i++) {
            float y = (fromY + (toY - fromY) * i / 5) * h;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x * w, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x * w, toY * h, 0));
        AppHarness.run(100);
    }

    /** Clicks the view that shows the given text (or its nearest clickable parent). */
    private static void clickText(View root, String text) {
        // The pause before searching lets a newly shown dialog lay out its views.
        AppHarness.run(300);
        View view = findText(root, text);
        assertNotNull(text + " not shown", view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppHarness.run(500);
    }

    private static View findText(View view, String text) {
        // Needs an exact text match; the search goes depth-first and returns the first hit.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The host's MediaPlayer with the playback speed that Robolectric's shadow leaves to native code. */
    @Implements(MediaPlayer.class)
    public static class MediaPlayerWithSpeed extends ShadowMediaPlayer {
        /**
         * Starts at speed 1, then keeps whatever object was set last, separately for each
         * MediaPlayer.
         */
        private PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    /** A file that the host's MediaPlayer can play, and its metadata retriever read, for the given time. */
    private static File playable(File file, int durationMs) {
        // Registrations are keyed by the file's path, so the app must open the file by that same
        // path for them to apply.
        DataSource source = DataSource.toDataSource(file.getPath());
        // Sets the given duration and a preparation delay of 0, so prepare completes at once.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        return file;
    }

    /** A video that the system's media store lists (the file walk takes only RealMedia files). */
    private static File mediaStoreVideo(String path, int durationMs) throws Exception {
        // The title is the file name with everything from its first dot removed: "Clip.mp4" gives
        // "Clip", and "a.b.mp4" would give "a".
        return mediaStoreVideo(path, durationMs, new File(path).getName().replaceAll("\\..*", ""));
    }

    private static File mediaStoreVideo(String path, int durationMs, String title) throws Exception {
        File file = playable(video(path), durationMs);
        ContentValues row = new ContentValues();
        row.put("title", title);
        row.put("_display_name", file.getName());
        row.put("mime_type", "video/mp4");
        row.put("duration", durationMs);
        row.put("_data", file.getPath());
        row.put("_size", file.length());
        row.put("width", 640);
        row.put("height", 360);
        // Media store dates are in seconds, so the milliseconds are divided by 1000.
        row.put("date_added", System.currentTimeMillis() / 1000);
        row.put("date_modified", System.currentTimeMillis() / 1000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    /** The system's media store ("media"), as far as the app reads it: its videos, and no thumbnails. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Rows exist only in memory for the life of this provider instance.
         */
        private final List<ContentValues> videos = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Queries on URIs other than video media, such as thumbnail queries, get an empty
            // cursor that has the requested columns.
            if (!uri.getPath().contains("/video/media")) {
                return cursor;
            }
            for (ContentValues row : videos) {
                // The app selects by one column: "_data = ?" or "_id = ?".
                String column = selection == null ? null : selection.split(" ")[0];
                // Compares as strings, so the int _id 1 matches the argument "1".
                if (column == null || args[0].equals(row.getAsString(column))) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = row.get(projection[i]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids run 1, 2, 3 in insert order, and the returned URI ends with the same id.
            values.put("_id", videos.size() + 1);
            videos.add(values);
            return ContentUris.withAppendedId(uri, videos.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** Taps the item with the given title in the newest popup window (a popup menu's list). */
    @SuppressWarnings("unchecked")
    private static void clickPopupItem(String title) throws Exception {
        AppHarness.run(200);
        // Reads WindowManagerGlobal's private list of window root views by reflection; the last
        // root is taken as the newest popup window.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(global.getMethod("getInstance").invoke(null));
        ListView list = find(roots.get(roots.size() - 1), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared through String.valueOf, which fits popup menus whose adapters
            // hold their titles as items.
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // The item is clicked with no view, through the ListView's item-click path.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                AppHarness.run(300);
                return;
            }
        }
        throw new AssertionError(title + " not in the popup");
    }

    private static <T extends View> T find(View view, Class<T> type) {
        List<T> found = all(view, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Pre-order walk that includes the root itself, so a matching root comes first.
     */
    private static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Sorts a copy by natural String order, by UTF-16 code unit: "a_b" comes before "axb" because
     * '_' is lower than 'x'.
     */
    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }

    private static File video(String path) throws Exception {
        File file = new File(SDCARD, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Zero bytes, 1024 plus the path length: "Movies/Trip.rmvb" has 16 characters and
            // gives 1040 bytes.
            out.write(new byte[1024 + path.length()]);
        }
        return file;
    }

    private static void deleteTree(File f) {
        // listFiles is null for a plain file or a missing path, so this also works when SDCARD
        // does not exist yet; children go first because File.delete only removes empty
        // directories.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
