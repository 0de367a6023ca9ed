/*
 * Registers with Glide as the app module. It puts the disk cache in external cache storage when
 * available and limits Glide's logging to errors.
 */
package com.altarel.rpplayer.config;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class RPGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDiskCache(new ExternalPreferredCacheDiskCacheFactory(context));
        builder.setLogLevel(Log.ERROR);
    }
}
