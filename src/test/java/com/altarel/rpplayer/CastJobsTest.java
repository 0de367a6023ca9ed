/*
 * Checks the phone's local video server through real HTTP requests to it, and checks the cast path
 * up to the point where the Cast framework would need a TV. A helper writes a 1000-byte file whose
 * byte i holds i mod 256. Another fetches a URL and returns its status, body and connection. A
 * third hashes a path with MD5 to predict the server's cast URL. The server is one shared
 * instance, so each server test starts it and stops it in a finally block, even when an assertion
 * fails. The other tests drive the PC item menu into the player, load the options provider named
 * in the manifest, and call CastKits' private media builder by reflection.
 */
package com.altarel.rpplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.cast.CastKits;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.server.VideoServer;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.ui.menu.ItemMoreOptionsMenu;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.ui.common.RPSourceType;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Casting: the phone's local video server over real HTTP (port 30000), and the cast jobs up to the Cast
 * framework, which needs Google Play services (absent here) to find a TV.
 */
@RunWith(RobolectricTestRunner.class)
public class CastJobsTest {
    /**
     * Mixpanel's crash handler ends the JVM (System.exit(10)) on any background thread's uncaught exception
     * when no default handler exists; AppsFlyer's SDK throws one on its own thread when a second test starts
     * the app. With a default handler, Mixpanel hands the exception on and the run goes on.
     */
    @BeforeClass
    public static void keepTheJvmOnBackgroundCrashes() {
        // The handler only prints the stack trace, so a background exception no longer ends the
        // run. It is set once for the class, before any test starts the app.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
    }


    /** A phone video of 1000 known bytes. */
    private static File phoneVideo(String name) throws Exception {
        // Files go under the harness work folder in phone/, so every video of these tests shares
        // one folder.
        File f = new File(AppHarness.WORK, "phone/" + name);
        // Makes phone/ on first use; once the folder exists the call does nothing.
        f.getParentFile().mkdirs();
        byte[] bytes = new byte[1000];
        for (int i = 0; i < bytes.length; i++) {
            // The cast wraps at 256, so byte 300 holds 44 and byte 900 holds 132. Every range
            // check can still compare exact slices of the file.
            bytes[i] = (byte) i;
        }
        // Replaces any file of that name left by an earlier test.
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** GETs the URL with an optional Range header: [status, body, connection]. */
    private static Object[] get(String url, String range) throws Exception {
        // Opening the connection sends nothing; the request goes out at getResponseCode.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        // Reading the status first decides which stream holds the body.
        int status = c.getResponseCode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getInputStream throws for a 4xx or 5xx answer, so error bodies are read from the error
        // stream and the 404 checks get a status back.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(out);
        }
        // The connection comes back too, so callers can read response headers after the body has
        // been drained.
        return new Object[] {status, out.toByteArray(), c};
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each of the 16 digest bytes becomes two lowercase hex digits, 32 in all. A negative byte
        // such as -1 is formatted as "ff".
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void localServerServesTheCastVideoAndItsThumbnailOverHttp() throws Exception {
        File video = phoneVideo("clip.mp4");
        VideoServer server = VideoServer.getInstance();
        try {
            // As the player's local cast does: start the server, resolve the cast URL with a thumbnail bitmap.
            server.start();
            // Any bitmap will do; it only gives the server something to serve as the thumbnail.
            Bitmap thumb = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
            String uri = server.resolveCastUri(video.getPath(), thumb);
            // The expected URL is the host address, port 30000, /cast/ and the MD5 of the file
            // path, so the same path always gives the same URL.
            assertEquals("http://" + VideoServer.getHostAddress() + ":30000/cast/" + md5(video.getPath()), uri);
            // Guards against a host address or hash that came out empty and was printed as "null".
            assertFalse(uri.contains("null"));

            Object[] r = get(uri, null);
            assertEquals(200, r[0]);
            assertArrayEquals(Files.readAllBytes(video.toPath()), (byte[]) r[1]);
            // Advertises that Range requests are honoured, which a player relies on to seek.
            assertEquals("bytes", ((HttpURLConnection) r[2]).getHeaderField("Accept-Ranges"));

            Object[] image = get(server.getThumbnailUri(), null);
            assertEquals(200, image[0]);
            byte[] jpeg = (byte[]) image[1];
            // 0xFF 0xD8 opens every JPEG, so the thumbnail was encoded as JPEG. Masking with 0xff
            // compares the signed bytes as 0 to 255.
            assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8);
        } finally {
            server.stop();
        }
    }

    @Test
    public void localServerAnswersRangesAndRefusesEverythingElse() throws Exception {
        File video = phoneVideo("ranges.mp4");
        byte[] bytes = Files.readAllBytes(video.toPath());
        VideoServer server = VideoServer.getInstance();
        try {
            server.start();
            // A null bitmap resolves the video with no thumbnail.
            String uri = server.resolveCastUri(video.getPath(), null);

            Object[] mid = get(uri, "bytes=100-199");
            HttpURLConnection c = (HttpURLConnection) mid[2];
            assertEquals(206, mid[0]);
            // Range ends are inclusive: 100-199 is 100 bytes, and the total after the slash is the
            // file's 1000.
            assertEquals("bytes 100-199/1000", c.getHeaderField("Content-Range"));
            assertEquals("100", c.getHeaderField("Content-Length"));
            assertArrayEquals(Arrays.copyOfRange(bytes, 100, 200), (byte[]) mid[1]);

            // An open or too long end runs to the file's end; a range from 0 to the end is the whole file.
            Object[] tail = get(uri, "bytes=900-");
            // 900- has no end, so it runs to byte 999, which is 100 bytes.
            assertEquals(206, tail[0]);
            assertEquals("bytes 900-999/1000", ((HttpURLConnection) tail[2]).getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(bytes, 900, 1000), (byte[]) tail[1]);
            Object[] whole = get(uri, "bytes=0-5000");
            // A range covering byte 0 through the last byte is answered as the whole file with
            // 200, not as a 206 partial.
            assertEquals(200, whole[0]);
            assertArrayEquals(bytes, (byte[]) whole[1]);

            // No bitmap was given: no thumbnail; other paths, and the previous video's URL, are 404.
            assertEquals(404, get(server.getThumbnailUri(), null)[0]);
            String base = "http://" + VideoServer.getHostAddress() + ":30000";
            // A well-formed cast path is still refused when its hash is not the currently resolved
            // video.
            assertEquals(404, get(base + "/cast/" + md5("/sdcard/other.mp4"), null)[0]);
            assertEquals(404, get(base + "/index.html", null)[0]);
            // Resolving another video replaces the one being served, so the earlier URL stops
            // working.
            server.resolveCastUri(phoneVideo("next.mp4").getPath(), null);
            assertEquals(404, get(uri, null)[0]);
        } finally {
            server.stop();
        }
    }

    @Test
    public void castFromThePcItemMenuOpensThePlayerWhichFindsNoCastDevice() throws Exception {
        // A bare Activity hosts the menu, so the player can only be started by the menu's own
        // click.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Gson builds the PC and its media item from the JSON the PC would send.
        DevicePingEntity pc = GsonUtil.fromJson("{\"instance_id\":\"pc-1\",\"instance_name\":\"PC\","
                + "\"instance_ip\":\"127.0.0.1:1\",\"libraries\":[{\"base_url\":\"/webapi/library/\"}]}", DevicePingEntity.class);
        DeviceMediaInfo.MediaInfo item = GsonUtil.fromJson("{\"id\":\"7\",\"title\":\"Holiday\","
                + "\"file_name\":\"holiday.mkv\",\"file_format\":\"mkv\"}", DeviceMediaInfo.MediaInfo.class);

        ItemMoreOptionsMenu menu = new ItemMoreOptionsMenu(host, RPSourceType.PC);
        // The menu is given position 0, the PC and the item; the last argument is left null.
        menu.setData(0, pc, item, null);
        menu.show();
        // Lets the menu dialog show and lay out before a row is clicked.
        AppHarness.run(300);
        clickRow(ShadowDialog.getLatestDialog(), host.getString(R.string.menu_more_options_cast));

        // Waits up to 3000 ms for the activity that the click started.
        Activity player = AppHarness.nextActivity(3000);
        assertTrue(String.valueOf(player), player instanceof NativePlayerActivity);
        // The player takes its source from this shared instance, which the menu's click filled in.
        MediaPlayerService.SourceContent source = MediaPlayerService.SourceContent.getInstance();
        assertEquals(RPSourceType.PC, source.getCurrSourceType());
        assertEquals("7", source.getDeviceItem().getId());

        // Without Google Play services the Cast framework finds no TV: the player says so instead of playing.
        assertNotNull(CastKits.getInstance());
        // No session exists because no TV could be found.
        assertFalse(CastKits.getInstance().isConnected());
        // Gives the player time to try casting and to show its dialog.
        AppHarness.run(500);
        assertEquals(player.getString(R.string.cast_not_possible), message(ShadowDialog.getLatestDialog()));

        // The player's cast button is the framework's route button, left disabled as no route was found.
        View castButton = player.findViewById(R.id.btn_player_cast);
        assertTrue(castButton instanceof MediaRouteButton);
        // A route button stays disabled until the framework reports a route.
        assertFalse(castButton.isEnabled());
    }

    @Test
    public void theCastFrameworkGetsTheAppsOptionsFromTheManifest() throws Exception {
        // The options provider's class name is read from the application's meta-data, where the
        // Cast framework looks for it.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        String name = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA).metaData
                .getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
        // Built through its no-argument constructor, the way the framework creates it.
        OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
        CastOptions options = provider.getCastOptions(RuntimeEnvironment.getApplication());

        // A tap on the cast notification must bring the user back to the native player.
        assertEquals(NativePlayerActivity.class.getName(),
                options.getCastMediaOptions().getNotificationOptions().getTargetActivityClassName());
        // The notification is posted by the framework's service, which must be declared.
        assertNotNull(pm.getServiceInfo(new ComponentName(pkg,
                "com.google.android.gms.cast.framework.media.MediaNotificationService"), 0));
    }

    /**
     * The media CastKits loads on the TV for each source. RemoteMediaClient.load needs a session, which
     * needs Play services; the MediaInfo it would be given is built here by CastKits' own builder.
     */
    @Test
    public void castMediaCarriesEachSourcesUrlTitleAndImage() throws Exception {
        // getInstance with a context creates the shared CastKits; the state that open sets stays
        // on this one object.
        CastKits kits = CastKits.getInstance(RuntimeEnvironment.getApplication());
        // buildMediaInfo is private, so it is fetched by reflection and opened with setAccessible.
        Method build = CastKits.class.getDeclaredMethod("buildMediaInfo");
        build.setAccessible(true);

        RealVideoInfo local = new RealVideoInfo();
        local.setClipName("clip");
        local.setThumbnail("http://192.0.2.2:30000/cast/image/abc");
        // The local source: its URL is the phone server's cast URL, and its thumbnail is the
        // server's image URL.
        kits.open("http://192.0.2.2:30000/cast/abc", local, 0);
        MediaInfo media = (MediaInfo) build.invoke(kits);
        assertEquals("http://192.0.2.2:30000/cast/abc", media.getContentId());
        // BUFFERED marks the media as a file of known length rather than a live stream.
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, media.getStreamType());
        assertEquals("clip", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("http://192.0.2.2:30000/cast/image/abc", media.getMetadata().getImages().get(0).getUrl().toString());

        DevicePingEntity pc = GsonUtil.fromJson("{\"instance_ip\":\"10.0.0.5:30001\","
                + "\"libraries\":[{\"base_url\":\"/webapi/library/\"}]}", DevicePingEntity.class);
        DeviceMediaInfo.MediaInfo pcItem = GsonUtil.fromJson("{\"id\":\"7\",\"title\":\"Holiday\","
                + "\"image_url\":\"media_info/7/image\"}", DeviceMediaInfo.MediaInfo.class);
        // The PC overload takes the PC and the item. The image URL is built from the PC's address,
        // not taken from the item as it stands.
        kits.open("http://10.0.0.5:30001/stream/7", pc, pcItem, 0);
        media = (MediaInfo) build.invoke(kits);
        assertEquals("http://10.0.0.5:30001/stream/7", media.getContentId());
        assertEquals("Holiday", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("http://10.0.0.5:30001/webapi/library/media_info/7/image",
                media.getMetadata().getImages().get(0).getUrl().toString());

        // A later source replaces the earlier one; with no source there is nothing to load.
        CloudMediaInfo.MediaItem cloud = GsonUtil.fromJson("{\"id\":\"m1\",\"title\":\"Beach\"}",
                CloudMediaInfo.MediaItem.class);
        // A cloud item with no image_url gets metadata with an empty image list.
        kits.open("https://media.example/content/m1", cloud, 0);
        media = (MediaInfo) build.invoke(kits);
        assertEquals("Beach", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertTrue(media.getMetadata().getImages().isEmpty());
        // The cast to RealVideoInfo picks the local overload; a null info leaves nothing to build,
        // and the builder returns null.
        kits.open("x", (RealVideoInfo) null, 0);
        assertNull(build.invoke(kits));
    }

    private static String message(Dialog dialog) {
        // Reads the text of the app's message dialog layout.
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    private static void clickRow(Dialog dialog, String text) {
        // The dialog's list is measured and laid out by hand at 1080 by up to 1920, so the
        // RecyclerView creates row views that can be clicked.
        RecyclerView list = dialog.findViewById(R.id.dialog_recycle_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // contentEquals compares against any CharSequence, so styled row text also matches.
            if (text.contentEquals(((TextView) row.findViewById(R.id.item_text)).getText())) {
                row.performClick();
                return;
            }
        }
        // Fails with the missing row's text when no laid-out row matches.
        throw new AssertionError("no row " + text);
    }
}
