/*
 * Plays a single video with the ijkplayer library. On creation it loads the native libraries,
 * builds a player for the path taken from the launching intent, and starts asynchronous
 * preparation. Playback begins from the onPrepared callback, and the surface callback attaches the
 * player to the view's surface whenever that surface changes. mMediaPlayer is the shared state;
 * the public wrapper methods check it for null, so they do nothing before creation or after
 * release.
 */
package com.altarel.rpplayer.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.altarel.RealPlayerMobile.R;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IJKPlayerActivity extends AppCompatActivity {
    private static final String TAG = IJKPlayerActivity.class.getSimpleName();

    // player view
    private SurfaceView mSurfaceView;

    // player
    private IMediaPlayer mMediaPlayer = null;

    /**
     * Overwritten in load() before any use.
     */
    private String mPath = "/sdcard/VID.mp4";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ijk_player);
        mSurfaceView = findViewById(R.id.surface_view);

        // init player
        try {
            // If loading the native libraries throws, the activity is asked to finish.
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        } catch (Exception e) {
            finish();
        }

        // load() runs before the surface callback is added, so the player already exists when
        // surfaceChanged first fires and calls setSurface on it.
        load();

        // bind player to surface
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d(TAG, "surfaceCreated");
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Runs on every format or size change and re-attaches the current surface each
                // time.
                mMediaPlayer.setSurface(holder.getSurface());
                Log.d(TAG, "surfaceChanged");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.d(TAG, "surfaceDestroyed");
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The order matters: stop playback, detach the display, then free the native player.
        if (mMediaPlayer != null) {
            // stop
            mMediaPlayer.stop();

            // release surface
            mMediaPlayer.setDisplay(null);

            // release player
            mMediaPlayer.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pause
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }

    }

    private void load() {
        // get video path from intent
        mPath = getIntent().getDataString();
        // A missing or empty data string falls back to a fixed local file path.
        if (mPath == null || mPath.length() <= 0) {
            mPath = "//sdcard//VID.mp4";
        }

        // create player
        createPlayer();

        // set source
        try {
            mMediaPlayer.setDataSource(mPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The display is set before preparation starts. prepareAsync returns at once and reports
        // back through onPrepared.
        mMediaPlayer.setDisplay(mSurfaceView.getHolder());
        // async prepare
        mMediaPlayer.prepareAsync();
    }

    private void createPlayer() {
        // Any earlier player is stopped, detached and released first, so the activity holds at
        // most one native player.
        if (mMediaPlayer != null) {
            // stop
            mMediaPlayer.stop();

            // release surface
            mMediaPlayer.setDisplay(null);

            // release player
            mMediaPlayer.release();
        }

        mMediaPlayer = new IjkMediaPlayer();
        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_DEBUG);

        ((IjkMediaPlayer) mMediaPlayer).setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);

        // The same anonymous listener is registered for prepared, info, seek-complete, buffering
        // and error events. Its error and info handlers return false, so they do not claim those
        // events as handled.
        listener = new VideoPlayerListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                Log.d(TAG, "onBufferingUpdate");
            }

            @Override
            public void onCompletion(IMediaPlayer mp) {
                Log.d(TAG, "onCompletion");
            }

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Log.d(TAG, "onError");
                return false;
            }

            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                Log.d(TAG, "onInfo");
                return false;
            }

            @Override
            public void onPrepared(IMediaPlayer mp) {
                Log.d(TAG, "onPrepared");
                // Starts playback as soon as preparation completes; the activity makes no other
                // start call.
                mp.start();
            }

            @Override
            public void onSeekComplete(IMediaPlayer mp) {
                Log.d(TAG, "onSeekComplete");
            }

            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
                Log.d(TAG, "onVideoSizeChanged");
            }
        };
        mMediaPlayer.setOnPreparedListener(listener);
        mMediaPlayer.setOnInfoListener(listener);
        mMediaPlayer.setOnSeekCompleteListener(listener);
        mMediaPlayer.setOnBufferingUpdateListener(listener);
        mMediaPlayer.setOnErrorListener(listener);
    }

    /**
     * Bundles the player's seven callback interfaces into one type, so a single object can be
     * passed to every listener setter.
     */
    public abstract class VideoPlayerListener implements IMediaPlayer.OnBufferingUpdateListener,
            IMediaPlayer.OnCompletionListener, IMediaPlayer.OnPreparedListener,
            IMediaPlayer.OnInfoListener, IMediaPlayer.OnVideoSizeChangedListener,
            IMediaPlayer.OnErrorListener, IMediaPlayer.OnSeekCompleteListener {
    }


    private VideoPlayerListener listener;

    /**
     * Replaces the stored listener and, when a player exists, re-registers it for the same five
     * events that createPlayer sets. With no player, only the field changes, and the next
     * createPlayer overwrites it with its own listener.
     */
    public void setListener(VideoPlayerListener listener) {
        this.listener = listener;
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnPreparedListener(listener);
            mMediaPlayer.setOnInfoListener(listener);
            mMediaPlayer.setOnSeekCompleteListener(listener);
            mMediaPlayer.setOnBufferingUpdateListener(listener);
            mMediaPlayer.setOnErrorListener(listener);
        }
    }

    public void start() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    /**
     * Resets, releases and nulls the player. After this, later wrapper calls do nothing, and
     * getDuration and getCurrentPosition return 0.
     */
    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
    }

    public void reset() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
        }
    }

    public long getDuration() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getDuration();
        }
        return 0;
    }

    public long getCurrentPosition() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public void seekTo(long time) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(time);
        }
    }
}
