/*
 * Gives the Cast framework its configuration: the receiver application id, and media options whose
 * playback notification opens NativePlayerActivity when tapped.
 */
package com.altarel.rpplayer.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        NotificationOptions options = new NotificationOptions.Builder()
                .setTargetActivityClassName(NativePlayerActivity.class.getName())
                .build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(options)
                .build();

        // The receiver id string is passed as written; the Cast session connects to whatever
        // receiver app this id names.
        return new CastOptions.Builder()
                .setReceiverApplicationId("CAST_RECEIVER_APP_ID")
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null here adds no session providers beyond the default Cast one.
        return null;
    }
}
