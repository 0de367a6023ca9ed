/*
 * Adapts the RMHDSurface render surface to IRenderView. Layout size comes from MeasureHelper, fed
 * with video size, sample aspect ratio and aspect mode. Surface lifecycle events go to a single
 * registered IRenderCallback, together with a lazily created holder that gives the surface to a
 * media player. Rotation is only logged and not applied.
 */
package com.altarel.rpplayer.view.ijkview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.altarel.rmhd.RMHDSurface;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Render view implementation for display media
 *
 */
public class RMHDRenderView extends RMHDSurface implements IRenderView {
    private static final String TAG = "RMHDRENDERVIEW";
    private MeasureHelper mMeasureHelper;
    private IRenderCallback mIRenderCallback;
    private ISurfaceHolder mISurfaceHolder = null;
    private Surface mSurface;

    public RMHDRenderView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        mMeasureHelper = new MeasureHelper(this);
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        // Non-positive sizes are ignored. Otherwise the holder buffer is fixed to the video's
        // pixel size and a relayout is requested so onMeasure uses the new size.
        if (videoWidth > 0 && videoHeight > 0) {
            mMeasureHelper.setVideoSize(videoWidth, videoHeight);
            Log.d(TAG, "setVideoSize, setFixedSize(" + videoWidth + ", " + videoHeight + ")\n");
            getHolder().setFixedSize(videoWidth, videoHeight);
            requestLayout();
        }
    }

    @Override
    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        // Both ratio terms must be positive, which also rules out a zero denominator.
        if (videoSarNum > 0 && videoSarDen > 0) {
            mMeasureHelper.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
            requestLayout();
        }
    }

    @Override
    public void setVideoRotation(int degree) {
        Log.e(TAG, "doesn't support rotation (" + degree + ")!\n");
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        mMeasureHelper.setAspectRatio(aspectRatio);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size comes entirely from MeasureHelper, so layout changes belong there.
        mMeasureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(mMeasureHelper.getMeasuredWidth(), mMeasureHelper.getMeasuredHeight());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        Log.d(TAG, "surfaceCreated(SurfaceHolder holder = " + holder + ")");
        // The holder is created on the first create or change event and reused after that. Its
        // size is reported as 0x0 here because the real dimensions arrive in surfaceChanged.
        if(mISurfaceHolder == null)
            mISurfaceHolder = new InternalSurfaceHolder(this);
        if (mIRenderCallback != null) {
            mIRenderCallback.onSurfaceCreated(mISurfaceHolder, 0, 0);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h){
        super.surfaceChanged(holder, format, w, h);
        Log.d(TAG, "surfaceChanged...width = " + w + ", height = " + h);
        if(mISurfaceHolder == null)
            mISurfaceHolder = new InternalSurfaceHolder(this);
        if (mIRenderCallback != null) {
            mIRenderCallback.onSurfaceChanged(mISurfaceHolder, format, w, h);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        Log.d(TAG, "surfaceDestroyed...holder = " + holder);
        // The same holder instance is passed on destroy as on create and change.
        if (mIRenderCallback != null) {
            mIRenderCallback.onSurfaceDestroyed(mISurfaceHolder);
        }
    }

    @Override
    public void addRenderCallback(IRenderCallback callback) {
        // Only one callback is kept, so adding one replaces any earlier callback.
        mIRenderCallback = callback;
    }

    @Override
    public void removeRenderCallback(IRenderCallback callback) {
        // Clears the callback whatever argument is passed.
        mIRenderCallback = null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean shouldWaitForResize() {
        return true;
    }

    private static final class InternalSurfaceHolder implements ISurfaceHolder {
        private RMHDRenderView mSurfaceView;

        
        public InternalSurfaceHolder(RMHDRenderView surfaceView) {
            mSurfaceView =  surfaceView;
        }

        @Override
        public void bindToMediaPlayer(IMediaPlayer mp) {
            // Binding is skipped when the player or the surface is null, so a call made before the
            // surface exists has no effect.
            Surface surface = mSurfaceView.getSurface();
            if(mp == null || surface == null)
                return;
            Log.d(TAG, "bindToMediaPlayer surface = " + surface);
            mp.setSurface(surface);
        }

        @Override
        public IRenderView getRenderView() {
            return mSurfaceView;
        }

        @Override
        public Surface openSurface() {
            return mSurfaceView.getSurface();
        }

        @Override
        public SurfaceHolder getSurfaceHolder() {
           // Neither a SurfaceHolder nor a SurfaceTexture is exposed, so callers reach the surface
           // through openSurface or bindToMediaPlayer.
           return null;
        }

        @Override
        public SurfaceTexture getSurfaceTexture() {
            return null;
        }
    }
}
