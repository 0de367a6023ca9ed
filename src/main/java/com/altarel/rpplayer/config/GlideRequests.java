/*
 * Extends Glide's RequestManager so that every request builder it returns is a GlideRequest and
 * every options object it stores is a GlideOptions. The overridden as() is where builders are
 * created. The typed asX, load and download methods call the RequestManager versions, which reach
 * as(), so these methods only narrow the return type. setRequestOptions converts plain
 * RequestOptions on the way in.
 */
package com.altarel.rpplayer.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequests extends RequestManager {
    /**
     * Takes the same four collaborators as RequestManager and passes them through unchanged.
     */
    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Passes the inherited glide and context fields so the builder shares this manager's
        // engine and Android context, and passes this so the request is tied to this manager.
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    //region Override methods
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(RequestOptions requestOptions) {
        // Merges the given options into the current defaults. The cast holds because
        // RequestManager returns this, and synchronized matches the inherited method.
        return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
    }

    /**
     * Replaces the defaults outright instead of merging. RequestManager routes this through
     * setRequestOptions, so the override at the end of the class wraps a plain RequestOptions.
     */
    @Override
    public synchronized GlideRequests setDefaultRequestOptions(RequestOptions requestOptions) {
        return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }

    @Override
    public GlideRequests addDefaultRequestListener(RequestListener<Object> requestListener) {
        // Adds the listener to the defaults for requests from this manager. The cast holds for the
        // same reason as above.
        return (GlideRequests) super.addDefaultRequestListener(requestListener);
    }
    //endregion

    //region Resource types
    @NonNull
    @Override
    public GlideRequest<Bitmap> asBitmap() {
        // The cast holds only because RequestManager builds this builder through the overridden
        // as(), which always returns a GlideRequest.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @NonNull
    @Override
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }
    //endregion

    //region load and download overrides
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
        // Each load overload starts from the Drawable builder, so the result type is GlideRequest
        // of Drawable whatever the model is.
        return (GlideRequest<Drawable>) super.load(bitmap);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
        return (GlideRequest<Drawable>) super.load(drawable);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable String string) {
        return (GlideRequest<Drawable>) super.load(string);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Uri uri) {
        return (GlideRequest<Drawable>) super.load(uri);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable File file) {
        return (GlideRequest<Drawable>) super.load(file);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@RawRes @DrawableRes @Nullable Integer resourceId) {
        // The parameter is Integer rather than int, so null is accepted. The annotations mark the
        // value as a raw or drawable resource ID.
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    @NonNull
    @Override
    @Deprecated
    public GlideRequest<Drawable> load(@Nullable URL url) {
        return (GlideRequest<Drawable>) super.load(url);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable byte[] model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Object model) {
        // This is the catch-all for other model types. A String, Uri or File argument binds to its
        // more specific overload at compile time.
        return (GlideRequest<Drawable>) super.load(model);
    }

    @NonNull
    @Override
    public GlideRequest<File> downloadOnly() {
        // This and the next two methods build File results, and their casts rely on as() just as
        // the other types do.
        return (GlideRequest<File>) super.downloadOnly();
    }

    @NonNull
    @Override
    public GlideRequest<File> download(@Nullable Object model) {
        return (GlideRequest<File>) super.download(model);
    }

    @NonNull
    @Override
    public GlideRequest<File> asFile() {
        return (GlideRequest<File>) super.asFile();
    }
    //endregion

    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        if (toSet instanceof GlideOptions) {
            // The options are already the wanted type, so they are stored as given.
            super.setRequestOptions(toSet);
        } else {
            // Starts from a fresh GlideOptions and layers toSet's settings onto it, so the stored
            // defaults keep those settings under the GlideOptions type.
            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }
}
