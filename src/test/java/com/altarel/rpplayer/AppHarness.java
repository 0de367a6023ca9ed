package com.altarel.rpplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.altarel.rpplayer.http.core.RPDispatcher;
import com.altarel.rpplayer.manager.CloudStatusManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import okhttp3.Dispatcher;
import stubs.cloud.CloudServer;
import stubs.pc.PcServer;

/** Runs the app as a phone would under Robolectric: starts activities the app asks for, waits, takes screenshots. */
public final class AppHarness {
    public static final File WORK = new File("target/app-run");
    public static CloudServer cloud;
    public static PcServer pc;
    private static Thread.UncaughtExceptionHandler appsFlyerTolerance;

    private AppHarness() {
    }

    /** Starts the cloud stand-in (port 443, its names mapped here by stubs/server/hosts) and the PC stand-in. */
    public static synchronized void startStandIns() throws Exception {
        tolerateAppsFlyerWorkers();
        // cloud is set last, so a failed start leaves it null and the next call starts over.
        if (cloud != null) {
            return;
        }
        // Each test JVM starts with an empty PC folder: what another test class saved there stays out.
        File videos = new File(WORK, "pc-videos");
        deleteTree(videos);
        videos.mkdirs();
        pc = PcServer.start(0, videos, "pc-1");
        cloud = CloudServer.start(443, new File(WORK, "cloud"), "127.0.0.1:" + pc.port());
    }

    /** Lets the main looper run for the given time of the app's clock, and real time for background threads. */
    public static void run(long millis) {
        // Each 100 ms step of the looper's clock gives background threads 20 ms of real time, and
        // the count rounds up: run(150) idles 200 ms in two steps, and run(0) does nothing.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        }
    }

    /** Waits (about the given time, at least as many steps) until the condition holds, running the main looper meanwhile. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        // Counted in steps rather than by the clock, so that a loaded machine gives the app as many steps.
        for (long step = 0; step < millis / 25; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(25);
        }
        // This catches a condition that became true during the last sleep. With no steps, it is
        // the only check.
        return condition.getAsBoolean();
    }

    /** The next activity that the app started, created and resumed as the system would, or null. */
    public static Activity nextActivity(long millis) {
        // This is a one-element array so the lambda can store into it. Each poll consumes one
        // started intent, and the first non-null one ends the wait.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
        if (next[0] == null) {
            return null;
        }
        return launch(next[0]);
    }

    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            // The intent must name its component. An implicit intent ends here with a
            // NullPointerException.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Runs what the lifecycle calls posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws the activity's window into a PNG file under target/screens and returns it. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Before layout, the decor view measures 0, and a zero-sized bitmap cannot be created, so
        // a portrait size stands in.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /**
     * AppsFlyer's protected module loads only on a phone, not on this JVM, so AppsFlyer's worker threads throw when
     * they handle an event; uncaught, that reaches Mixpanel's crash handler, which ends the whole test JVM. Such a
     * failure is printed and only that worker thread ends; any other uncaught exception goes on to the handler
     * that was set before, unless that is Mixpanel's. Call it after the app has started.
     */
    public static synchronized void tolerateAppsFlyerWorkers() {
        Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        // Returns only while ours is still the default. If anything was set since, a new handler
        // wraps that one.
        if (next == appsFlyerTolerance) {
            return;
        }
        appsFlyerTolerance = (thread, e) -> {
            // Causes are searched too, so a wrapped AppsFlyer failure is also tolerated.
            for (Throwable t = e; t != null; t = t.getCause()) {
                for (StackTraceElement frame : t.getStackTrace()) {
                    if (frame.getClassName().startsWith("com.appsflyer.")) {
                        System.err.println("AppsFlyer worker failed on the JVM (" + thread.getName() + "): " + e);
                        return;
                    }
                }
            }
            // Mixpanel's handler would end the JVM, and every other test class's run with it: the failure is
            // printed instead, and the test that waits for the thread's work fails on its own check.
            if (next != null && !next.getClass().getName().startsWith("com.mixpanel.")) {
                next.uncaughtException(thread, e);
            } else {
                e.printStackTrace();
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(appsFlyerTolerance);
    }

    /**
     * Drops the app's singletons (static fields that hold their own class) so that a test starts as a freshly started
     * process: Robolectric keeps the app's static state from one test to the next, with the last test's Context.
     * The Application, which Robolectric makes anew for each test, is kept and set up again.
     */
    public static void resetApp() throws Exception {
        // Calls must end before the singletons drop. Otherwise getInstance would build fresh
        // instances, not the ones in flight.
        endCalls();
        dropSingletons();
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Drops the app's singletons (each class's static field of its own type), as a new process starts without them. */
    public static void dropSingletons() throws Exception {
        Path classes = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(classes.resolve("com/altarel/rpplayer"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = classes.relativize(file).toString().replace(".class", "").replace('/', '.');
                // Loading with initialize false runs no static initializers at this point.
                Class<?> cls = Class.forName(name, false, AppHarness.class.getClassLoader());
                for (Field field : cls.getDeclaredFields()) {
                    // Only a non-final field typed exactly as its own class is cleared. A field
                    // typed by an interface or a subclass survives.
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && field.getType() == cls && !Application.class.isAssignableFrom(cls)) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
    }

    /**
     * Stops what a test left in flight, the status poll and the open calls, and waits for them to end. Run after a
     * test too: what ends writes to the app that is current then (an answer that signs a user in, say), which at
     * the next test's start is already the next test's.
     */
    public static void endCalls() {
        CloudStatusManager.getInstance(RuntimeEnvironment.getApplication()).release();
        Dispatcher calls = RPDispatcher.getInstance().getDispatcher();
        calls.cancelAll();
        // The result is ignored: calls still running after 15 s do not stop the test here.
        waitFor(() -> calls.runningCallsCount() == 0, 15000);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is kept, so later sleeps return at once and the loops keep going
            // without real waits.
            Thread.currentThread().interrupt();
        }
    }
}
