/*
 * Receives content shared from other apps and forwards it to MainActivity. It opens the user
 * session and creates the download provider first. It then reuses the incoming intent with its
 * action, data and extras, retargets it with setClass, starts it and finishes.
 */
package com.altarel.rpplayer.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.library.provider.DownloadMIProvider;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.ui.activity.base.RPCompatActivity;

/**
 * Share data to the app via system.
 */
public class ShareActivity extends RPCompatActivity {
    private static final String TAG = ShareActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        UserManager.getInstance(this).open();
        // The returned instance is not kept; the call is made so the provider exists, built on the
        // application context, before MainActivity starts.
        DownloadMIProvider.getInstance(getApplicationContext());
        handleIntent();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
