package com.altarel.rpplayer.config;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * The app's RequestOptions type, as Glide's annotation processor would generate it for
 * RPGlideModule; GlideRequests stores every default option set as one of these. The processor is
 * off in this build, so the class is kept here by hand with the member GlideRequests uses.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {

    /**
     * Overridden only to return GlideOptions, so chained calls keep this type. Glide returns this
     * object or a clone of it, so the cast holds.
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions apply(@NonNull BaseRequestOptions<?> options) {
        return (GlideOptions) super.apply(options);
    }
}
