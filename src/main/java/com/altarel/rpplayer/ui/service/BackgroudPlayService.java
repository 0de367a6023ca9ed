/*
 * Keeps one local-file media player for a bound client and plays the file in a loop. A client
 * binds, may set a prepared callback, then calls initMediaPlayerFile. That call releases any
 * earlier player, builds a new looping AndroidMediaPlayer, attaches listeners and prepares it
 * asynchronously. When preparation finishes, the callback fires and play() starts playback. If the
 * same path is loaded again, the current position is saved before the release and restored by a
 * seek after start. The player, path, saved position and playback state are instance fields shared
 * by every binder call, and onDestroy releases the player.
 */
package com.altarel.rpplayer.ui.service;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

public class BackgroudPlayService extends Service {
    private static final String TAG = "BackgroudPlayService";
    /**
     * Indicate current service status.
     */
    public static boolean IS_SERVICE_RUNNING = false;
    /**
     * The single binder that onBind hands to every client; each of its methods forwards to this
     * service instance.
     */
    private ServiceBinder mBinder = new ServiceBinder();
    private IMediaPlayer mMediaPlayer;
    private String mFilePath;
    // whether is playing the same file as last time
    public boolean IS_PLAY_SAME_FILE = false;
    // used to save current position if is playing the same file
    public long mSavedPos = 0;

    /**
     * Stays null until the first play() or stopAndRelease(). triggerPlay treats every value other
     * than PAUSED, null included, as playing.
     */
    private PlaybackState mPlaybackState;// current playback state

    private enum PlaybackState {
        PLAYING, PAUSED, BUFFERING, IDLE
    }
    // player prepared listener
    private activityCallback mPrepareListener;

    /**
     * prepared() runs inside the player's prepared listener, before play() starts the player.
     */
    public interface activityCallback {
        void prepared();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so the flag is true only between creation and
        // destruction.
        IS_SERVICE_RUNNING = true;
    }

    @Override
    public void onDestroy() {
        // The player is stopped and released before the base class tears the service down.
        stopAndRelease();
        super.onDestroy();
        IS_SERVICE_RUNNING = false;
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
        // Dropping the callback means a later prepared event reaches no client.
        mPrepareListener = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Android calls this once every client has unbound; the callback is cleared so that an
        // asynchronous prepare that finishes afterwards calls no one.
        mPrepareListener = null;
        return super.onUnbind(intent);
    }

    /**
     * The function is for the instance of {@code MediaPlayer}, which means you
     * define what to happen if some status are changed.
     * 
     * <p>
     * Such as onPrepared, onError , onInfo and so on
     */
    private void setPlayerCallBacks() {
        // Every successful prepareAsync ends here, so playback starts without any client call. The
        // client is notified first, then play() runs.
        mMediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(IMediaPlayer mp) {
                Log.d(TAG, "onPrepare");
                if (mPrepareListener != null) {
                    mPrepareListener.prepared();
                }
                play();
            }
        });

        // Completion, error and info events are left unhandled; the error and info listeners
        // return false, meaning not consumed.
        mMediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(IMediaPlayer mp) {

            }
        });

        mMediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {

                return false;
            }
        });

        mMediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {

                return false;
            }
        });
    }

    /**
     * Start play, then seek back to the saved position
     * if the same file is being played again.
     */
    private void play() {
        mMediaPlayer.start();
        mPlaybackState = PlaybackState.PLAYING;
        // The seek comes after start(). mSavedPos was read from the previous player instance
        // before it was released.
        if (IS_PLAY_SAME_FILE == true) {
            // update position
            mMediaPlayer.seekTo(mSavedPos);
        }
    }
    /**
     * toggle for play or pause
     */
    private void triggerPlay() {
        Log.d(TAG, "in service triggerPlay");
        // Without a player, toggling does nothing, so it is safe to call before
        // initMediaPlayerFile or after a release.
        if (mMediaPlayer == null) {
            return;
        }
        // Example: state PAUSED resumes and becomes PLAYING; PLAYING, IDLE or null pauses and
        // becomes PAUSED.
        if (mPlaybackState == PlaybackState.PAUSED) {
            mMediaPlayer.start();
            mPlaybackState = PlaybackState.PLAYING;
        } else {
            mMediaPlayer.pause();
            mPlaybackState = PlaybackState.PAUSED;
        }
    }

    /**
     * Set data source and init mediaplayer. 
     * Only for local file.
     * @param filePath - full local file path
     */
    private void initMediaPlayerFile(String filePath) {
        try {
            // if same file, remember the current position to restore it after reload
            if (mFilePath != null && mFilePath.equals(filePath) && mMediaPlayer != null) {
                IS_PLAY_SAME_FILE = true;
                mSavedPos = mMediaPlayer.getCurrentPosition();
            } else {
                IS_PLAY_SAME_FILE = false;
                mSavedPos = 0;
            }
            mFilePath = filePath;

            if (mMediaPlayer != null) {
                // stopAndRelease also sets the state to IDLE and nulls the field before the new
                // instance is created.
                stopAndRelease();
            }

            mMediaPlayer = new AndroidMediaPlayer();

            // Listeners are attached before prepareAsync so the prepared event cannot be missed.
            setPlayerCallBacks();

            mMediaPlayer.setDataSource(mFilePath);

            mMediaPlayer.setLooping(true);
            
            // Returns at once; playback begins later in onPrepared. If setDataSource throws
            // IOException, the catch only logs it and the new player stays unprepared.
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.d(TAG, "exception");
            e.printStackTrace();
        }

    }

    /**
     * Release mediaplayer when stop playing
     */
    private void stopAndRelease() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // The state becomes IDLE even when there was no player to release.
        mPlaybackState = PlaybackState.IDLE;
    }

    // interface for binder
    private String getFilePath() {
        return mFilePath;
    }

    private IMediaPlayer getMediaPlayerInstance() {
        return mMediaPlayer;
    }

    private long getDuration() {
        // Returns 0 when no player exists.
        return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
    }
    
    public class ServiceBinder extends Binder {
        public BackgroudPlayService getService() {
            return BackgroudPlayService.this;
        }

        public void initMediaPlayerFile(String filePath) {
            BackgroudPlayService.this.initMediaPlayerFile(filePath);
        }

        public void play() {
            BackgroudPlayService.this.play();
        }

        public void triggerPlay() {
            BackgroudPlayService.this.triggerPlay();
        }

        public void stopAndRelease() {
            BackgroudPlayService.this.stopAndRelease();
        }

        public IMediaPlayer getMediaPlayerInstance() {
            return BackgroudPlayService.this.getMediaPlayerInstance();
        }

        public long getDuration() {
            return BackgroudPlayService.this.getDuration();
        }

        /**
         * Replaces any earlier callback; passing null stops notifications.
         */
        public void setPrepareListener(activityCallback l) {
            BackgroudPlayService.this.mPrepareListener = l;
        }

        public String getFilePath() {
            return BackgroudPlayService.this.getFilePath();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

}
