package com.altarel.rpplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.ui.activity.LauncherActivity;
import com.altarel.rpplayer.ui.activity.LoginActivity;
import com.altarel.rpplayer.ui.activity.MainActivity;
import com.altarel.rpplayer.ui.activity.PricePlanActivity;
import com.altarel.rpplayer.ui.activity.SignUpActivity;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The Cloud tab's jobs, run from the launcher against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudJobsTest {
    private static int accounts;
    private String email;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
        email = "cloud" + System.nanoTime() + "_" + (++accounts) + "@example.com";
    }

    /** Launcher → MainActivity (onboarding done) → the first-run sign-in is skipped → the Cloud tab. */
    private void openCloudTab() {
        AppPref.setPref("rp_on_boarding_passed", true);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        AppHarness.run(2500);
        main = (MainActivity) AppHarness.nextActivity(2000);
        Activity login = AppHarness.nextActivity(2000);
        assertTrue(String.valueOf(login), login instanceof LoginActivity);
        login.findViewById(R.id.layout_skip).performClick();
        drainStarted();
        main.findViewById(R.id.navigation_cloud).performClick();
        AppHarness.run(500);
    }

    /** Signs up through the Cloud tab's create-account link. */
    private void signUp() {
        main.findViewById(R.id.create_account).performClick();
        Activity signUp = AppHarness.nextActivity(2000);
        assertTrue(String.valueOf(signUp), signUp instanceof SignUpActivity);
        type(signUp, R.id.et_firstname, "Ann");
        type(signUp, R.id.et_lastname, "Lee");
        type(signUp, R.id.et_email, email);
        type(signUp, R.id.et_password, "secret123");
        signUp.findViewById(R.id.btn_login).performClick();
        assertTrue(AppHarness.waitFor(signUp::isFinishing, 10000));
        AppHarness.run(1000);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void drainStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    private boolean shown(int id) {
        View view = main.findViewById(id);
        return view != null && view.isShown();
    }

    @Test
    public void gatesSignedOutSignedInThenPlan() throws Exception {
        openCloudTab();
        AppHarness.screenshot(main, "cloud-signed-out");
        assertEquals(main.getString(R.string.login_cloud_content), ((TextView) main.findViewById(R.id.comment)).getText().toString());
        assertTrue(shown(R.id.comment));
        signUp();
        AppHarness.screenshot(main, "cloud-no-plan");
        assertTrue(shown(R.id.btn_buy));
        main.findViewById(R.id.btn_buy).performClick();
        Intent plan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PricePlanActivity.class.getName(), plan.getComponent().getClassName());
        assertEquals(4, plan.getIntExtra("from", -1));
    }
}
