package com.altarel.rpplayer.view.ijkview;

import android.view.View;

/**
 * Works out the size of a render view from the video size and the measure specs it is given.
 */
public final class MeasureHelper {

    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoSarNum;
    private int mVideoSarDen;
    private int mAspectRatio = IRenderView.AR_ASPECT_FIT_PARENT;
    private int mMeasuredWidth;
    private int mMeasuredHeight;

    /**
     * @param view the render view being measured; the result depends only on the specs and the
     *             video, so it is not kept
     */
    public MeasureHelper(View view) {
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
    }

    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        mVideoSarNum = videoSarNum;
        mVideoSarDen = videoSarDen;
    }

    public void setAspectRatio(int aspectRatio) {
        mAspectRatio = aspectRatio;
    }

    /**
     * With AR_ASPECT_FIT_PARENT and a known video size, the result is the largest size inside
     * the specs that has the video's display aspect ratio (pixel aspect included). Any other mode
     * fills the specs.
     */
    public void doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = View.getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mAspectRatio == IRenderView.AR_ASPECT_FIT_PARENT && mVideoWidth > 0 && mVideoHeight > 0
                && View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED
                && View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            float videoRatio = (float) mVideoWidth / mVideoHeight;
            if (mVideoSarNum > 0 && mVideoSarDen > 0) {
                videoRatio = videoRatio * mVideoSarNum / mVideoSarDen;
            }
            if (width > height * videoRatio) {
                width = (int) (height * videoRatio);
            } else {
                height = (int) (width / videoRatio);
            }
        }
        mMeasuredWidth = width;
        mMeasuredHeight = height;
    }

    public int getMeasuredWidth() {
        return mMeasuredWidth;
    }

    public int getMeasuredHeight() {
        return mMeasuredHeight;
    }
}
