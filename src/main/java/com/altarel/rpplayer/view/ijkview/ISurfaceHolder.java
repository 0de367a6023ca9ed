package com.altarel.rpplayer.view.ijkview;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * The surface of an IRenderView, as handed to its callback.
 */
public interface ISurfaceHolder {

    /**
     * Makes the player draw on this surface.
     */
    void bindToMediaPlayer(IMediaPlayer mp);

    IRenderView getRenderView();

    /** The SurfaceHolder behind the surface, or null if the view does not expose one. */
    SurfaceHolder getSurfaceHolder();

    Surface openSurface();

    /** The SurfaceTexture behind the surface, or null if the view does not use one. */
    SurfaceTexture getSurfaceTexture();
}
