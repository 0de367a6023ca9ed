package com.altarel.rpplayer;

import android.app.Activity;

import com.altarel.rpplayer.ui.activity.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): Robolectric is its host. Launches the manifest's MAIN/LAUNCHER activity under the
 * manifest's Application, with the stand-ins of stubs/ running, lets the splash run out, follows each activity
 * that the app itself starts and saves a screenshot of each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Started before the launcher is built, because setup() already runs the launcher's
        // onCreate, onStart and onResume.
        AppHarness.startStandIns();
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // At most 10 screens are followed. The loop ends sooner once nextActivity gives null, that
        // is, when no further activity starts within 3000 ms.
        for (int n = 1; activity != null && n <= 10; n++) {
            AppHarness.run(3000);
            // The step number comes first, as in 1-LauncherActivity, so names stay distinct when
            // one class is reached twice.
            String name = n + "-" + activity.getClass().getSimpleName();
            System.out.println(activity.getClass().getName() + " " + AppHarness.screenshot(activity, name).getAbsolutePath());
            activity = AppHarness.nextActivity(3000);
        }
    }
}
