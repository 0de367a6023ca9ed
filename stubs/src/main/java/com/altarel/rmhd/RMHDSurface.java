/*
 * Stand-in for com.altarel.rmhd.RMHDSurface, the maker's renderer surface, because it is not public
 * anywhere and cannot be had here. Written from its one subclass, view/ijkview/RMHDRenderView: a
 * plain SurfaceView that listens to its own holder and keeps the Surface it currently shows.
 */
package com.altarel.rmhd;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class RMHDSurface extends SurfaceView implements SurfaceHolder.Callback {
    private Surface mSurface;

    public RMHDSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurface = holder.getSurface();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mSurface = holder.getSurface();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurface = null;
    }

    /** The current surface, or null before it is created and after it is destroyed. */
    public Surface getSurface() {
        return mSurface;
    }
}
