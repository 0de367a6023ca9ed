package com.altarel.rpplayer.view.ijkview;

import android.view.View;

/**
 * A view the video is drawn on. It sizes itself to the video and tells its callback when its
 * surface comes and goes.
 */
public interface IRenderView {

    /** Scale the video to fit inside the view, keeping its aspect ratio. */
    int AR_ASPECT_FIT_PARENT = 0;

    View getView();

    /**
     * Whether the surface only fits the video after the next layout pass.
     */
    boolean shouldWaitForResize();

    void setVideoSize(int videoWidth, int videoHeight);

    void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen);

    void setVideoRotation(int degree);

    void setAspectRatio(int aspectRatio);

    void addRenderCallback(IRenderCallback callback);

    void removeRenderCallback(IRenderCallback callback);
}
