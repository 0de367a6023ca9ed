package com.altarel.rpplayer;

import android.app.Application;

import com.altarel.rpplayer.http.core.NetworkManager;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.util.ActivityUtil;

public class MyApplication extends Application {

    private static MyApplication mInstance;

    /**
     * The running Application, used app-wide as a Context.
     */
    public static MyApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the managers start. NetworkManager.getInstance() opens itself with
        // MyApplication.getInstance(), which must not be null.
        mInstance = this;
        ActivityUtil.init(this);
        NetworkManager.open(this);
        // Analytics start with the app: EventTracker.getInstance() is null until this runs.
        EventTracker.open(this);
    }
}
