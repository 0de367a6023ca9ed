/*
 * Keeps one process-wide watcher of the active network's type. open builds the single instance,
 * whose constructor reads the type at once, and then registers a receiver for connectivity
 * broadcasts, so each change reruns update. getInstance opens the watcher with the running
 * Application if nothing has opened it yet. Readers get the last value through getNetworkType.
 */
package com.altarel.rpplayer.http.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.util.Connectivity;
import com.altarel.rpplayer.util.LogUtil;

import java.util.Locale;

/**
 * Watches the device's network and keeps the type of the active one ("wifi", "mobile"..., or
 * "none") for the cloud request headers.
 */
public class NetworkManager {
    private static final String TAG = NetworkManager.class.getSimpleName();
    private static final String NETWORK_NONE = "none";

    private static NetworkManager mInstance;

    private final Context mContext;
    private volatile String mNetworkType;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    private NetworkManager(Context context) {
        // The application context outlives any activity, so the receiver registered on it stays
        // valid for as long as the process runs.
        mContext = context.getApplicationContext();
        update();
    }

    /**
     * Starts watching the network; later calls do nothing.
     */
    public static synchronized void open(Context context) {
        if (mInstance != null) {
            return;
        }
        mInstance = new NetworkManager(context);
        mInstance.mContext.registerReceiver(mInstance.mReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized NetworkManager getInstance() {
        if (mInstance == null) {
            open(MyApplication.getInstance());
        }
        return mInstance;
    }

    public String getNetworkType() {
        return mNetworkType;
    }

    private void update() {
        NetworkInfo info = Connectivity.getNetworkInfo(mContext);
        // A disconnected or absent network gives "none". A type name such as "WIFI" becomes
        // "wifi", and Locale.US keeps the lowercasing the same in any device locale.
        String type = info != null && info.isConnected()
                ? String.valueOf(info.getTypeName()).toLowerCase(Locale.US) : NETWORK_NONE;
        // The type is logged and written only when it changes, so repeated broadcasts for the same
        // network stay quiet.
        if (!type.equals(mNetworkType)) {
            LogUtil.i(TAG, "network: " + type);
            mNetworkType = type;
        }
    }
}
