package com.altarel.rpplayer.view.ijkview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.util.LogUtil;

import java.io.IOException;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Video view of the player screen. The player is chosen before setVideoPath(): the platform
 * MediaPlayer (through AndroidMediaPlayer) by default, the IJK player for RealMedia, and the IJK
 * player drawing on an RMHDRenderView for RMHD. Each player is handed to MediaPlayerService,
 * which owns it from then on: playback can go on without this view, and attachPlayer() lets a new
 * view take the player over.
 */
public class IjkVideoView extends FrameLayout implements MediaController.MediaPlayerControl {
    private static final String TAG = IjkVideoView.class.getSimpleName();

    // Player kinds, numbered as MediaPlayerService.setPlayerType numbers them.
    private static final int PLAYER_ANDROID = 1;
    private static final int PLAYER_RMHD = 2;
    private static final int PLAYER_IJK = 3;

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private String mPath;
    private int mPlayerType = PLAYER_ANDROID;
    private IMediaPlayer mMediaPlayer;
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    private int mSeekWhenPrepared;
    private int mBufferPercentage;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoSarNum;
    private int mVideoSarDen;
    private int mAspectRatio = IRenderView.AR_ASPECT_FIT_PARENT;
    private IRenderView mRenderView;
    private ISurfaceHolder mSurfaceHolder;
    private boolean mServiceStarted = false;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void useAndroidMediaPlayer() {
        setPlayerType(PLAYER_ANDROID);
    }

    public void useIjkPlayer() {
        setPlayerType(PLAYER_IJK);
    }

    public void useRmhdPlayer() {
        setPlayerType(PLAYER_RMHD);
    }

    private void setPlayerType(int type) {
        mPlayerType = type;
        boolean rmhd = type == PLAYER_RMHD;
        if (mRenderView == null || (mRenderView instanceof RMHDRenderView) != rmhd) {
            setRenderView(rmhd ? new RMHDRenderView(getContext()) : new SurfaceRenderView(getContext()));
        }
    }

    private void setRenderView(IRenderView renderView) {
        if (mRenderView != null) {
            mRenderView.removeRenderCallback(mRenderCallback);
            removeView(mRenderView.getView());
            mSurfaceHolder = null;
        }
        mRenderView = renderView;
        renderView.setAspectRatio(mAspectRatio);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            renderView.setVideoSize(mVideoWidth, mVideoHeight);
        }
        if (mVideoSarNum > 0 && mVideoSarDen > 0) {
            renderView.setVideoSampleAspectRatio(mVideoSarNum, mVideoSarDen);
        }
        addView(renderView.getView(), new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        renderView.addRenderCallback(mRenderCallback);
    }

    public void setVideoPath(String path) {
        if (mRenderView == null) {
            setPlayerType(mPlayerType);
        }
        mPath = path;
        mSeekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Takes over the player MediaPlayerService kept playing after the previous player screen
     * went away.
     */
    public void attachPlayer(String source) {
        IMediaPlayer mp = MediaPlayerService.getMediaPlayer();
        if (mp == null) {
            return;
        }
        setPlayerType(MediaPlayerService.getPlayerType());
        mPath = source;
        mMediaPlayer = mp;
        setListeners(mp);
        onVideoSize(mp.getVideoWidth(), mp.getVideoHeight(), mVideoSarNum, mVideoSarDen);
        mCurrentState = mp.isPlaying() ? STATE_PLAYING : STATE_PAUSED;
        mTargetState = mCurrentState;
        setKeepScreenOn(true);
        if (mSurfaceHolder != null) {
            mSurfaceHolder.bindToMediaPlayer(mp);
        }
    }

    /**
     * Creates the player for mPath once there is a surface to draw on; without one, this runs
     * again when the surface is created.
     */
    private void openVideo() {
        if (mPath == null || mSurfaceHolder == null) {
            return;
        }
        release(false);
        IMediaPlayer mp = createPlayer();
        mMediaPlayer = mp;
        setListeners(mp);
        mBufferPercentage = 0;
        if (!mServiceStarted) {
            // The service must run before it is given a player (it takes audio focus then).
            MediaPlayerService.intentToStart(getContext());
            mServiceStarted = true;
        }
        MediaPlayerService.setMediaPlayer(mp, mPath);
        setKeepScreenOn(true);
        try {
            mp.setDataSource(mPath);
            mSurfaceHolder.bindToMediaPlayer(mp);
            mp.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            LogUtil.e(TAG, "Unable to open " + mPath + ": " + e);
            mErrorListener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private IMediaPlayer createPlayer() {
        if (mPlayerType == PLAYER_ANDROID) {
            return new AndroidMediaPlayer();
        }
        // RealMedia and RMHD need the IJK decoders.
        IjkMediaPlayer.loadLibrariesOnce(null);
        return new IjkMediaPlayer();
    }

    private void setListeners(IMediaPlayer mp) {
        mp.setOnPreparedListener(mPreparedListener);
        mp.setOnVideoSizeChangedListener(mSizeChangedListener);
        mp.setOnCompletionListener(mCompletionListener);
        mp.setOnErrorListener(mErrorListener);
        mp.setOnInfoListener(mInfoListener);
        mp.setOnBufferingUpdateListener(mBufferingUpdateListener);
    }

    /**
     * Whether this view still has a live player. MediaPlayerService releases the player it holds
     * when it is given another one (or none), so a player it no longer holds is dropped here.
     */
    private boolean hasPlayer() {
        if (mMediaPlayer != null && mMediaPlayer != MediaPlayerService.getMediaPlayer()) {
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
        }
        return mMediaPlayer != null;
    }

    private boolean isInPlaybackState() {
        return hasPlayer() && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    /**
     * Releases the player through MediaPlayerService, which owns it.
     *
     * @param clearTargetState also forget that playback was asked for
     */
    public void release(boolean clearTargetState) {
        if (hasPlayer()) {
            MediaPlayerService.setMediaPlayer(null);
            mMediaPlayer = null;
        }
        setKeepScreenOn(false);
        mCurrentState = STATE_IDLE;
        if (clearTargetState) {
            mTargetState = STATE_IDLE;
        }
    }

    /**
     * Stops and releases the player; a new surface does not reopen the old path.
     */
    public void stopPlayback() {
        release(true);
        mPath = null;
    }

    public void setAspectRatio(int aspectRatio) {
        mAspectRatio = aspectRatio;
        if (mRenderView != null) {
            mRenderView.setAspectRatio(aspectRatio);
        }
    }

    /**
     * The playback speed settings, or null while no platform MediaPlayer is ready for them (the
     * IJK player has no speed control here).
     */
    public PlaybackParams getPlaybackParams() {
        MediaPlayer mp = getPlatformPlayer();
        if (mp == null) {
            return null;
        }
        try {
            return mp.getPlaybackParams();
        } catch (IllegalStateException e) {
            LogUtil.w(TAG, "getPlaybackParams: " + e);
            return null;
        }
    }

    public void setPlaybackParams(PlaybackParams params) {
        MediaPlayer mp = getPlatformPlayer();
        if (mp == null) {
            return;
        }
        try {
            mp.setPlaybackParams(params);
        } catch (IllegalStateException | IllegalArgumentException e) {
            LogUtil.w(TAG, "setPlaybackParams: " + e);
        }
    }

    private MediaPlayer getPlatformPlayer() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !isInPlaybackState()
                || mPlayerType != PLAYER_ANDROID || !(mMediaPlayer instanceof AndroidMediaPlayer)) {
            return null;
        }
        return ((AndroidMediaPlayer) mMediaPlayer).getInternalMediaPlayer();
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    @Override
    public int getDuration() {
        return isInPlaybackState() ? (int) mMediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Before the player is prepared, the position is kept and sought once it is.
     */
    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return hasPlayer() ? mBufferPercentage : 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * IMediaPlayer does not expose its audio session, so none is reported.
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }

    private void onVideoSize(int width, int height, int sarNum, int sarDen) {
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoSarNum = sarNum;
        mVideoSarDen = sarDen;
        if (mRenderView != null) {
            mRenderView.setVideoSize(width, height);
            mRenderView.setVideoSampleAspectRatio(sarNum, sarDen);
        }
        requestLayout();
    }

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            mCurrentState = STATE_PREPARED;
            onVideoSize(mp.getVideoWidth(), mp.getVideoHeight(), mVideoSarNum, mVideoSarDen);
            if (mSeekWhenPrepared != 0) {
                seekTo(mSeekWhenPrepared);
            }
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            if (mTargetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private final IMediaPlayer.OnVideoSizeChangedListener mSizeChangedListener =
            new IMediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
                    onVideoSize(width, height, sarNum, sarDen);
                }
            };

    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            LogUtil.e(TAG, "Error: " + what + "," + extra);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(mp, what, extra);
            }
            return true;
        }
    };

    private final IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            return mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
        }
    };

    private final IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener =
            new IMediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                    mBufferPercentage = percent;
                }
            };

    private final IRenderCallback mRenderCallback = new IRenderCallback() {
        @Override
        public void onSurfaceCreated(ISurfaceHolder holder, int width, int height) {
            mSurfaceHolder = holder;
            if (hasPlayer()) {
                holder.bindToMediaPlayer(mMediaPlayer);
            } else {
                openVideo();
            }
        }

        @Override
        public void onSurfaceChanged(ISurfaceHolder holder, int format, int width, int height) {
            mSurfaceHolder = holder;
        }

        @Override
        public void onSurfaceDestroyed(ISurfaceHolder holder) {
            mSurfaceHolder = null;
            // The player goes on (sound only) until a surface is bound again.
            if (hasPlayer()) {
                mMediaPlayer.setDisplay(null);
            }
        }
    };

    /**
     * Render view of the MediaPlayer and IJK players: a SurfaceView sized by MeasureHelper, which
     * is also its own surface holder.
     */
    private static final class SurfaceRenderView extends SurfaceView
            implements IRenderView, ISurfaceHolder, SurfaceHolder.Callback {
        private final MeasureHelper mMeasureHelper = new MeasureHelper(this);
        private IRenderCallback mCallback;

        SurfaceRenderView(Context context) {
            super(context);
            getHolder().addCallback(this);
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public boolean shouldWaitForResize() {
            return true;
        }

        @Override
        public void setVideoSize(int videoWidth, int videoHeight) {
            if (videoWidth > 0 && videoHeight > 0) {
                mMeasureHelper.setVideoSize(videoWidth, videoHeight);
                getHolder().setFixedSize(videoWidth, videoHeight);
                requestLayout();
            }
        }

        @Override
        public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
            if (videoSarNum > 0 && videoSarDen > 0) {
                mMeasureHelper.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
                requestLayout();
            }
        }

        @Override
        public void setVideoRotation(int degree) {
            LogUtil.e(TAG, "SurfaceView doesn't support rotation (" + degree + ")");
        }

        @Override
        public void setAspectRatio(int aspectRatio) {
            mMeasureHelper.setAspectRatio(aspectRatio);
            requestLayout();
        }

        @Override
        public void addRenderCallback(IRenderCallback callback) {
            mCallback = callback;
        }

        @Override
        public void removeRenderCallback(IRenderCallback callback) {
            mCallback = null;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            mMeasureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(mMeasureHelper.getMeasuredWidth(), mMeasureHelper.getMeasuredHeight());
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (mCallback != null) {
                mCallback.onSurfaceCreated(this, 0, 0);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mCallback != null) {
                mCallback.onSurfaceChanged(this, format, width, height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mCallback != null) {
                mCallback.onSurfaceDestroyed(this);
            }
        }

        @Override
        public void bindToMediaPlayer(IMediaPlayer mp) {
            if (mp != null) {
                mp.setDisplay(getHolder());
            }
        }

        @Override
        public IRenderView getRenderView() {
            return this;
        }

        @Override
        public SurfaceHolder getSurfaceHolder() {
            return getHolder();
        }

        @Override
        public Surface openSurface() {
            return getHolder().getSurface();
        }

        @Override
        public SurfaceTexture getSurfaceTexture() {
            return null;
        }
    }
}
