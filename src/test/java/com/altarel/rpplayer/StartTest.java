/*
 * Checks that a first run from LauncherActivity, with onboarding not yet passed, leads to
 * OnBoardingActivity.
 */
package com.altarel.rpplayer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.altarel.rpplayer.ui.activity.LauncherActivity;
import com.altarel.rpplayer.ui.activity.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstRunFromTheLauncherReachesOnBoarding() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // The 2500 ms run lets the launcher's delayed hand-off happen before the next started
        // activity is read, waiting at most 2000 ms.
        AppHarness.run(2500);
        Activity next = AppHarness.nextActivity(2000);
        // Passing String.valueOf(next) as the message shows which activity, or null, was reached
        // instead.
        assertTrue(String.valueOf(next), next instanceof OnBoardingActivity);
    }
}
