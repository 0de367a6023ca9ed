/*
 * Shows an activity-center screen that hosts a RecentFragment list, with a settings button and a
 * clear-list action. While the screen is resumed, a Timer refreshes the fragment every five
 * seconds, and onPause cancels it, so onResume and onPause must stay paired. Clearing the list
 * deletes stored rows by status through DownloadMIProvider and then calls updateData, so the list
 * shows the deletion at once.
 */
package com.altarel.rpplayer.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.library.provider.DownloadMIProvider;
import com.altarel.rpplayer.ui.activity.base.RPCompatActivity;
import com.altarel.rpplayer.ui.activity.settings.SettingsActivity;
import com.altarel.rpplayer.ui.fragment.RecentFragment;
import com.altarel.rpplayer.view.dialog.RPAlertDialog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity center
 */
public class NotificationActivity extends RPCompatActivity implements View.OnClickListener {
    private static final String TAG = NotificationActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private ImageView mSettings;
    /**
     * Action area whose visibility is toggled through setLayoutActionVisible; it is null until
     * onCreate has run.
     */
    private View mLayoutAction;
    private RecentFragment recentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.activitycenter);
        mToolbar.setNavigationIcon(getDrawable(R.drawable.ic_back));
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mSettings = findViewById(R.id.btn_settings);
        mSettings.setOnClickListener(this);

        mLayoutAction = findViewById(R.id.layout_action);

        // After a configuration change the fragment manager restores the fragment under the tag
        // "recent", so it is looked up first; adding one unconditionally would put a second copy
        // in the container.
        recentFragment = (RecentFragment) getSupportFragmentManager().findFragmentByTag("recent");
        if (recentFragment == null) {
            recentFragment = new RecentFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fl_containter, recentFragment, "recent").commitAllowingStateLoss();
        }

        findViewById(R.id.clear_list).setOnClickListener(v -> {
            RPAlertDialog dialog = new RPAlertDialog(this);
            dialog.setCancelButtonVisible(false);
            dialog.setMessage(getString(R.string.dialog_clear_all_text));
            // Removes rows whose status is 2, -1 or 0, with one deleteByStatus call each, and
            // refreshes the fragment before dismissing; rows with any other status stay.
            dialog.setPositiveButton(getString(R.string.yes), v2 -> {
                DownloadMIProvider instance = DownloadMIProvider.getInstance(this);
                instance.deleteByStatus("2");
                instance.deleteByStatus("-1");
                instance.deleteByStatus("0");
                recentFragment.updateData();
                dialog.dismiss();
            });
            dialog.setNegativeButton(getString(R.string.no), v2 -> {
                dialog.dismiss();
            });
            dialog.show();
        });

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_settings) {
            Intent intent = new Intent();
            intent.setClass(this, SettingsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * A new Timer is created in each onResume, because a cancelled Timer cannot be scheduled
     * again.
     */
    private Timer mRefreshTimer = null;

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Notification onResume");
        mRefreshTimer = new Timer();
        // The first run fires 1000 ms after resume and then every 5000 ms. TimerTask runs on the
        // timer's own thread, so updateData is posted to the UI thread before it touches views.
        mRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    if (recentFragment != null) {
                        recentFragment.updateData();
                    }
                });
            }
        }, 1000, 5000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "Notification onPause");

        // Stops further refreshes while the screen is not visible; this relies on onResume having
        // created the timer.
        mRefreshTimer.cancel();
        mRefreshTimer = null;
    }

    /**
     * Returns quietly if called before onCreate has found the view. The hidden state uses GONE, so
     * the area frees its layout space instead of leaving a blank gap.
     */
    public void setLayoutActionVisible(boolean visible) {
        if (mLayoutAction == null) {
            return;
        }
        if (visible) {
            mLayoutAction.setVisibility(View.VISIBLE);
        } else {
            mLayoutAction.setVisibility(View.GONE);
        }
    }
}
