package com.altarel.rpplayer.view.ijkview;

/**
 * Told when the surface of an IRenderView is created, changed or destroyed.
 */
public interface IRenderCallback {

    /**
     * @param width  could be 0
     * @param height could be 0
     */
    void onSurfaceCreated(ISurfaceHolder holder, int width, int height);

    void onSurfaceChanged(ISurfaceHolder holder, int format, int width, int height);

    void onSurfaceDestroyed(ISurfaceHolder holder);
}
