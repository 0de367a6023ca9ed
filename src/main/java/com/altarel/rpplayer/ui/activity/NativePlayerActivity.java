/*
 * Plays one video from a local file, a networked computer (PC) or a cloud item, either in the
 * on-screen IjkVideoView or on a cast device through CastKits, with the item held in the shared
 * MediaPlayerService.SourceContent singleton. The static start* methods fill that shared state and
 * launch the activity. onCreate binds views and registers player, cast, screen, home and URL
 * callbacks, then processIntent chooses between casting, waiting for a resolved cloud URL,
 * reattaching an existing service player, or starting a new one. Cloud URLs are resolved outside
 * the activity and delivered by local broadcast, matched on a token against mAheadToken. Timers
 * post to mHandler to refresh the seek bar, hide the controllers and redraw transfer progress, and
 * finish returns a bit-flag result to the caller.
 */
package com.altarel.rpplayer.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Rational;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.app.MediaRouteButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;
import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.cast.CastKits;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.http.action.cloud.DownloadURLRequest;
import com.altarel.rpplayer.http.action.cloud.MetadataUpdateRequest;
import com.altarel.rpplayer.http.action.cloud.PlaybackURLRequest;
import com.altarel.rpplayer.http.action.device.FetchPlaybackURLRequest;
import com.altarel.rpplayer.http.action.device.PCDownloadURLRequest;
import com.altarel.rpplayer.http.action.device.PCMetadataUpdateRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.CloudFetchURLEntity;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.http.pojo.pc.DevicePlaybackUrlEntity;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.library.provider.FavoriteProvider;
import com.altarel.rpplayer.library.provider.VideoProvider;
import com.altarel.rpplayer.receiver.HeadsetButtonReceiver;
import com.altarel.rpplayer.server.VideoServer;
import com.altarel.rpplayer.sync.CloudMediaInfoSyncHandler;
import com.altarel.rpplayer.sync.VideoSyncHandler;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.transfer.TransferManager;
import com.altarel.rpplayer.transfer.UploadTask;
import com.altarel.rpplayer.ui.adapter.PlaybackSpeedAdapter;
import com.altarel.rpplayer.ui.fragment.pc.ComputerFragment;
import com.altarel.rpplayer.ui.fragment.pc.PCVideoListFragment;
import com.altarel.rpplayer.ui.listener.HomeListener;
import com.altarel.rpplayer.ui.menu.MoreOptionsMenu;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.ui.common.RPSourceType;
import com.altarel.rpplayer.ui.common.ScreenObserver;
import com.altarel.rpplayer.util.BaseThread;
import com.altarel.rpplayer.util.Connectivity;
import com.altarel.rpplayer.util.DeviceUtil;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.DisplayUtil;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.ShareController;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.util.Verticalseekbar;
import com.altarel.rpplayer.view.CardProgressView;
import com.altarel.rpplayer.view.dialog.RPAlertDialog;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;
import com.altarel.rpplayer.view.dialog.RPPlaybackSpeedDialog;
import com.altarel.rpplayer.view.ijkview.IjkVideoView;
import com.altarel.rpplayer.view.snackbar.RPSnackBar;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class NativePlayerActivity extends AppCompatActivity implements
    SeekBar.OnSeekBarChangeListener, View.OnTouchListener,
    GestureDetector.OnGestureListener {

  /**
   * Stream volume steps are multiplied by this so the vertical bar and the scroll gesture move in
   * fine units; with a stream maximum of 15 the bar maximum is 1500, and progress 1499 divided
   * back by 100 sets stream level 14.
   */
  private static final int VOLUME_SCALE = 100;
  /**
   * Range of the brightness bar; window brightness is progress / 255, so progress 128 maps to
   * about 0.50.
   */
  private static final int BRIGHTNESS_MAX = 255;
  /**
   * Records which drag the current touch sequence drives; onScroll picks it on the first scroll
   * event and the ACTION_UP branch of onTouch resets it to NONE.
   */
  enum GestureFlag {
    GESTURE_FLAG_NONE,
    GESTURE_FLAG_BRIGHT,
    GESTURE_FLAG_PROGRESS,
    GESTURE_FLAG_VOLUME
  }

  /**
   * Action and extra keys of the local broadcast that carries a resolved cloud URL; the token
   * extra must equal mAheadToken, and WAIT_URL carries the thumbnail shown while the URL is
   * pending.
   */
  public static final String PLAY_URL_RESOLVED = "nativeplayer.url.resolved";
  public static final String WAIT_URL = "nativeplayer.wait";
  public static final String WAIT_URL_TOKEN = "nativeplayer.wait.token";
  public static final String PLAY_URL = "nativeplayer.url.str";
  public static final String PLAY_URL_CODE = "nativeplayer.url.code";
  public static final String PLAY_URL_ERR_MSG = "nativeplayer.url.errormsg";
  /**
   * Window in milliseconds for a second ACTION_DOWN to count as a double tap in onTouch.
   */
  private static final int TIME_EXIT = 300;
  /**
   * Set when a ringing call pauses playback and cleared when the line goes idle; playback is not
   * resumed when the call ends.
   */
  private boolean isPausedByRingCall;
  /**
   * Static, so they outlive a single instance; onCreate resets both, and isHomeExit makes the next
   * onResume call play() once.
   */
  private static boolean isPausedByLockScreen = false, isHomeExit = false;
  /**
   * Mirrors what the play/pause buttons show; written through uiSwitchState and read by the
   * play/pause handler and the phone, screen and home listeners.
   */
  private PlaybackState mPlaybackState;

  /**
   * The listener is used on older platform levels; on S and later mCallStateCallback forwards call
   * states into it instead.
   */
  private OnePhoneStateListener mPhoneStateListener = null;
  private TelephonyCallback mCallStateCallback = null;
  /**
   * Pauses playback when a call rings while playing; the state argument may come from either the
   * old listener API or the TelephonyCallback wrapper, which passes an empty number.
   */
  class OnePhoneStateListener extends PhoneStateListener {
    //来电或挂断话机时
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      LogUtil.d(TAG, "[Listener] phone number:" + incomingNumber);
      switch (state) {
        case TelephonyManager.CALL_STATE_RINGING:
          LogUtil.d(TAG, "[Listener] waiting for connect:" + incomingNumber);
          //来电
          if (mPlaybackState == PlaybackState.PLAYING) {
            // Only set when playback was running, so a call that rings during a pause leaves the
            // flag false.
            isPausedByRingCall = true;
            pause();
          }
          break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
          //正在通话
          LogUtil.d(TAG, "[Listener] in call:" + incomingNumber);
          break;
        case TelephonyManager.CALL_STATE_IDLE:
          LogUtil.d(TAG, "[Listener]waiting for disconnect:" + incomingNumber);
          if (isPausedByRingCall) {
            isPausedByRingCall = false;
          }
          break;
      }
      super.onCallStateChanged(state, incomingNumber);
    }
  }

  /**
   * IDLE is drawn like PAUSED but is set after a failed cloud URL request.
   */
  public enum PlaybackState {
    PLAYING,
    PAUSED,
    BUFFERING,
    IDLE
  }

  private static final String TAG = NativePlayerActivity.class.getSimpleName();

  private TextView mStartTime, mDurationTime;
  private SeekBar mSeekbar, mCastSeekbar;

  private ImageView mPlayPause, mCastPlayPause;
  private ImageView mFastRewind, mCastFastRewind;
  private ImageView mFastForward, mCastFastForward;
  private ImageView mPlayPrevious;
  private ImageView mPlayNext;
  private ImageView mPlayLoop;
  private ImageView mPlayFavorite;
  private TextView mTitle;
  private ProgressBar mLoadingView;
  private IjkVideoView mVideoView;
  private ImageView mThumbView;
  private ImageButton mCenterPlayPauseButton;

  /**
   * Duration in milliseconds, taken from source metadata or from the player; it bounds seeks,
   * resume offsets and the seek bar maximum.
   */
  private int mVideoDuration;
  private boolean isControllerVisible = true;
  private boolean isLandscapeMode;
  /**
   * The seek bar refresh starts 100 ms after scheduling and repeats every second; the gesture seek
   * text timer reuses these values.
   */
  private static final int SEEKBAR_INTERVAL_TIME = 1000, SEEKBAR_DELAY_TIME = 100;
  /**
   * Controllers hide this many milliseconds after the latest startControllersTimer call.
   */
  private static final int HIDE_CONTROLLER_TIME = 5000;
  private static final int HIDE_LRSEEKBAR_TIME = 3000;

  /**
   * seekbarTimer drives UpdateSeekbarTask and controllersTimer drives HideControllersTask; both
   * run off the main thread and post back through mHandler.
   */
  private Timer seekbarTimer, controllersTimer;

  private View mControllerTopView, mControllerCenterView, mControllerBottomView, mControllerBottomLandscapeView;
  private View mVideoControllerLayout;
  /**
   * isQuitService selects the quit branch of finish; the update flags are OR-ed into the activity
   * result there.
   */
  private boolean isQuitService, isDeleteUpdate, isDownloadUpdate, isUploadUpdate, isFavoriteUpdate;
  private ImageView mArrowDown, mMoreOptions, mBtnClose;


  /**
   * Set by either error dialog; onCompletion then returns at once, so a failed item does not
   * advance the playlist.
   */
  private boolean bError;
  private GestureDetector mGestureDetector;

  /**
   * Layout modes for changeSurfaceSize; mCurrentSize selects one and starts at SURFACE_BEST_FIT.
   */
  private static final int SURFACE_BEST_FIT = 0;
  private static final int SURFACE_FIT_HORIZONTAL = 1;
  private static final int SURFACE_FIT_VERTICAL = 2;
  private static final int SURFACE_FILL = 3;
  private static final int SURFACE_16_9 = 4;
  private static final int SURFACE_4_3 = 5;
  private static final int SURFACE_ORIGINAL = 6;

  /**
   * Created on the main thread during construction, so every post runs on the UI thread; timer
   * tasks, network callbacks and transfer listeners use it to touch views.
   */
  private final Handler mHandler = new Handler();
  /**
   * Shared playback source set up by the static start* methods before launch; it holds the source
   * type, playlist index, resume offset and the cloud or PC item.
   */
  private MediaPlayerService.SourceContent mSource = null;
  private int mCurrentSize = SURFACE_BEST_FIT;
  /**
   * Placeholder size until a prepared player reports its own, so changeSurfaceSize always has a
   * non-zero ratio to work with.
   */
  private int mVideoWidth = 1920;
  private int mVideoHeight = 1080;
  private View mVideoFrameLayout;

  /**
   * Current path or URL; onCompletion checks its scheme, updateTransferStatus and the start
   * listener match local uploads against it, and a failed cloud request sets it to an empty
   * string.
   */
  private String mPath;
  /**
   * Read from the intent extra that startLocalVideoPlayer(Context, ...) sets; when true,
   * updateTitleDuration skips the playlist lookup and playLocal skips the resume seek.
   */
  private boolean mStopPlayerWhenExit = false;
  /**
   * Static; startLocalVideoPlayer uses it to choose between startActivity and
   * startActivityForResult.
   */
  private static boolean mIsRunning = false;
  /**
   * Guards toggleCast against overlapping attempts; each exit path of a cast attempt clears it.
   */
  private boolean mIsPrepareCast = false;
  private MoreOptionsMenu mOptionMenu = null;
  /**
   * Token of the cloud URL request this instance waits for; 0 means none, and replies with another
   * token are ignored.
   */
  private long mAheadToken = 0;

  /** touch detect values **/
  private int mViewWidth;
  /**
   * Width and height of the touched view, refreshed on every onTouch call; onScroll uses them for
   * the gesture zones and to scale drag distance.
   */
  private int mViewHeight;
  private int currentVolume;
  /**
   * Window brightness at the start of a brightness drag, 0 to 1; a drag adds to this starting
   * value instead of to the last frame.
   */
  private float mBrightness = -1.0f;
  private int maxVolume;
  private GestureFlag mGestureFlag = GestureFlag.GESTURE_FLAG_NONE;
  private boolean mGestureFirstScroll = false;

  /**
   * A vertical drag that starts right of 60 % of the width controls brightness, one left of 40 %
   * controls volume, and the middle band selects neither.
   */
  private static float mRightBoundary = 0.6f;
  private static float mLeftBoundary = 0.4f;

  private View mVolumeLayout;
  private View mBrightnessLayout;
  private ImageView mBrightImageMax;
  private ImageView mBrightImageMin;
  private Verticalseekbar mBrightnessBar;
  private Verticalseekbar mVolumeBar;

  private View mSeekLayout;
  private TextView mSeekTextView;
  /**
   * Fraction of the duration to jump by on a gesture seek; read by the seek text timer and applied
   * on ACTION_UP.
   */
  private float mSeekPercent = 0;

  //进度条更新相关
  private Timer mUpdateSeekTimer = null;
  private static final int MIN_SCRUB_TIME = 3000;
  private static final int SCRUB_SEGMENT_DIVISOR = 30;

  /** cast related **/
  private UIMediaController mUiMediaController;
  /**
   * CastKits holds the cast session; mUiMediaController binds cast views, and its isActive() tells
   * the rest of the class that the cast player, not the local one, drives the UI.
   */
  private CastKits mCastKits;
  private MediaRouteButton mRouteButton;
  /**
   * When true, the play/pause button recasts the item instead of toggling the local player.
   */
  private boolean mCastPlaybackComplete = false;
  private ImageView mPlaybackSpeed;
  /**
   * When true, the play/pause button retries the cloud URL request instead of toggling playback.
   */
  private boolean mCloudResolveFail = false;
  private RPCheckMarkDialog mShowErrorDialog = null;
  private Timer mTransferStatusTimer = null;
  /**
   * Percent from 0 to 100 written by the transfer listeners and drawn once a second by the
   * transfer timer.
   */
  private float mTransferProgress = 0;
  private DownloadTask mDownloadTask = null;
  private UploadTask mUploadTask = null;
  /**
   * Token handed back by the options menu for a transfer it queued; -1 means none, and the start
   * listener matches tasks by this before falling back to content matching.
   */
  private long mTransferTaskToken = -1;
  private CardProgressView mTransferProgressView;
  /**
   * Last chosen playback speed; reapplied to each newly prepared player and reported in finish.
   */
  private float mSpeedValue = 1.0f;
  private RPPlaybackSpeedDialog mPlaybackSpeedDialog;
  /**
   * Tracks the mute button state; the button flips it and the music stream mute together.
   */
  private boolean misMuted = false;
  private ImageView mBtnVolume;
  private AudioManager audioManager;

  /**
   * Returns 0 instead of throwing when the player is in a state that rejects the call, so callers
   * treat an unready player as position zero.
   */
  private int getCurrentPosition() {
    int currPos = 0;
    try {
      currPos = mVideoView.getCurrentPosition();
    } catch (IllegalStateException e) {
      LogUtil.w(TAG, "IllegalStateException in UpdateSeekbarTask");
    }
    return currPos;
  }

  /**
   * Runs on the Timer thread and posts the refresh to the main thread; it skips while casting
   * because the cast seek bar is bound to the UIMediaController.
   */
  private class UpdateSeekbarTask extends TimerTask {
    @Override
    public void run() {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          if (mUiMediaController.isActive()) {
            return;
          }
          int currPos = getCurrentPosition();
          updateSeekbar(currPos, mVideoDuration);
        }
      });
    }
  }

  /**
   * Posts the hide to the main thread because Timer tasks run on a background thread.
   */
  private class HideControllersTask extends TimerTask {
    @Override
    public void run() {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          updateControllersVisibility(false);
        }
      });
    }
  }

  /**
   * Progress is set before the maximum, so a position past the old maximum is clamped on that call
   * and corrected on the next tick.
   */
  private void updateSeekbar(int currPos, int duration) {
    mSeekbar.setProgress(currPos);
    mSeekbar.setMax(duration);
    mStartTime.setText(StringUtil.formatTimeSignature(currPos));
  }

  /**
   * Only the bottom bar for the current orientation is toggled; isControllerVisible is read back
   * from the top view so it matches what is on screen.
   */
  private void updateControllersVisibility(boolean isToSeeControllers) {
    mControllerTopView.setVisibility(isToSeeControllers ? View.VISIBLE : View.INVISIBLE);
    mControllerCenterView.setVisibility(isToSeeControllers ? View.VISIBLE : View.INVISIBLE);
    isControllerVisible = mControllerTopView.getVisibility() == View.VISIBLE;
    if(isLandscapeMode) {
      mControllerBottomLandscapeView.setVisibility(isToSeeControllers ? View.VISIBLE : View.INVISIBLE);
    } else {
      mControllerBottomView.setVisibility(isToSeeControllers ? View.VISIBLE : View.INVISIBLE);
    }
  }

  /**
   * BUFFERING only shows the spinner and leaves the play/pause icons as they were.
   */
  private void updatePlayButton(PlaybackState playbackSate) {
    switch (playbackSate) {
      case PLAYING:
        LogUtil.i(TAG, "updatePlayButton: PLAYING");
        mLoadingView.setVisibility(View.INVISIBLE);
        mPlayPause.setImageResource(R.drawable.ic_pause_24);
        mCenterPlayPauseButton.setImageResource(R.drawable.ic_pause_big);
        break;
      case PAUSED:
      case IDLE:
        LogUtil.i(TAG, "updatePlayButton: PAUSED");
        mLoadingView.setVisibility(View.INVISIBLE);
        mPlayPause.setImageResource(R.drawable.ic_play_24);
        mCenterPlayPauseButton.setImageResource(R.drawable.ic_play_big);
        break;
      case BUFFERING:
        LogUtil.i(TAG, "updatePlayButton: BUFFERING");
        mLoadingView.setVisibility(View.VISIBLE);
        break;
    }
  }

  /**
   * Starts playback, restarts the auto-hide timer and switches the picture-in-picture action to
   * Pause so the small-window button matches the new state.
   */
  private void play() {
    play_l();
    startControllersTimer();

    updatePictureInPictureActions(R.drawable.ic_pause_24_mini, "Pause",
            CONTROL_TYPE_PAUSE, REQUEST_PAUSE);
  }

  /**
   * Takes audio focus through the service before starting, then updates the play state and icons.
   */
  private void play_l() {
    MediaPlayerService.getAudioFocus4play();
    mVideoView.start();
    uiSwitchPlay();
  }

  private void seekTo(int progress) {
    mVideoView.seekTo(progress);
  }

  /**
   * Seeks first so playback resumes at the new position, then restarts the seek bar timer so the
   * bar picks the position up within 100 ms.
   */
  private void play(int progress) {
    seekTo(progress);
    play();
    restartSeekBarTimer();
  }
  /**
   * Stops the auto-hide timer so the controls stay visible while paused, and switches the
   * picture-in-picture action to Play.
   */
  private void pause() {
    pause_l();
    stopControllersTimer();

    updatePictureInPictureActions(R.drawable.ic_play_24_mini, "Play",
            CONTROL_TYPE_PLAY, REQUEST_PLAY);
  }

  private void pause_l() {
    mVideoView.pause();
    uiSwitchPause();
  }

  private Timer mPauseViewTimer;
  /**
   * Cancels the timer if one exists; the reference is kept.
   */
  private void stopPauseViewTimer() {
    if (mPauseViewTimer != null) {
      mPauseViewTimer.cancel();
    }
  }

  /**
   * Cancels any pending hide and schedules a fresh one, so each interaction pushes the hide 5 s
   * out.
   */
  private void startControllersTimer() {
    if(controllersTimer != null) {
      controllersTimer.cancel();
    }
    controllersTimer = new Timer();
    controllersTimer.schedule(new HideControllersTask(), HIDE_CONTROLLER_TIME);
  }

  private void stopControllersTimer() {
    if(controllersTimer != null) {
      controllersTimer.cancel();
      controllersTimer = null;
    }
  }

  /**
   * Replaces any running refresh timer, so only one timer updates the bar.
   */
  private void restartSeekBarTimer() {
    stopSeekBarTimer();
    seekbarTimer = new Timer();
    seekbarTimer.scheduleAtFixedRate(new UpdateSeekbarTask(), SEEKBAR_DELAY_TIME, SEEKBAR_INTERVAL_TIME);
  }

  /**
   * Keeps the reference; restartSeekBarTimer replaces it with a new Timer.
   */
  private void stopSeekBarTimer() {
    if(seekbarTimer != null) {
      seekbarTimer.cancel();
    }
  }

  /**
   * Queries the favorite provider on the calling thread for the current source type and posts the
   * icon change 100 ms later; an unknown type shows the unchecked icon.
   */
  private void checkFavorite() {
    boolean isFavoriteChecked = false;

    switch (mSource.getCurrSourceType()) {
      case LOCAL:
        isFavoriteChecked = FavoriteProvider.getInstance(NativePlayerActivity.this)
                .checkLocalFavorite(String.valueOf(mSource.getLocalMediaId()));
        break;
      case PC:
        isFavoriteChecked = FavoriteProvider.getInstance(NativePlayerActivity.this)
                .checkPCFavorite(mSource.getDeviceItem().getId(), mSource.getDevicePingEntity().getInstanceId());
        break;
      case CLOUD:
        isFavoriteChecked = FavoriteProvider.getInstance(NativePlayerActivity.this)
                .checkCloudFavorite(mSource.getCloudItem().getMediaId());
        break;
      default:
        break;
    }
    final boolean finalIsFavoriteChecked = isFavoriteChecked;
    mPlayFavorite.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (finalIsFavoriteChecked) {
          mPlayFavorite.setImageResource(R.drawable.ic_favorite_checked);
        } else {
          mPlayFavorite.setImageResource(R.drawable.ic_favorite_unchecked);
        }
      }
    }, 100);
  }

  /**
   * Uses the cast position while casting, otherwise the local player position, which is 0 when the
   * player rejects the call.
   */
  private void savePlayPosition() {
    long currPos =  getCurrentPosition();
    if (mUiMediaController.isActive()) {
      currPos = mCastKits.getCurrentPosition();
    }
    LogUtil.d(TAG, "save last play offset:" + currPos);
    mSource.updatePlayPosition(currPos);
  }

  /**
   * The index is set before the lookup because getLocalRealVideoInfo reads it; an out-of-range
   * index restores the old one and returns. For a valid item it sets the service source, marks it
   * last played, loads its saved offset, releases the old player and then either plays locally or
   * recasts when the cast seek bar is showing.
   */
  private void playNext(int nextIndex) {
    int savedPlayIndex  = mSource.getLocalPlayIndex();
    mSource.setLocalPlayIndex(nextIndex);

    RealVideoInfo realVideoInfo = getLocalRealVideoInfo();
    if (realVideoInfo == null) {
      mSource.setLocalPlayIndex(savedPlayIndex);
      return;
    } else {
      LogUtil.d(TAG, nextIndex + " next real media: " + realVideoInfo.toString());
    }
    MediaPlayerService.setSource(realVideoInfo.getClipUrl());
    VideoProvider.getInstance(this).update4LastPlayed(realVideoInfo.getId());
    int position = MediaPlayerService.SourceContent.getLocalResumeOffset(NativePlayerActivity.this, (int) realVideoInfo.getId());
    mVideoView.release(true);
    mSource.setLocalMediaId((int) realVideoInfo.getId());
    mSource.setResumeOffset(position);
    if (mCastSeekbar.getVisibility() != View.VISIBLE) {
      playLocal(realVideoInfo.getClipUrl());
    } else {
      toggleCast();
    }

    checkFavorite();
    // Transfer state belongs to the previous item, so the token, progress view and listeners are
    // reset and rebuilt for the new one on the main thread.
    mHandler.post(() -> {
      mTransferTaskToken = -1;
      hideTransferProgress();
      removeTransferTaskCallback();
      updateTransferStatus();
    });
  }

  /**
   * Each picture-in-picture action uses its own request code; the intents share one action, so
   * distinct codes keep the three PendingIntents from replacing each other.
   */
  private final static int REQUEST_PLAY = 1;
  private final static int REQUEST_PAUSE = 2;
  private final static int REQUEST_FF = 3;
  private final static int REQUEST_FR = 4;
  private static final String ACTION_MEDIA_CONTROL = "pip_media_control";
  private static final String EXTRA_CONTROL_TYPE = "pip_control_type";
  private final static int CONTROL_TYPE_PLAY = 1;
  private final static int CONTROL_TYPE_PAUSE = 2;
  private final static int CONTROL_TYPE_FF = 3;
  private final static int CONTROL_TYPE_FR = 4;
  private BroadcastReceiver mReceiver;
  /**
   * One builder is reused, so the aspect ratio set in goToPIPMode stays in place when
   * updatePictureInPictureActions later rebuilds the parameters.
   */
  private final PictureInPictureParams.Builder
          mPictureInPictureParamsBuilder = new PictureInPictureParams.Builder();

  private HeadsetButtonReceiver.MediaButtonListener mMediaButtonListener;

  private void uiSwitchPlay() {
    uiSwitchState(PlaybackState.PLAYING);
  }

  private void uiSwitchPause() {
    uiSwitchState(PlaybackState.PAUSED);
  }

  /**
   * The only writer of mPlaybackState; it keeps the field and the drawn buttons in step.
   */
  private void uiSwitchState(PlaybackState state) {
    mPlaybackState = state;
    updatePlayButton(state);
  }

  /**
   * Maps the player's own isPlaying result onto the UI, used after buffering ends and when
   * reattaching a player.
   */
  private void uiPlayPauseFromPlayer(boolean isPlaying) {
    if (isPlaying) {
      uiSwitchPlay();
    } else {
      uiSwitchPause();
    }
  }

  /**
   * Moves playback to the cast device. It returns early with a dialog when there are no routes or
   * no connection, and ignores calls while an attempt is pending. Otherwise it pauses locally,
   * checks that a local file exists and has a castable extension, picks the start position, then
   * resolves a URL for cloud or PC items or serves the local file through VideoServer on a
   * background thread, and finally opens it on CastKits from the main thread.
   */
  private void toggleCast() {
    if (!mRouteButton.isEnabled()) {
      showNoCastDevices(false);
      return;
    }
    if (!mCastKits.isConnected() && !isFinishing() && !isDestroyed()) {
      RPCheckMarkDialog redDialog = new RPCheckMarkDialog(this, 1);
      redDialog.setMessage(getString(R.string.cast_connect_tip));
      redDialog.show();
      return;
    }
    if (mIsPrepareCast) {
      LogUtil.d(TAG, "last cast request is in processing...");
      return;
    }
    pause();
    mIsPrepareCast = true;

    final RPSourceType sourceType = mSource.getCurrSourceType();
    if (RPSourceType.LOCAL == sourceType) {
      String source = MediaPlayerService.getSource();
      if (!StringUtil.isStringValid(source)) {
        mIsPrepareCast = false;
        play();
        LogUtil.e(TAG, "local media cast no path setting");
        return;
      }

      int index = source.lastIndexOf('.');
      if (-1 != index) {
        String suffix = source.substring(index).toLowerCase();
        // Files with these extensions are refused with a message naming the suffix; without a
        // service player there is nothing to go back to, so dismissing the dialog finishes the
        // activity.
        if (suffix.equals(".rmhd") ||suffix.equals(".rmvb")
                ||suffix.equals(".rv") || suffix.equals(".rm")
                ||suffix.equals(".wmv") ||suffix.equals(".asf")) {
          RPCheckMarkDialog redDialog = new RPCheckMarkDialog(NativePlayerActivity.this, 1);
          redDialog.setMessage(getString(R.string.cast_not_support_container) + suffix);
          if (MediaPlayerService.getMediaPlayer() == null) {
            redDialog.setOnDismissListener(dialog -> {
              isQuitService = true;
              finish();
            });
          }
          redDialog.show();
          mIsPrepareCast = false;
          play();
          return;
        }
      }
    }
    final CloudMediaInfo.MediaItem mediaItem = mSource.getCloudItem();
    final DevicePingEntity devicePingEntity = mSource.getDevicePingEntity();
    final DeviceMediaInfo.MediaInfo deviceItem = mSource.getDeviceItem();

    final boolean isCloud = RPSourceType.CLOUD == sourceType;
    int startPos = mSource.getResumeOffset();
    // While the local view is visible its live position wins over the stored resume offset.
    if (mVideoView.getVisibility() == View.VISIBLE) {
      startPos = mVideoView.getCurrentPosition();
      LogUtil.d(TAG, "cast use local player position:" + startPos);
    }
    // Offsets outside 0 to duration restart from 0; a resume offset of 5000 with a duration of
    // 4000 casts from the start.
    if (startPos < 0 || startPos >= mVideoDuration) {
      startPos = 0;
    }
    final int finalStartPos = startPos;
    // Local files never use the executor, since the default branch serves the file itself.
    RPCoreRequest.Executor executor = RPSourceType.LOCAL == sourceType
            ? null
            : new RPCoreRequest.Executor() {
      @Override
      public void response(String body, int code) {
        String url = null;
        if (isCloud) {
          CloudFetchURLEntity urlEntity = GsonUtil.fromJson(body, CloudFetchURLEntity.class);
          url = urlEntity.getUrl();
          if (StringUtil.isStringValid(url) && url.startsWith("http:")) {
            url = "https" + url.substring(4);
          }
        } else {
          DevicePlaybackUrlEntity urlEntity = GsonUtil.fromJson(body, DevicePlaybackUrlEntity.class);
          // The PC reply carries a path only, so the host comes from the ping entity; the service
          // player is dropped and the new session id stored before casting.
          if (StringUtil.isStringValid(urlEntity.getUrl())) {
            MediaPlayerService.setMediaPlayer(null);
            mSource.updatePreviousVideoInfo();
            mSource.setSessionId(urlEntity.getSid());
            url = "http://" + devicePingEntity.getInstanceIp() + urlEntity.getUrl();
          }
        }
        if (StringUtil.isStringValid(url)) {
          doCast(url);
        } else {
          LogUtil.e(TAG, "some error happened, please try again");
          // An empty URL returns to local playback through resumePlay on the main thread.
          mHandler.post(() -> resumePlay());
        }
      }

      // Opens the cast session on the main thread, marks the item played on its server, and clears
      // the pending flag last so a second toggle cannot start mid-open.
      private void doCast(String url) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            initCastUi();
            mCastPlaybackComplete = false;
            if (isCloud) {
              mCastKits.open(url, mediaItem, finalStartPos);
              markCloudAsPlayed(mediaItem);
            } else {
              mCastKits.open(url, devicePingEntity, deviceItem, finalStartPos);
              markPCAsPlayed(devicePingEntity, deviceItem);
            }
            LogUtil.i(TAG, "doCast mIsPrepareCast: " + mIsPrepareCast);
            initPlaybackSpeed();
            mIsPrepareCast = false;
          }
        });
      }

      @Override
      public void error(String errorMsg, int errorCode) {
        LogUtil.e(TAG, "some error happened " + errorMsg + " code=" + errorCode);
        // The message is mapped on the calling thread and only read inside the posted runnable.
        final String finalErrorMsg = getHttpErrorMessage(errorCode, errorMsg);
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            RPCheckMarkDialog redDialog = new RPCheckMarkDialog(NativePlayerActivity.this, 1);
            String msg = "while resolved cast url failed\n" + finalErrorMsg;
            // Code -10002 gets the try-again text instead of the mapped message.
            if (errorCode == -10002) {
              msg = getString(R.string.playback_err_try_again);
            }
            redDialog.setMessage(msg);
            if (MediaPlayerService.getMediaPlayer() == null) {
              redDialog.setOnDismissListener(dialog -> {
                isQuitService = true;
                finish();
              });
            }
            // The dialog is shown and local playback resumed only while the activity is alive.
            if (!isFinishing() && !isDestroyed()) {
              redDialog.show();
              resumePlay();
            }
          }
        });
      }

      // Clears the pending flag, shows the video view and plays locally again after a failed cast
      // attempt.
      private void resumePlay() {
        mIsPrepareCast = false;
        showVideoView();
        play();
      }
    };
    // The thumbnail is shown at once while the URL resolves; for a local file the media path
    // itself serves as the image source.
    String thumbnail = "";
    switch (sourceType) {
      case CLOUD:
        thumbnail = mediaItem.getThumbnail();
        DownloadURLRequest downloadURLRequest = new DownloadURLRequest(mediaItem, true);
        downloadURLRequest.fetchDataByGet(executor);
        break;
      case PC:
        thumbnail = devicePingEntity.getThumbnail(deviceItem);
        PCDownloadURLRequest pcURLRequest = new PCDownloadURLRequest(devicePingEntity, deviceItem, true);
        pcURLRequest.fetchDataByGet(executor);
        break;
      default:
        final String image = MediaPlayerService.getSource();
        thumbnail = image;
        // Runs off the main thread because the Glide future blocks and the video server is started
        // here.
        BaseThread mThumbnailThread = new BaseThread() {
          @Override
          public void run() {
            RealVideoInfo videoInfo = getLocalRealVideoInfo();
            if (videoInfo == null) {
              mHandler.post(() -> {
                mIsPrepareCast = false;
                showVideoView();
                play();
              });
              return;
            }
            final String thumbnail = videoInfo.getThumbnail();
            // A bitmap is only fetched when the item has no stored thumbnail; with one, null is
            // passed and the server is given no image.
            final Bitmap bitmap = (StringUtil.isStringValid(thumbnail)) ?
                    null
                    : getGlideImageCachePath(image);
            LogUtil.d(TAG, "local cast thumb path:" + thumbnail);
            VideoServer videoServer = VideoServer.getInstance();
            videoServer.start();
            // resolveCastUri returns the URI the cast device loads; the item's thumbnail is
            // replaced by the server's thumbnail URI before CastKits opens it.
            final String uri = videoServer.resolveCastUri(image, bitmap);
            videoInfo.setThumbnail(videoServer.getThumbnailUri());
            mHandler.post(new Runnable() {
              @Override
              public void run() {
                initCastUi();
                updateTitleDuration();
                mCastPlaybackComplete = false;
                mCastKits.open(uri, videoInfo, finalStartPos);
                initPlaybackSpeed();
                mIsPrepareCast = false;
              }
            });
          }

          @Override
          protected String getThreadName() {
            return "thumb-resolve";
          }
        };
        mThumbnailThread.start();
        break;
    }
    showThumbnailView(thumbnail);
  }

  /**
   * Blocks until Glide delivers a 640 by 360 bitmap, so it must run off the main thread; it
   * returns null when the load is interrupted or fails.
   */
  private Bitmap getGlideImageCachePath(String imageUrl) {
    Bitmap bitmap = null;
    FutureTarget<Bitmap> future = Glide.with(this)
            .asBitmap()
            .load(imageUrl)
            .submit(640, 360);
    try {
      bitmap = future.get();
      LogUtil.d(TAG, "glide get bmp size:" + bitmap.getWidth() + "x" + bitmap.getHeight());
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (ExecutionException e) {
      e.printStackTrace();
    }
    return bitmap;
  }

  /**
   * Shows one view and removes the other from layout, used to swap local controls for their cast
   * twins.
   */
  private void updatePairViewVisibility(View showView, View hideView) {
    showView.setVisibility(View.VISIBLE);
    hideView.setVisibility(View.GONE);
  }

  /**
   * Stops the local seek refresh, swaps each local control for its cast twin and binds the twins,
   * the time labels and the spinner to UIMediaController; forward and rewind jump 10 000 ms.
   */
  private void initCastUi() {
    stopSeekBarTimer();
    mCenterPlayPauseButton.setVisibility(View.INVISIBLE);

    updatePairViewVisibility(mCastSeekbar, mSeekbar);

    mUiMediaController.bindSeekBar(mCastSeekbar);
    updatePairViewVisibility(mCastPlayPause, mPlayPause);
    mUiMediaController.bindImageViewToPlayPauseToggle(mCastPlayPause,
            getResources().getDrawable(R.drawable.ic_play_24),
            getResources().getDrawable(R.drawable.ic_pause_24),
            null, null, false);

    updatePairViewVisibility(mCastFastForward, mFastForward);
    mUiMediaController.bindViewToForward(mCastFastForward, 10000L);

    updatePairViewVisibility(mCastFastRewind, mFastRewind);
    mUiMediaController.bindViewToRewind(mCastFastRewind, 10000L);

    mUiMediaController.bindTextViewToStreamPosition(mStartTime, true);

    mUiMediaController.bindTextViewToStreamDuration(mDurationTime);

    mUiMediaController.bindViewToLoadingIndicator(mLoadingView);
  }

  /**
   * Routes cast session events into the activity; network-side callbacks post their view work
   * through mHandler.
   */
  private void addCastCallback() {
    mCastKits.setCallback(new CastKits.Callback() {
      @Override
      public void onComplete() {
        LogUtil.d(TAG, "cast playback complete");
        // Offsets are reset so the next play starts at 0; while cast looping is on the UI is left
        // as is.
        mSource.updatePlayPosition(0);
        mSource.setResumeOffset(0);

        if (!mCastKits.isLooping()) {
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              // The local play button returns with a play icon, and mCastPlaybackComplete makes
              // its next press recast.
              mCastPlaybackComplete = true;
              updatePairViewVisibility(mPlayPause, mCastPlayPause);
              uiSwitchState(PlaybackState.PAUSED);
            }
          });
        }
      }

      @Override
      public void onError() {
        showErrorDialog();
      }

      @Override
      public void onDisconnected() {
        LogUtil.d(TAG, "cast device disconnected, stop casting");
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            // Position is saved only when strictly inside 0 to duration, so a finished or
            // unstarted session keeps the old offset; then the player quits.
            mUiMediaController.dispose();
            long currentPos = mCastKits.getCurrentPosition();
            if (currentPos > 0 && currentPos < mVideoDuration) {
              mSource.updatePlayPosition(currentPos);
              LogUtil.d(TAG, "cast disconnected, update play position=" + currentPos);
            }
            quitMediaService();
          }
        });
      }

      @Override
      public void onConnected() {
        LogUtil.d(TAG, "cast device connected, start casting");
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            // A fresh controller is built because the previous one may have been disposed on
            // disconnect; then the current item is cast and the cast is reported.
            mUiMediaController = new UIMediaController(NativePlayerActivity.this);
            toggleCast();
            EventTracker.getInstance().reportCast(mSource.getCurrSourceType());
          }
        });
      }
    });
  }

  /**
   * Maps three known error codes to string resources and passes any other code's message through
   * unchanged.
   */
  private String getHttpErrorMessage(int errorCode, String originalMsg) {
    int resId = 0;
    switch (errorCode) {
      case -10838:
        resId = R.string.http_request_unauthorized;
        break;
      case -10002:
        resId = R.string.playback_err_timeout;
        break;
      case -10003:
        resId = R.string.playback_err_unknown_host;
        break;
    }
    String errorMsg = resId == 0 ? originalMsg : getString(resId);
    return errorMsg;
  }

  /**
   * Marks the error first so completion is ignored. OK finishes the activity. For code -10002 a
   * retry button requests the URL again under a new token, so a late reply to the old request is
   * ignored.
   */
  private void showHttpErrorDialog(int errorCode, String originalMsg) {
    bError = true;
    if (isFinishing()) {
      return;
    }
    String errorMsg = getHttpErrorMessage(errorCode, originalMsg);
    RPCheckMarkDialog dialog = new RPCheckMarkDialog(NativePlayerActivity.this, -1);
    dialog.setTitle(getString(R.string.playback_err_title));
    dialog.setMessage(errorMsg);
    dialog.setPositiveButton(getString(R.string.ok), (v) -> {
      dialog.dismiss();
      finish();
    });
    if (errorCode == -10002) {
      dialog.setNegativeButton("Retry", (v) -> {
        dialog.dismiss();
        uiSwitchState(PlaybackState.BUFFERING);
        mAheadToken = System.currentTimeMillis();
        mCloudResolveFail = false;
        doCloudPlaybackRequest(this, mSource, mAheadToken);
      });
    }
    if (!isFinishing() && !isDestroyed()) {
      dialog.show();
    }
  }

  /**
   * Replaces any showing error dialog so at most one stays up; OK releases the player and quits
   * the service.
   */
  private void showErrorDialog() {
    bError = true;

    if (mShowErrorDialog != null && mShowErrorDialog.isShowing()) {
      mShowErrorDialog.dismiss();
      mShowErrorDialog = null;
    }
    if (isFinishing() || isDestroyed()) {
      return;
    }

    RPCheckMarkDialog dialog = new RPCheckMarkDialog(NativePlayerActivity.this, -1);
    dialog.setTitle(getString(R.string.playback_err_title));
    dialog.setMessage(getString(R.string.playback_err_not_available));
    dialog.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        LogUtil.d(TAG, "onClick ok after error dialog");
        dialog.dismiss();
        quitMediaService();
      }
    });

    // The owner activity is set on the dialog before it is shown.
    dialog.setOwnerActivity(this);
    if (!isFinishing() && !isDestroyed()) {
      mShowErrorDialog = dialog;
      dialog.show();
    }
  }

  /**
   * Enters picture-in-picture only while the local view is playing, else returns false so back
   * handling can fall through. The larger view side becomes the numerator: a view 1080 wide and
   * 1920 tall gives 1920:1080.
   */
  private boolean goToPIPMode() {
    if (!mVideoView.isPlaying()) {
      return false;
    }
    stopSeekBarTimer();

    int aspectX = (mVideoView.getHeight() >= mVideoView.getWidth()) ? mVideoView.getHeight() : mVideoView.getWidth();
    int aspectY = (mVideoView.getHeight() >= mVideoView.getWidth()) ? mVideoView.getWidth() : mVideoView.getHeight();
    Rational aspectRatio = new Rational (aspectX, aspectY);
    // The builder keeps the ratio for the later build calls.
    mPictureInPictureParamsBuilder.setAspectRatio(aspectRatio).build();

    updatePictureInPictureActions(R.drawable.ic_pause_24_mini, "Pause",
            CONTROL_TYPE_PAUSE, REQUEST_PAUSE);

    enterPictureInPictureMode(mPictureInPictureParamsBuilder.build());
    updateControllersVisibility(false);
    return true;
  }

  /**
   * Rebuilds the three small-window actions: rewind, the given play or pause action, and forward.
   * They broadcast ACTION_MEDIA_CONTROL, which the receiver registered in
   * onPictureInPictureModeChanged turns into player calls.
   */
  private void updatePictureInPictureActions(int iconId, String title, int controlType, int requestCode) {
    final ArrayList<RemoteAction> actions = new ArrayList<>();

    // This is the FR action
    final PendingIntent intentFR = PendingIntent.getBroadcast(NativePlayerActivity.this, REQUEST_FR,
            new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, CONTROL_TYPE_FR),
            PendingIntent.FLAG_IMMUTABLE);
    final RemoteAction actionFR = new RemoteAction(
            Icon.createWithResource(NativePlayerActivity.this, R.drawable.ic_skip_backward),
            "FR", "Fast rewind", intentFR);
    actions.add(actionFR);

    // This is the PLAY or PAUSE action.
    final PendingIntent intent = PendingIntent.getBroadcast(NativePlayerActivity.this, requestCode,
            new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, controlType),
            PendingIntent.FLAG_IMMUTABLE);
    final Icon icon = Icon.createWithResource(NativePlayerActivity.this, iconId);
    final RemoteAction actionPlayPause = new RemoteAction(icon, title, title, intent);
    actions.add(actionPlayPause);

    // This is the FF action
    final PendingIntent intentFF = PendingIntent.getBroadcast(NativePlayerActivity.this, REQUEST_FF,
            new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, CONTROL_TYPE_FF),
            PendingIntent.FLAG_IMMUTABLE);
    final RemoteAction actionFF = new RemoteAction(
            Icon.createWithResource(NativePlayerActivity.this, R.drawable.ic_skip_forward),
            "FF", "Fast forward", intentFF);
    actions.add(actionFF);

    // Another action description added into builder.
    mPictureInPictureParamsBuilder.setActions(actions);

    // Commit all the changes into the activity.
    setPictureInPictureParams(mPictureInPictureParamsBuilder.build());
  }

  /**
   * When the current download was started for sharing, asks whether to stop it; yes cancels it,
   * detaches listeners and repeats the close or arrow-down click. It returns true so the caller
   * stops, and no leaves everything as is.
   */
  private boolean waitShareDownloadComplete(boolean needWaitFinish) {
    final DownloadTask downloadTask = mDownloadTask;
    if (downloadTask != null && downloadTask.isForShare()) {
      RPAlertDialog dialog = new RPAlertDialog(NativePlayerActivity.this);
      dialog.setMessage(getString(R.string.download_share));
      dialog.setPositiveButton(getString(R.string.yes), (v) -> {
        dialog.dismiss();
        downloadTask.cancel();
        removeTransferTaskCallback();
        if(needWaitFinish) {
          mBtnClose.callOnClick();
        } else {
          mArrowDown.callOnClick();
        }
      });
      dialog.setNegativeButton(getString(R.string.no), (v) -> {

      });
      dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            dialog.dismiss();
          }
          return false;
        }
      });
      dialog.show();
      return true;
    }
    return false;
  }

  /**
   * Binds views and handlers. mSource and the cast controller must exist before this runs, because
   * the layout startup methods read the source for title and duration and check whether casting is
   * active.
   */
  private void bindUI() {
    mVideoView = findViewById(R.id.surface_view);
    mThumbView = findViewById(R.id.image_thumbnail);

    mTitle = findViewById(com.appsflyer.R.id.title);
    mLoadingView = findViewById(R.id.ProgressBar);

    mCenterPlayPauseButton = findViewById(R.id.play_pause_center);
    mCenterPlayPauseButton.setOnClickListener(mPlayPauseHandler);

    mVideoControllerLayout = findViewById(R.id.video_controller_layout);
    mMoreOptions = findViewById(R.id.more_options);
    mOptionMenu = new MoreOptionsMenu(this, mMoreOptions);
    mArrowDown = findViewById(R.id.arrow_down);
    mBtnClose = findViewById(R.id.btn_close);
    mTransferProgressView = findViewById(R.id.transfer_progress);
    mControllerTopView = findViewById(R.id.video_controller_top);
    mControllerCenterView = findViewById(R.id.video_controller_center);

    mVideoFrameLayout = findViewById(R.id.video_parent_portrait);

    mFastRewind = findViewById(R.id.play_backward);
    mFastForward = findViewById(R.id.play_fastward);
    mCastFastRewind = findViewById(R.id.play_ffbackward_cast);
    mCastFastForward = findViewById(R.id.play_fffastward_cast);

    // In landscape the portrait bottom bar is hidden and the landscape one shown; portrait startup
    // binds only its own bar.
    if (isLandscapeMode) {
      mControllerBottomView = findViewById(R.id.video_controller_bottom_portrait);
      mControllerBottomView.setVisibility(View.INVISIBLE);
      mControllerBottomLandscapeView = findViewById(R.id.video_controller_bottom_landscape);
      mControllerBottomLandscapeView.setVisibility(View.VISIBLE);
      startupInLandscapeLayout();
      initLandscapeVideoController();
    } else {
      startupInPortraitLayout();
      initPortraitVideoController();
    }

    mArrowDown.setOnClickListener(mArrowDownHandler);
    mMoreOptions.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mOptionMenu != null) {
          mOptionMenu.show();
        }
        startControllersTimer();
      }
    });
    mBtnClose.setOnClickListener(mBtnCloseHandler);

    mVideoView.setOnTouchListener(this);
    mVideoControllerLayout.setOnTouchListener(this);

    mVideoView.clearFocus();
    mPlayPause.requestFocus();

    // Menu callbacks touch views, so play, pause, status refreshes and cast are posted to the main
    // queue.
    mOptionMenu.setListener(new MoreOptionsMenu.Listener() {

      @Override
      public void pause() {
        DispatchQueue.Main.async(new Runnable() {
          @Override
          public void run() {
            NativePlayerActivity.this.pause();
          }
        });
      }

      @Override
      public void play() {
        DispatchQueue.Main.async(new Runnable() {
          @Override
          public void run() {
            NativePlayerActivity.this.play();
          }
        });
      }

      @Override
      public void finish(boolean isDelete) {
        if (isDelete) {
          isDeleteUpdate = true;
        }
        quitMediaService();
      }

      @Override
      public void download(DownloadTask task, long token) {
        // A null task means the download was only queued, so the token is stored for the start
        // listener to match later; a started task gets its progress bar now.
        if (task == null) {
          mTransferTaskToken = token;
          DispatchQueue.Main.async(() -> updateTransferStatus());
        } else {
          mHandler.post(() -> {
            showTransferProgressBar(getString(R.string.downloading));
            startTransferUpdateTimer();
            addTransferTaskCallback(task, null);
          });
        }
      }

      @Override
      public void upload(UploadTask task, long token) {
        mTransferTaskToken = token;
        DispatchQueue.Main.async(() -> updateTransferStatus());
      }

      @Override
      public void cast() {
        DispatchQueue.Main.async(() -> toggleCast());
      }
    });
  }

  /**
   * Releases the view's player, stops the service and sets isQuitService so finish takes its quit
   * branch.
   */
  private void quitMediaService() {
    mVideoView.release(true);
    MediaPlayerService.intentToStop(NativePlayerActivity.this);
    isQuitService = true;
    finish();
  }

  /**
   * Points the shared control fields at the portrait views, which is needed again after each
   * rotation; the cast bindings are redone when a cast is active.
   */
  private void startupInPortraitLayout() {
    mStartTime = findViewById(R.id.start_time);
    mDurationTime = findViewById(R.id.end_time);
    mSeekbar = findViewById(R.id.full_screen_seekBar);
    mPlayPause = findViewById(R.id.play_pause);
    mPlaybackSpeed = findViewById(R.id.play_ffspeed);

    mCastSeekbar = findViewById(R.id.full_screen_seekBar_cast);
    mCastPlayPause = findViewById(R.id.play_pause_cast);

    mPlayPrevious = findViewById(R.id.previous);
    mPlayNext = findViewById(R.id.next);
    mPlayLoop = findViewById(R.id.replay);
    mPlayFavorite = findViewById(R.id.play_favorite);
    mBtnVolume = findViewById(R.id.btn_ffvolume);

    mControllerBottomView = findViewById(R.id.video_controller_bottom_portrait);
    mControllerBottomView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startControllersTimer();
      }
    });

    displayDurationTime();
    if (mUiMediaController.isActive()) {
      initCastUi();
    }
  }

  /**
   * Points the shared control fields at the landscape views; same rebinding rules as the portrait
   * version.
   */
  private void startupInLandscapeLayout() {
    mStartTime = findViewById(R.id.start_time_landscape);
    mDurationTime = findViewById(R.id.end_time_landscape);
    mSeekbar = findViewById(R.id.full_screen_seekBar_landscape);
    mPlayPause = findViewById(R.id.play_pause_landscape);
    mPlaybackSpeed = findViewById(R.id.play_speed);

    mCastSeekbar = findViewById(R.id.full_screen_seekBar_landscape_cast);
    mCastPlayPause = findViewById(R.id.play_pause_landscape_cast);

    mPlayPrevious = findViewById(R.id.previous_landscape);
    mPlayNext = findViewById(R.id.next_landscape);
    mPlayLoop = findViewById(R.id.replay_landscape);
    mPlayFavorite = findViewById(R.id.play_favorite_landscape);
    mBtnVolume = findViewById(R.id.btn_volume);

    mControllerBottomLandscapeView = findViewById(R.id.video_controller_bottom_landscape);

    displayDurationTime();
    if (mUiMediaController.isActive()) {
      initCastUi();
    }
    mControllerBottomLandscapeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startControllersTimer();
      }
    });
  }

  /**
   * Attaches the handlers to whichever views the last startup method bound; the landscape setup
   * reuses it.
   */
  private void initPortraitVideoController() {
    mSeekbar.setOnSeekBarChangeListener(this);

    mPlayPause.setOnClickListener(mPlayPauseHandler);
    mFastRewind.setOnClickListener(mFastRewindHandler);
    mFastForward.setOnClickListener(mFastForwardHandler);
    mPlayPrevious.setOnClickListener(mPlayPreviousHandler);
    mPlayNext.setOnClickListener(mPlayNextHandler);
    mPlayLoop.setOnClickListener(mPlayLoopHandler);
    mPlayFavorite.setOnClickListener(mPlayFavoriteHandler);
    mPlaybackSpeed.setOnClickListener(mPlaybackSpeedHandler);
    mBtnVolume.setOnClickListener(mBtnVolumeHandler);
  }

  /**
   * Refreshes title and duration first, since the label and the seek bar maximum both read
   * mVideoDuration.
   */
  private void displayDurationTime() {
    updateTitleDuration();

    mDurationTime.setText(StringUtil.formatTimeSignature(mVideoDuration));

    restartSeekBarTimer();
    mSeekbar.setMax(mVideoDuration);
  }

  /**
   * Takes duration and title from PC or cloud metadata, or from the current playlist entry for
   * local files. A local item falls through to the default branch when mStopPlayerWhenExit is set
   * or the playlist has no entry at the index; that branch asks the player for the duration and
   * the intent for the title. An empty name becomes a fixed placeholder.
   */
  private void updateTitleDuration() {
    String videoName = null;
    switch (mSource.getCurrSourceType()) {
      case PC:
        mVideoDuration = (int) mSource.getDeviceItem().getDuration();
        videoName = mSource.getDeviceItem().getTitle();
        break;
      case CLOUD:
        mVideoDuration = (int) mSource.getCloudItem().getDuration();
        videoName = mSource.getCloudItem().getTitle();
        break;
      case LOCAL:
        if (!mStopPlayerWhenExit) {
          RealVideoInfo videoInfo = getLocalRealVideoInfo();
          if (videoInfo != null) {
            mVideoDuration = (int) videoInfo.getDuration();
            videoName = videoInfo.getClipTitle();
            if (videoName == null) {
              videoName = videoInfo.getClipName();
            }
            break;
          }
        }
      default:
        mVideoDuration = mVideoView.getDuration();
        videoName = getIntent().getStringExtra("title");
        break;
    }
    if (!StringUtil.isStringValid(videoName)) {
      videoName = "RealPlayer--unknown";
    }
    LogUtil.i(TAG, "playback content: " + videoName);
    mTitle.setText(videoName);
  }

  /**
   * Reads the display rotation by reflection and returns 0 if the call fails.
   */
  private int getScreenRotation() {
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    int rotation = 0;

    try {
      Method getRotation = display.getClass().getDeclaredMethod("getRotation");
      rotation = (Integer) getRotation.invoke(display);
    } catch (Exception e) {

    }
    return rotation;
  }

  private void initLandscapeVideoController() {
    initPortraitVideoController();
  }


  /**
   * Installs the local player listeners: buffering info, prepare, completion and error.
   */
  private void addPrepareCallback() {
    mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
      @Override
      public boolean onInfo(IMediaPlayer mp, int arg1, int arg2) {
        // Buffering start shows the spinner; buffering end restores the icons from the player's
        // real state.
        if (arg1 == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
          uiSwitchState(PlaybackState.BUFFERING);
        } else if (arg1 == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
          uiPlayPauseFromPlayer(mp.isPlaying());
        }
        return false;
      }
    });
    mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(IMediaPlayer iMediaPlayer) {
        // A prepared local player does not start while casting is active. Looping is turned off,
        // the chosen speed is reapplied to the new player, and a reported video size resizes the
        // surface.
        if (!mUiMediaController.isActive()) {
          iMediaPlayer.start();
        }
        uiSwitchPlay();
        startControllersTimer();
        iMediaPlayer.setLooping(false);
        LogUtil.i(TAG, "onPrepared callback");

        displayDurationTime();

        setPlaybackSpeed(mSpeedValue);

        int videoWidth = iMediaPlayer.getVideoWidth();
        int videoHeight = iMediaPlayer.getVideoHeight();
        if (videoWidth > 0 && videoHeight > 0) {
          mVideoWidth = videoWidth;
          mVideoHeight = videoHeight;
          changeSurfaceSize();
        }

        mVideoView.setAspectRatio(0);
        initPlaybackSpeed();
        showCastToast();
      }
    });

    mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(IMediaPlayer mp) {
        // Streams (http or https) just pause at the end unless looping. Local files pause in
        // picture-in-picture; otherwise the offsets are reset and the next item plays, wrapping so
        // that index 4 of a 5-item list goes to 0.
        if (bError) {
          return;
        }
        if (mPath.startsWith("http://") || mPath.startsWith("https://")) {
          if (!mp.isLooping()) {
            pause();
          }
        } else {
          if (isInPictureInPictureMode()) {
            pause();
            return;
          }
          mSource.updatePlayPosition(0);
          mSource.setResumeOffset(0);
          if (!mp.isLooping()) {
            int nextIndex  = mSource.getLocalPlayIndex();
            nextIndex = nextIndex < mSource.getDefaultPlayList().size() -1 ? nextIndex + 1 : 0;
            playNext(nextIndex);
          }
        }
      }
    });

    // Returns true so the player treats the error as handled after the dialog is shown.
    mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(IMediaPlayer mp, int what, int extra) {
        LogUtil.e(TAG,"onError happened in NativePlayerActivity " + what + " " + extra);
        showErrorDialog();
        return true;
      }
    });
  }

  /**
   * Registers under the "native" key for service events; finish and onDestroy clear it with null.
   */
  private void addPlayerEventCallback() {
    addMediabuttonCallback();
    MediaPlayerService.registerEventCallback("native",
            new MediaPlayerService.EventListener() {
              @Override
              public void stop() {
                LogUtil.w(TAG, "not respond audio focus lose in NativePlayer");
              }

              @Override
              public void play() {
                // Service events may come off the main thread, so the restart is posted.
                NativePlayerActivity.this.mHandler.post(() -> {
                  mVideoView.start();
                  NativePlayerActivity.this.uiSwitchPlay();
                });
              }

              @Override
              public void pause() {
                // A pause from the service in picture-in-picture quits the player entirely instead
                // of leaving a paused small window.
                NativePlayerActivity.this.pause_l();
                if (NativePlayerActivity.this.isInPictureInPictureMode()) {
                  NativePlayerActivity.this.quitMediaService();
                }
              }

              @Override
              public void headsetPlugOut() {
                NativePlayerActivity.this.pause_l();
              }
            });
  }

  /**
   * Headset buttons map to play or pause according to the flag they pass.
   */
  private void addMediabuttonCallback() {
    mMediaButtonListener = new HeadsetButtonReceiver.MediaButtonListener(){

      @Override
      public void onMediaButtonCall(boolean pause) {
        if (pause) {
          pause();
        } else {
          play();
        }
      }
    };
    HeadsetButtonReceiver.registerMediaButtonListener(mMediaButtonListener);
  }

  private HomeListener mHomeWatcher;
  /**
   * Records only that playback was running at the home press; onResume uses it to resume.
   */
  HomeListener.OnHomePressedListener mOnHomePressedListener = new HomeListener.OnHomePressedListener() {
    @Override
    public void onHomePressed() {
      //save playback status
      if (mPlaybackState == PlaybackState.PLAYING) {
        isHomeExit = true;
      }
    }

    @Override
    public void onHomeLongPressed() {

    }
  };

  private ScreenObserver mScreenListener;
  /**
   * Screen off pauses playback unless in picture-in-picture; screen on only clears the flag and
   * does not resume.
   */
  ScreenObserver.ScreenStateListener mScreenOnOffListener = new ScreenObserver.ScreenStateListener() {
    @Override
    public void onScreenOn() {
      if (isPausedByLockScreen) {
        isPausedByLockScreen = false;
        LogUtil.d(TAG, "[Listener] for onScreenOff, restart");
      }
    }

    @Override
    public void onScreenOff() {
      if (mPlaybackState == PlaybackState.PLAYING) {
        LogUtil.d(TAG, "[Listener] for onScreenOff, do pause");
        isPausedByLockScreen = true;
        if (!isInPictureInPictureMode()) {
          pause();
        }
      }
    }

    @Override
    public void onUserPresent() {

    }
  };

  /**
   * Order matters: the source and cast controller are set before bindUI, the player listeners and
   * URL receiver are registered before processIntent starts anything, and a saved early URL reply
   * is posted so it runs after processIntent has set mAheadToken.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_nativeplayer);
    mIsRunning = true;

    // set landscape mode, natural orientation 0 means a landscape device
    isLandscapeMode = false;
    if (DisplayUtil.getScreenNaturalOrientation(this) == 0) {
      isLandscapeMode = true;
    }

    mSource = MediaPlayerService.SourceContent.getInstance();
    mCastKits = CastKits.getInstance(getApplicationContext());
    addCastCallback();
    mRouteButton = findViewById(R.id.btn_player_cast);
    CastButtonFactory.setUpMediaRouteButton(this, mRouteButton);
    mUiMediaController = new UIMediaController(this);
    mCastKits.setLooping(false);

    bindUI();

    // init data
    isControllerVisible = true;
    isPausedByRingCall = false;
    isQuitService = false;
    isDeleteUpdate = false;
    isDownloadUpdate = false;
    isUploadUpdate = false;
    isPausedByLockScreen = isHomeExit = false;
    bError = false;

    mHomeWatcher = new HomeListener(this);
    mHomeWatcher.setOnHomePressedListener(mOnHomePressedListener);
    mHomeWatcher.startWatch();
    mScreenListener = new ScreenObserver(this);
    mScreenListener.requestScreenStateUpdate(mScreenOnOffListener);

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    mVolumeLayout = findViewById(R.id.volume_ctrl);
    mVolumeBar = (Verticalseekbar) findViewById(R.id.volume_bar);
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    // Both values are in VOLUME_SCALE units so they match the vertical bar.
    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * VOLUME_SCALE;
    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * VOLUME_SCALE;
    mVolumeBar.setOnSeekBarChangeListener(volumeOnSeekBarChangeListener);
    mVolumeBar.setMax(maxVolume);
    mVolumeBar.setProgress(currentVolume);
    LogUtil.d(TAG, "onCreate, maxVolume: " + maxVolume + "currentVol " + currentVolume);

    mBrightnessLayout = findViewById(R.id.brightness_ctrl);
    mBrightnessBar = (Verticalseekbar) mBrightnessLayout.findViewById(R.id.brightness_bar);
    mBrightImageMin = (ImageView) findViewById(R.id.brightness_min);
    mBrightImageMax = (ImageView) findViewById(R.id.brightness_max);
    mBrightnessBar.setOnSeekBarChangeListener(brightnessOnSeekBarChangeListener);
    // The window starts at the system brightness, so the bar and the screen agree before any drag.
    if (null != mBrightnessBar) {
      mBrightnessBar.setMax(BRIGHTNESS_MAX);
      int currentBrightness = getSystemBrightness();
      LogUtil.d(TAG, "currentBrightness " + currentBrightness);
      mBrightnessBar.setProgress(currentBrightness);
      changeAppBrightness(this, currentBrightness);
    }
    // Both icons start half transparent; a brightness drag near either end makes that end's icon
    // opaque.
    mBrightImageMin.setAlpha(0.5f);
    mBrightImageMax.setAlpha(0.5f);

    mGestureDetector = new GestureDetector(this, this);
    mGestureDetector.setIsLongpressEnabled(true);

    mSeekLayout = findViewById(R.id.gesture_seek_layout);
    mSeekTextView = findViewById(R.id.gesture_seek_text);

    registerUrlReceiver();

    addPrepareCallback();
    addPlayerEventCallback();

    processIntent();
    LogUtil.d(TAG, "onCreate");

    // Registered here and cleared with null in finish and onDestroy.
    TransferCentre.getInstance(this).registerTaskStartListener(mTaskStartListener);
    checkFavorite();
  }

  /**
   * Chooses a decoder by extension, case-insensitively: ".rmhd" gets one player, ".rm", ".rmvb"
   * and ".rv" get IjkPlayer, and anything else, including a path without a dot, uses the platform
   * MediaPlayer. "clip.RMVB" ends as ".rmvb" and gets type 3. The resume seek runs only for an
   * offset inside 0 to duration.
   */
  private void playLocal(String path) {
    // The service player is dropped before a new one is made by setVideoPath.
    MediaPlayerService.setMediaPlayer(null, null);
    int type = 1;
    int index = path.lastIndexOf('.');
    if (-1 != index) {
      String suffix = path.substring(index).toLowerCase();
      if (suffix.equals(".rmhd")) {
        mVideoView.useRmhdPlayer();
        type = 2;
        LogUtil.i(TAG,"play rmhd content");
      } else if (suffix.equals(".rm") || suffix.equals(".rmvb") ||suffix.equals(".rv")) {
        mVideoView.useIjkPlayer();
        type = 3;
        LogUtil.i(TAG,"play rmvb/rm/rv content");
      } else {
        mVideoView.useAndroidMediaPlayer();
        LogUtil.i(TAG,"play normal content with mediaplayer");
      }
    } else {
      LogUtil.d(TAG,path + ": no suffix find");
      mVideoView.useAndroidMediaPlayer();
    }
    mVideoView.setVideoPath(path);
    mPath = path;
    MediaPlayerService.setPlayerType(type);
    if (mStopPlayerWhenExit) {
      return;
    }
    int offset = mSource.getResumeOffset();
    if (offset > 0 && offset < mVideoDuration) {
      mVideoView.seekTo(offset);
    }
  }

  /**
   * Hides the video view and loads the image with a fallback icon; the load is skipped once the
   * activity is destroyed, since Glide rejects a destroyed activity.
   */
  private void showThumbnailView(String imageUrl) {
    mVideoView.setVisibility(View.INVISIBLE);
    mThumbView.setVisibility(View.VISIBLE);
    if (!isDestroyed()) {
      Glide.with(this)
              .load(imageUrl)
              .error(R.drawable.ic_movie_dark)
              .into(mThumbView);
    }
  }

  /**
   * Decides what to play from the current intent; it runs on create and on each new intent.
   * Without a data URI it waits for a cloud URL, resumes a cast, reattaches the service player, or
   * finishes; with one it casts or starts a new player.
   */
  private void processIntent() {
    String path = getIntent().getDataString();

    mStopPlayerWhenExit = getIntent().getBooleanExtra("stopPlayerWhenExit", false);
    String imageUrl = getDisplayThumbnail();
    if (path == null) {
      // A non-zero token means a cloud request started by startCloudVideoPlayer is pending; the
      // player waits for its broadcast unless it can cast straight away.
      mAheadToken = getIntent().getLongExtra(WAIT_URL_TOKEN, 0);
      String waitUrl = getIntent().getStringExtra(WAIT_URL);
      IMediaPlayer mp = MediaPlayerService.getMediaPlayer();
      if (mAheadToken != 0) {
        if (firstTryCast(imageUrl, false)) {
          //already try cast
          mAheadToken = 0;
        } else {
          showThumbnailView(waitUrl);
          uiSwitchState(PlaybackState.BUFFERING);
          MediaPlayerService.setMediaPlayer(null, null);
        }
        audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_UNMUTE, AudioManager.STREAM_MUSIC, 0);
      } else if (mCastKits.hasPlayer() && StringUtil.isStringValid(imageUrl)) {
        LogUtil.d(TAG, "resume from castPlayer");
        showThumbnailView(imageUrl);
        MediaPlayerService.setMediaPlayer(null);
        initCastUi();
      } else if (mp != null) {
        LogUtil.i(TAG, "no path in intent, recover from existing player");
        String source = MediaPlayerService.getSource();
        // Reattaches the running service player to this view without restarting it and rebuilds
        // the UI from its live state.
        mVideoView.attachPlayer(source);
        mPath = source;
        mp.setLooping(false);

        displayDurationTime();
        uiPlayPauseFromPlayer(mp.isPlaying());
        mVideoWidth = mp.getVideoWidth();
        mVideoHeight = mp.getVideoHeight();
        changeSurfaceSize();
        startControllersTimer();
      } else {
        audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_UNMUTE, AudioManager.STREAM_MUSIC, 0);
        LogUtil.e(TAG, "no existing mediaplayer instance");
        // Nothing to show, so the activity closes after unmuting.
        finish();
      }
    } else {
      mPath = path;
      String requestCast = getIntent().getStringExtra("nativeplayer.cast.request");
      LogUtil.d(TAG, "flag check requestCast=" + requestCast);
      // When a cast is started or a chooser requested, nothing plays locally. Otherwise local
      // files are played at once, while PC and cloud URLs first pass the mobile data check.
      if (!firstTryCast(imageUrl, StringUtil.isStringValid(requestCast))) {
        LogUtil.i(TAG, "create new player instance");
        if (mStopPlayerWhenExit) {
          mVideoView.release(true);
          playLocal(path);
        } else if (mSource.getCurrSourceType() == RPSourceType.LOCAL) {
          stopControllersTimer();
          mVideoView.release(true);
          playLocal(path);
        } else {
          stopControllersTimer();
          mVideoView.stopPlayback();
          checkCellarPlaybackPermit(path);
        }
      }
      audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_UNMUTE, AudioManager.STREAM_MUSIC, 0);
    }
    mVideoView.setAspectRatio(0);

    ImageButton btnCast = findViewById(R.id.play_cast);
    if (null != btnCast) {
      btnCast.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (mRouteButton.isEnabled()) {
            mRouteButton.performClick();
          } else {
            showNoCastDevices(false);
          }
        }
      });
    }
    // Previous and next only work through a local playlist, so other sources get disabled icons.
    if (mSource.getCurrSourceType() != RPSourceType.LOCAL) {
      disablePreviousNextButton();
    }
    LogUtil.d(TAG, "processIntent");

    updateTransferStatus();
  }

  /**
   * The new intent replaces the old one before processIntent reads it.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    LogUtil.d(TAG, "onNewIntent");
    setIntent(intent);
    processIntent();
  }

  /**
   * Shows transfer progress when a task starts that belongs to the playing item.
   */
  private TransferCentre.TaskStartListener mTaskStartListener = new TransferCentre.TaskStartListener() {

    // PC downloads match by media id and device instance id, cloud downloads by media id, and
    // uploads only for local items whose source equals mPath.
    boolean isMatching(UploadTask uploadTask, DownloadTask downloadTask) {
      if (downloadTask != null) {
        switch (mSource.getCurrSourceType()) {
          case PC:
            if (!downloadTask.isCloudDownload()
                    && mSource.getDeviceItem().getId().equals(downloadTask.getPcMediaInfo().getId())
                    && mSource.getDevicePingEntity().getInstanceId().equals(downloadTask.getDownloadInstance())) {
              return true;
            }
            break;
          case CLOUD:
            if (downloadTask.isCloudDownload() &&
                    mSource.getCloudItem().getMediaId().equals(downloadTask.getCloudMediaItem().getMediaId())) {
              return true;
            }
            break;
        }
      } else if (uploadTask != null) {
        if (mSource.getCurrSourceType() == RPSourceType.LOCAL) {
          String filePath = mPath;
          if (StringUtil.isStringValid(filePath) && uploadTask.getUploadSource().equals(filePath)) {
            return true;
          }
        }
      }
      return false;
    }

    @Override
    public void onStart(UploadTask task) {
      if (task == null) {
        return;
      }
      // A token handed out by the options menu matches first; otherwise the task must match the
      // current item.
      if (task.getToken() == mTransferTaskToken) {
        showUploadProgressBar(task);
      } else {
        if (isMatching(task, null)) {
          showUploadProgressBar(task);
        }
      }
    }

    void showUploadProgressBar(UploadTask task) {
      mHandler.post(() -> {
        showTransferProgressBar(getString(R.string.uploading));
        startTransferUpdateTimer();
        addTransferTaskCallback(null, task);
      });
    }

    @Override
    public void onStart(DownloadTask task) {
      if (task == null) {
        return;
      }
      if (task.getToken() == mTransferTaskToken) {
        showDownloadProgressBar(task);
      } else {
        if (isMatching(null, task)) {
          showDownloadProgressBar(task);
        }
      }
    }

    void showDownloadProgressBar(DownloadTask task) {
      mHandler.post(() -> {
        showTransferProgressBar(getString(R.string.downloading));
        startTransferUpdateTimer();
        addTransferTaskCallback(task, null);
      });
    }
  };

  /**
   * Shows progress for an active download or upload of the current item; otherwise shows a queued
   * state when one is waiting, or hides the view. A download at 42.7 % is drawn as "  42%".
   */
  private void updateTransferStatus() {
    TransferManager transferManager = TransferManager.getInstance();
    DownloadTask downloadTask = null;
    UploadTask uploadTask = null;

    switch (mSource.getCurrSourceType()) {
      case CLOUD:
        downloadTask = transferManager.getCloudDownloadTask(mSource.getCloudItem().getMediaId());
        break;
      case PC:
        DevicePingEntity devicePingEntity = mSource.getDevicePingEntity();
        DeviceMediaInfo.MediaInfo deviceItem = mSource.getDeviceItem();
        downloadTask = transferManager.getPcDownloadTask(devicePingEntity.getInstanceId(), deviceItem);
        break;
      case LOCAL:
        uploadTask = TransferCentre.getInstance(this).getUploadTask(null, mPath);
        break;
    }

    if (downloadTask == null && uploadTask == null) {
      TransferCentre inQueueCentre = TransferCentre.getInstance(this);
      if (inQueueCentre != null) {
        switch (mSource.getCurrSourceType()) {
          case CLOUD:
            if (inQueueCentre.hasCloudDownloadInQueue(mSource.getCloudItem().getMediaId())) {
              showQueueProgress(false);
            }
            break;
          case PC:
            DevicePingEntity devicePingEntity = mSource.getDevicePingEntity();
            DeviceMediaInfo.MediaInfo deviceItem = mSource.getDeviceItem();
            if (inQueueCentre.hasPcDownloadInQueue(devicePingEntity.getInstanceId(), deviceItem.getId())) {
              showQueueProgress(false);
            }
            break;
          case LOCAL:
            if (StringUtil.isStringValid(mPath)) {
              LogUtil.i(TAG, "updateTransferStatus local mPath: " + mPath);
              if (inQueueCentre.hasUploadInQueue(mPath)) {
                showQueueProgress(true);
              }
            } else {
              mTransferProgressView.setVisibility(View.GONE);
            }
            break;
          default:
            mTransferProgressView.setVisibility(View.GONE);
            break;
        }
      } else {
        mTransferProgressView.setVisibility(View.GONE);
      }
    } else if (downloadTask != null || uploadTask != null) {
      String status;
      float process;
      if (downloadTask != null) {
        status = getString(R.string.downloading);
        process = downloadTask.getDownloadProgress();
      } else {
        status = getString(R.string.uploading);
        process = uploadTask.getUploadProgress();
      }
      mTransferProgressView.setTransferPercentText("  " + (int)process + "%");
      mTransferProgressView.setTransferProgress((int)process, false);
      showTransferProgressBar(status);
      mTransferProgress = process;
      addTransferTaskCallback(downloadTask, uploadTask);
      startTransferUpdateTimer();
    }
  }
  /**
   * Makes the progress view show the status without a cancel icon.
   */
  private void showTransferProgressBar(String status) {
    mTransferProgressView.setShouldShowCancelIcon(false);
    mTransferProgressView.hideTransferProgress(false, false);
    mTransferProgressView.setTransferStatusText(status);
  }

  /**
   * Only one timer runs at a time; each second it draws whatever value the transfer listener last
   * wrote to mTransferProgress.
   */
  private void startTransferUpdateTimer() {
    if (mTransferStatusTimer != null) {
      return;
    }

    mTransferStatusTimer = new Timer();
    mTransferStatusTimer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        float process = mTransferProgress;
        mHandler.post(() -> {
          mTransferProgressView.setTransferPercentText("  " + (int)process + "%");
          mTransferProgressView.setTransferProgress((int)process, false);
        });
      }
    }, 10, 1000);
  }

  private void stopTransferUpdateTimer() {
    if (mTransferStatusTimer != null) {
      mTransferStatusTimer.cancel();
      mTransferStatusTimer = null;
    }
  }

  private void hideTransferProgress() {
    Log.d(TAG, "hideTransferProgress");
    stopTransferUpdateTimer();
    mTransferProgressView.setVisibility(View.GONE);
  }

  /**
   * A queued item has no progress yet, so the timer is stopped and the bar shows 0 with blank
   * percent text.
   */
  private void showQueueProgress(boolean isUpload) {
    stopTransferUpdateTimer();
    mTransferProgressView.setVisibility(View.VISIBLE);
    mTransferProgressView.setShouldShowCancelIcon(false);
    mTransferProgressView.hideTransferProgress(false, false);
    if (isUpload) {
      mTransferProgressView.setTransferStatusText(getString(R.string.upload_queued));
    } else {
      mTransferProgressView.setTransferStatusText(getString(R.string.down_queued));
    }
    mTransferProgressView.setTransferPercentText("");
    mTransferProgressView.setTransferProgress(0, false);
  }

  /**
   * Detaches listeners by registering null for each kind of task tracked, then forgets the tasks.
   */
  private void removeTransferTaskCallback() {
    if (mDownloadTask == null && mUploadTask == null) {
      return;
    }
    TransferCentre transferCentre = TransferCentre.getInstance(this);
    if (mDownloadTask != null) {
      transferCentre.registerDownloadStatusListener(null, null);
      mDownloadTask = null;
    }
    if (mUploadTask != null) {
      transferCentre.registerUploadStatusListener(null, null);
      mUploadTask = null;
    }
  }

  /**
   * Swaps in listeners for the given tasks, removing the old ones first so only one pair stays
   * registered.
   */
  private void addTransferTaskCallback(DownloadTask downloadTask, UploadTask uploadTask) {
    if (downloadTask == null && uploadTask == null) {
      return;
    }
    removeTransferTaskCallback();

    TransferCentre transferCentre = TransferCentre.getInstance(this);
    if (downloadTask != null) {
      transferCentre.registerDownloadStatusListener(new DownloadTask.StatusListener() {
        @Override
        public void complete(DownloadTask task) {
          mHandler.post(() -> hideTransferProgress());
          // isDownloadUpdate goes into the result of finish; a download made for sharing opens the
          // share flow with its saved path.
          isDownloadUpdate = true;
          if (task == mDownloadTask) {
            mDownloadTask = null;
          }
          if (task.isForShare()) {
            Set<String> set = new HashSet<>();
            set.add(task.getDownloadPath());
            ShareController.shareWithPath(set, NativePlayerActivity.this);
          }
        }

        @Override
        public void error(DownloadTask task, int errMsg) {
          mHandler.post(() -> {
            if (!isFinishing() && !isDestroyed()) {
              hideTransferProgress();
              RPCheckMarkDialog dialog = new RPCheckMarkDialog(NativePlayerActivity.this, 1);
              dialog.setMessage(getString(errMsg));
              dialog.show();
            }
          });
          if (task == mDownloadTask) {
            mDownloadTask = null;
          }
        }

        @Override
        public void progress(DownloadTask task, float percent) {
          // Download progress comes as a fraction, so 0.35 becomes 35; upload progress is stored
          // as given.
          mTransferProgress = percent * 100;
        }
      }, downloadTask);
      mDownloadTask = downloadTask;
    }

    if (uploadTask != null) {
      transferCentre.registerUploadStatusListener(new UploadTask.StatusListener() {
        @Override
        public void complete(UploadTask task) {
          mHandler.post(() -> hideTransferProgress());
          if (task.isCloudUpload()) {
            isUploadUpdate = true;
          }
          if (task == mUploadTask) {
            mUploadTask = null;
          }
        }

        @Override
        public void error(UploadTask task, int errMsg) {
          mHandler.post(() -> {
            if (!isFinishing() && !isDestroyed()) {
              hideTransferProgress();
              RPCheckMarkDialog dialog = new RPCheckMarkDialog(NativePlayerActivity.this, 1);
              dialog.setMessage(getString(errMsg));
              dialog.show();
            }
          });
          if (task == mUploadTask) {
            mUploadTask = null;
          }
        }

        @Override
        public void progress(UploadTask task, float percent) {
          mTransferProgress = percent;
        }
      }, uploadTask);
      mUploadTask = uploadTask;
    }
  }

  /**
   * Returns true when a cast started or a device chooser is about to open, telling the caller not
   * to start local playback. When not connected and a cast was requested, the chooser opens after
   * 200 ms, or a no-devices dialog that quits on dismiss.
   */
  private boolean firstTryCast(String imageUrl, boolean showCastDialog) {
    if (mCastKits.isConnected()) {
      LogUtil.i(TAG, "use casting player");
      uiSwitchState(PlaybackState.BUFFERING);
      MediaPlayerService.setMediaPlayer(null);
      showThumbnailView(imageUrl);
      toggleCast();
      return true;
    } else {
      if(showCastDialog) {
        LogUtil.i(TAG, "wait cast device connection tips:" + showCastDialog);
        showThumbnailView(imageUrl);
        MediaPlayerService.setMediaPlayer(null);
        mHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            // open the cast device chooser when devices are available
            if (mRouteButton.isEnabled()) {
              mRouteButton.performClick();
            } else {
              LogUtil.d(TAG, "no cast devices in wifi");
              showNoCastDevices(true);
            }
          }
        }, 200);
        return true;
      }
    }
    return false;
  }

  /**
   * With quitWhenCancel the player quits when the dialog is dismissed; otherwise the dialog is
   * only a notice.
   */
  private void showNoCastDevices(boolean quitWhenCancel) {
    RPCheckMarkDialog redDialog = new RPCheckMarkDialog(this, 1);
    redDialog.setMessage(getString(R.string.cast_not_possible));
    if (quitWhenCancel) {
      redDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          quitMediaService();
        }
      });
    }
    if (!isFinishing() && !isDestroyed()) {
      redDialog.show();
    }
  }

  /**
   * Returns the playlist entry at the current index, or null when the index is out of range, as
   * with an empty list.
   */
  private RealVideoInfo getLocalRealVideoInfo() {
    try {
      return (RealVideoInfo) mSource.getDefaultPlayList().get(mSource.getLocalPlayIndex());
    } catch (IndexOutOfBoundsException e) {
      return null;
    }
  }

  /**
   * A local item falls back to its media path when it has no stored thumbnail; other types use
   * their item's thumbnail.
   */
  private String getDisplayThumbnail() {
    String thumbnail = "";
    switch (mSource.getCurrSourceType()) {
      case CLOUD:
        thumbnail = mSource.getCloudItem().getThumbnail();
        break;
      case PC:
        thumbnail = mSource.getDevicePingEntity().getThumbnail(mSource.getDeviceItem());
        break;
      case LOCAL:
        thumbnail = MediaPlayerService.getSource();
        RealVideoInfo videoInfo = getLocalRealVideoInfo();
        if (videoInfo != null) {
          String tmpThumb = videoInfo.getThumbnail();
          if (StringUtil.isStringValid(tmpThumb)) {
            thumbnail = tmpThumb;
          }
        }
        break;
    }
    return thumbnail;
  }

  /**
   * The speed button is disabled while casting or when the view gives no playback params; a
   * reported speed of 0 or less keeps the previous value.
   */
  private void initPlaybackSpeed() {
    final PlaybackParams params = mVideoView.getPlaybackParams();
    if (params == null || mCastKits == null || mCastKits.isInPlayback()) {
      mPlaybackSpeed.setImageResource(R.drawable.ic_playback_speed_inactive);
      mPlaybackSpeed.setEnabled(false);
      return;
    } else {
      final float value = params.getSpeed();
      if (value > 0) {
        mSpeedValue = value;
      }
    }
    if (mPlaybackSpeedDialog == null) {
      mPlaybackSpeedDialog = new RPPlaybackSpeedDialog(this);
    }

    // The icon is only replaced when the dialog has a resource for the current speed.
    int speedRes = mPlaybackSpeedDialog.getChoice(mSpeedValue).res;
    if (speedRes > 0) {
      mPlaybackSpeed.setImageResource(speedRes);
    }
    mPlaybackSpeed.setEnabled(true);
  }

  /**
   * Picking a speed applies it, resumes playback and closes the dialog 200 ms later.
   */
  private void showPlaybackSpeedDialog() {
    if (mPlaybackSpeedDialog == null) {
      mPlaybackSpeedDialog = new RPPlaybackSpeedDialog(this);
    }
    mPlaybackSpeedDialog.setTitle(getString(R.string.playback_speed_title));
    mPlaybackSpeedDialog.setup(mSpeedValue, new PlaybackSpeedAdapter.onItemClickListener() {
      @Override
      public void onClick(int position) {
        mSpeedValue = mPlaybackSpeedDialog.getChoice(position).value;
        int speedRes = mPlaybackSpeedDialog.getChoice(position).res;
        mPlaybackSpeed.setImageResource(speedRes);
        setPlaybackSpeed(mSpeedValue);
        play();
        mHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            mPlaybackSpeedDialog.dismiss();
          }
        }, 200);
      }
    });
    mPlaybackSpeedDialog.show();
  }

  private void setPlaybackSpeed(float playbackSpeed) {
    final PlaybackParams params = new PlaybackParams();
    params.setSpeed(playbackSpeed);
    mVideoView.setPlaybackParams(params);
  }

  /**
   * The error dialog is cancelled before super so it does not outlive the window; then each timer,
   * listener, receiver and callback registered by this instance is released.
   */
  @Override
  protected void onDestroy() {
    if (mShowErrorDialog != null) {
      mShowErrorDialog.cancel();
      LogUtil.d(TAG, "onDestroy errorDialog");
      mShowErrorDialog = null;
    }
    super.onDestroy();
    TransferCentre.getInstance(this).registerTaskStartListener(null);
    removeTransferTaskCallback();
    stopTransferUpdateTimer();
    mHomeWatcher.stopWatch();
    stopSeekBarTimer();
    stopControllersTimer();
    stopPauseViewTimer();
    mCastKits.release();
    unregisterUrlReceiver();
    MediaPlayerService.registerEventCallback("native", null);
    mScreenListener.stopScreenStateUpdate();
    if (mCallStateCallback != null) {
      TelephonyManager tpm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (tpm != null) {
        tpm.unregisterTelephonyCallback(mCallStateCallback);
      }
      mCallStateCallback = null;
    }
    LogUtil.d(TAG, "onDestroy");
  }

  /**
   * Fire-and-forget request that marks a PC item played; results are only logged.
   */
  private static void markPCAsPlayed(DevicePingEntity device, DeviceMediaInfo.MediaInfo item) {
    new PCMetadataUpdateRequest(device, item).fetchDataByPost(new RPCoreRequest.Executor() {
      @Override
      public void response(String arg, int code) {
        LogUtil.d(TAG, "code=" + code + " body:" + arg);
      }

      @Override
      public void error(String errorMsg, int code) {
        LogUtil.d(TAG, "markAsPlayed failed" + code + " msg:" + errorMsg);
      }
    });
  }

  /**
   * Fire-and-forget request that marks a cloud item played; results are only logged.
   */
  private static void markCloudAsPlayed(CloudMediaInfo.MediaItem item) {
    new MetadataUpdateRequest(item).fetchDataByPost(new RPCoreRequest.Executor() {
      @Override
      public void response(String arg, int code) {
        LogUtil.d(TAG, "code=" + code + " body:" + arg);
      }

      @Override
      public void error(String errorMsg, int code) {
        LogUtil.d(TAG, "markAsPlayed failed" + code + " msg:" + errorMsg);
      }
    });
  }

  /**
   * Sets up the shared source for a local item: index, previous info, playlist from the cursor
   * when given, and a saved resume offset only when lastPlayedId is positive, otherwise 0.
   */
  static void initLocalPlayerParams(Cursor data, int lastPlayedId
          , Activity activity, String url, int playIndex) {
    MediaPlayerService.SourceContent content = MediaPlayerService.SourceContent.getInstance();
    content.setLocalPlayIndex(playIndex);
    content.updatePreviousVideoInfo();
    if (data != null) {
      content.addLocalPlaylist(data);
    }
    int resumeOffset = lastPlayedId > 0
            ? MediaPlayerService.SourceContent.getLocalResumeOffset(activity, lastPlayedId)
            : 0;
    if (!StringUtil.isStringValid(url)) {
      Log.w(TAG, "initLocalPlaybackParams no valid path");
    }
    VideoProvider.getInstance(activity).update4LastPlayed(lastPlayedId);
    content.setResumeOffset(resumeOffset);
    content.setLocalMediaId(lastPlayedId);
    MediaPlayerService.setSource(url);
  }

  /**
   * Prepares the shared source for a local item and opens the player with its path as data.
   */
  public static void startLocalVideoPlayer(Fragment fragment, String url,
                                           int playIndex, int lastPlayedId, int requestCode,
                                           Cursor data) {
    Activity host = fragment.getActivity();

    initLocalPlayerParams(data, lastPlayedId, host, url, playIndex);

    Intent intent = new Intent(host, NativePlayerActivity.class);
    intent.setData(Uri.parse(url));
    host.startActivity(intent);
  }

  /**
   * Plays a single file from outside a playlist; when the provider knows the path the playlist is
   * cleared down to that one entry. The intent sets stopPlayerWhenExit, and a running player
   * receives it through startActivity.
   */
  public static void startLocalVideoPlayer(Context context, String url, String title) {
    MediaPlayerService.SourceContent content = MediaPlayerService.SourceContent.getInstance();
    content.setLocalPlayIndex(0);
    Cursor cursor = VideoProvider.getInstance(context).queryByPath(url);
    if(cursor.getCount()>0) {
      cursor.moveToFirst();
      content.getDefaultPlayList().clear();
      RealVideoInfo realVideoInfo = RealVideoInfo.parseFromCursor(cursor);
      content.getDefaultPlayList().add(realVideoInfo);
      content.setLocalMediaId((int)realVideoInfo.getId());
    }
    cursor.close();
    content.updatePreviousVideoInfo();
    Intent intent = new Intent(MainActivity.getActivity(), NativePlayerActivity.class);
    intent.setData(Uri.parse(url));
    intent.putExtra("stopPlayerWhenExit", true);
    if ((StringUtil.isStringValid(title))) {
      intent.putExtra("title", title);
    }
    if (mIsRunning) {
      MainActivity.getActivity().startActivity(intent);
    } else {
      MainActivity.getActivity().startActivityForResult(intent, 4097);
    }
  }

  /**
   * Returns false and shows a no-network dialog while the activity is alive when there is no
   * connection.
   */
  public static boolean checkConnection(Activity host) {
    if (!Connectivity.isConnected(host)) {
      if (!host.isFinishing() && !host.isDestroyed()) {
        RPCheckMarkDialog redDialog = new RPCheckMarkDialog(host, 1);
        redDialog.setMessage(host.getResources().getString(R.string.no_networks_tip));
        redDialog.show();
      }
      return false;
    }
    return true;
  }

  /**
   * Resolves the playback URL before launching; the activity then gets the full URL with the
   * device host and the resume offset and session id from the reply.
   */
  public static void startPCVideoPlayer(PCVideoListFragment fragment, DevicePingEntity device
          , final DeviceMediaInfo.MediaInfo item, final int requestCode) {
    final Activity activity = fragment.getActivity();
    if (activity != null && !checkConnection(activity)) {
      return;
    }

    new FetchPlaybackURLRequest(device, item).fetchDataByGet(new RPCoreRequest.Executor() {
      @Override
      public void response(String arg, int code) {
        final DevicePlaybackUrlEntity urlInfo = GsonUtil.fromJson(arg, DevicePlaybackUrlEntity.class);

        if (StringUtil.isStringValid(urlInfo.getUrl())) {
          MediaPlayerService.SourceContent content = MediaPlayerService.SourceContent.getInstance();
          content.setPcItemInfo(device, item);
          content.updatePreviousVideoInfo();
          content.setResumeOffset(urlInfo.getResumeOffset());
          content.setSessionId(urlInfo.getSid());
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Intent intent = new Intent(activity, NativePlayerActivity.class);
              intent.setData(Uri.parse("http://" + device.getInstanceIp() + urlInfo.getUrl()));
              activity.startActivity(intent);
            }
          });
          markPCAsPlayed(device, item);
        } else {
          LogUtil.d(TAG, "pc playback error in response, code=" + code + "body:" + arg);
          showDetailedErrorDialog(0, "");
        }
      }

      @Override
      public void error(String errorMsg, int code) {
        LogUtil.d(TAG, "play pc content fail msg:" + errorMsg + " code=" + code);
        showDetailedErrorDialog(code, errorMsg);
      }

      // Maps known codes to messages, falls back to a generic resolve error, and for -10002 or
      // -10838 makes OK move the parent ComputerFragment on.
      void showDetailedErrorDialog(int code, String errorMsg) {
        if (activity == null) {
          return;
        }
        switch (code) {
          case -10838:
            errorMsg = activity.getString(R.string.pc_resolve_unauthorized);
            break;
          case -10002:
            errorMsg = activity.getString(R.string.failed_to_connect) + " " + device.getInstanceName();
            break;
          case -10003:
            errorMsg = activity.getString(R.string.playback_err_unknown_host);
            break;
        }
        if (!StringUtil.isStringValid(errorMsg)) {
          errorMsg = activity.getString(R.string.pc_resolve_err);
        }
        final String finalErrorMsg = errorMsg;
        activity.runOnUiThread(() -> {
          RPCheckMarkDialog dialog = new RPCheckMarkDialog(activity, 1);
          dialog.setMessage(finalErrorMsg);
          if (code == -10002 || code == -10838) {
            dialog.setPositiveButton(activity.getString(R.string.ok), (v) -> {
              dialog.dismiss();
              if (fragment.getParentFragment() != null) {
                ComputerFragment parent = (ComputerFragment) fragment.getParentFragment();
                parent.switchToNext(true);
              }
            });
          }
          if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
          }
        });
      }
    });
  }

  /**
   * The player opens at once showing the thumbnail, with a token it will wait on; the URL request
   * sent afterwards replies through a local broadcast.
   */
  public static void startCloudVideoPlayer(Fragment fragment, CloudMediaInfo.MediaItem item, int requestCode) {
    Activity host = fragment.getActivity();
    if (!checkConnection(host)) {
      return;
    }
    MediaPlayerService.SourceContent content = MediaPlayerService.SourceContent.getInstance();
    content.setCloudItem(item);
    content.updatePreviousVideoInfo();
    content.setResumeOffset((int) item.getResumeOffset());

    long token = System.currentTimeMillis();
    Intent intent = new Intent(host, NativePlayerActivity.class);
    intent.putExtra(WAIT_URL, item.getThumbnail());
    intent.putExtra(WAIT_URL_TOKEN, token);
    host.startActivity(intent);


    // The request starts after the activity is launched. The receiver is registered in onCreate;
    // a reply that arrives before that is kept and handed on once it registers.
    doCloudPlaybackRequest(host, content, token);
  }

  /**
   * Resolves a cloud playback URL and delivers it, or an empty URL with an error message, as a
   * PLAY_URL_RESOLVED broadcast carrying the caller's token.
   */
  private static void doCloudPlaybackRequest(Activity host, MediaPlayerService.SourceContent content, long token) {
    CloudMediaInfo.MediaItem item = content.getCloudItem();
    PlaybackURLRequest request = new PlaybackURLRequest(item);
    request.fetchDataByGet(new RPCoreRequest.Executor() {
      @Override
      public void response(String arg, int code) {
        CloudFetchURLEntity urlEntity = GsonUtil.fromJson(arg, CloudFetchURLEntity.class);
        String url = urlEntity.getUrl();
        if (StringUtil.isStringValid(url)) {
          if (url.startsWith("http:")) {
            url = "https" + url.substring(4);
          }
          notifyPlayer(url, token, code, "");
          markCloudAsPlayed(item);
        } else {
          host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(host,"cloud URL is error, try it later", Toast.LENGTH_LONG).show();
            }
          });
          LogUtil.d(TAG, "cloud playback fail, not find url" + " - body:" + arg + " code=" + code);
          notifyPlayer("", token, code,
                  host.getResources().getString(R.string.cloud_resolve_err));
        }

      }

      // Keeps the reply in sLastUrlResolved as well as broadcasting it, so a receiver that
      // registers late can still pick it up.
      private void notifyPlayer(String url, long token, int code, String errorMsg) {
        Intent intent = new Intent();
        intent.putExtra(PLAY_URL, url);
        intent.putExtra(PLAY_URL_CODE, code);
        intent.putExtra(WAIT_URL_TOKEN, token);
        intent.putExtra(PLAY_URL_ERR_MSG, errorMsg);
        intent.setAction(PLAY_URL_RESOLVED);
        sLastUrlResolved = intent;
        LocalBroadcastManager.getInstance(host).sendBroadcast(intent);
      }

      @Override
      public void error(String errorMsg, int code) {
        LogUtil.d(TAG, "cloud playback fail, error msg:" + errorMsg + " code=" + code);
        notifyPlayer("", token, code, errorMsg);
      }
    });
  }

  /**
   * Sets up a local item and opens the player with the cast request extra, which makes
   * processIntent cast or open the device chooser.
   */
  public static void startLocalCast(Fragment fragment, String url,
                                    int playIndex, int lastPlayedId, int requestCode,
                                    Cursor data) {
    Activity host = fragment.getActivity();
    if (!checkConnection(host)) {
      return;
    }
    initLocalPlayerParams(data, lastPlayedId, host, url, playIndex);
    EventTracker.getInstance().reportCast(RPSourceType.LOCAL);

    Intent intent = new Intent(host, NativePlayerActivity.class);
    intent.setData(Uri.parse(url));
    intent.putExtra("nativeplayer.cast.request", "reca-local");

    fragment.startActivityForResult(intent, requestCode);
  }

  /**
   * Sets up a PC item and opens the player with the cast request extra; the data URI is only the
   * file name, and the URL is resolved when the cast starts.
   */
  public static void startPcCast(Activity host, DevicePingEntity deviceItem,
                                 DeviceMediaInfo.MediaInfo item, int requestCode) {
    if (!checkConnection(host)) {
      return;
    }
    MediaPlayerService.SourceContent content = MediaPlayerService.SourceContent.getInstance();
    content.setPcItemInfo(deviceItem, item);
    content.updatePreviousVideoInfo();

    EventTracker.getInstance().reportCast(RPSourceType.PC);

    Intent intent = new Intent(host, NativePlayerActivity.class);
    intent.setData(Uri.parse(item.getFileName()));
    intent.putExtra("nativeplayer.cast.request", "reca-pc");
    host.startActivityForResult(intent, requestCode);
  }

  /**
   * Sets up a cloud item with its resume offset and opens the player with the cast request extra.
   */
  public static void startCloudCast(Fragment fragment, CloudMediaInfo.MediaItem item, int requestCode) {
    Activity host = fragment.getActivity();
    if (!checkConnection(host)) {
      return;
    }
    MediaPlayerService.SourceContent content = MediaPlayerService.SourceContent.getInstance();
    content.setCloudItem(item);
    content.updatePreviousVideoInfo();
    content.setResumeOffset((int) item.getResumeOffset());

    EventTracker.getInstance().reportCast(RPSourceType.CLOUD);
    Intent intent = new Intent(host, NativePlayerActivity.class);
    intent.setData(Uri.parse(item.getFileName()));
    intent.putExtra("nativeplayer.cast.request", "reca-cloud");

    fragment.startActivityForResult(intent, requestCode);
  }

  /**
   * Returns false so the detector still tracks the gesture; the flag lets onScroll pick a mode on
   * the first scroll event only.
   */
  @Override
  public boolean onDown(MotionEvent e) {
    mGestureFirstScroll = true;
    return false;
  }

  @Override
  public void onShowPress(MotionEvent e) {
  }

  @Override
  public void onLongPress(MotionEvent e) {

  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {

  }

  /**
   * Seeks on release only, not while dragging, then restarts the hide timer.
   */
  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    seekTo(seekBar.getProgress());
    startControllersTimer();
  }

  /**
   * Drag distance is measured from the touch start and scaled so 70 % of the view height covers
   * the full range: in a 1000 px view, dragging up 350 px gives 0.5, adding half the maximum
   * volume. A first scroll that is more horizontal leaves the mode at NONE for the rest of the
   * drag.
   */
  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    float oldPosX = e1.getX();
    float oldPosY = e1.getY();
    float curPosY = (int) e2.getY();

    if (mGestureFirstScroll) {
      if (Math.abs(distanceX) < Math.abs(distanceY)) {
        if (oldPosX > (mViewWidth * mRightBoundary)) {
          mVolumeLayout.setVisibility(View.GONE);
          mBrightnessLayout.setVisibility(View.VISIBLE);
          mBrightness = getWindow().getAttributes().screenBrightness;
          mBrightnessBar.setProgress((int)(mBrightness * BRIGHTNESS_MAX));
          mGestureFlag = GestureFlag.GESTURE_FLAG_BRIGHT;
        } else if (oldPosX < (mViewWidth * mLeftBoundary)) {
          mBrightnessLayout.setVisibility(View.GONE);
          mVolumeLayout.setVisibility(View.VISIBLE);
          currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * VOLUME_SCALE;
          mVolumeBar.setProgress(currentVolume);
          mGestureFlag = GestureFlag.GESTURE_FLAG_VOLUME;
        }
      }
    }
    if (mGestureFlag == GestureFlag.GESTURE_FLAG_VOLUME) {
      if (Math.abs(distanceY) > Math.abs(distanceX)) {
        float disPer = (oldPosY - (int)curPosY) / mViewHeight / (float) 0.7;
        float newVolume = currentVolume + disPer * maxVolume;
        // The level is clamped to 0 to maxVolume, then divided back into stream steps.
        int volume = Math.max(0, Math.min(maxVolume, (int)newVolume));
        mVolumeBar.setProgress(volume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume / VOLUME_SCALE, 0);
      }
    } else if (mGestureFlag == GestureFlag.GESTURE_FLAG_BRIGHT) {
      float disPer = (oldPosY - (int)curPosY) / mViewHeight / (float) 0.7;
      float newBrightness = mBrightness + disPer;
      // Brightness stays within 0.01 to 1, so a drag cannot black out the window.
      if (newBrightness > 1f) {
        newBrightness = 1f;
      } else if (newBrightness < 0.01f) {
        newBrightness = 0.01f;
      }
      WindowManager.LayoutParams attributes = getWindow().getAttributes();
      attributes.screenBrightness = newBrightness;
      getWindow().setAttributes(attributes);
      int progress = (int) (newBrightness * BRIGHTNESS_MAX);
      mBrightnessBar.setProgress(progress);
      // Near either end (progress below 6 or above 249) that end's icon turns opaque.
      if (6 > progress) {
        mBrightImageMin.setAlpha(1f);
        mBrightImageMax.setAlpha(0.5f);
      } else if (249 < progress){
        mBrightImageMax.setAlpha(1f);
        mBrightImageMin.setAlpha(0.5f);
      } else {
        mBrightImageMin.setAlpha(0.5f);
        mBrightImageMax.setAlpha(0.5f);
      }
    }
    mGestureFirstScroll = false;
    return true;
  }

  /**
   * Registers for call state while the window has focus; on S and later a TelephonyCallback is
   * used, and only when READ_PHONE_STATE has been granted.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    TelephonyManager tpm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if(hasFocus){
      if(tpm != null) {
        if (mPhoneStateListener == null) {
          mPhoneStateListener = new OnePhoneStateListener();
        }

        //注册电话状态监听,此处监听的是来电状态
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          if (mCallStateCallback == null && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            mCallStateCallback = new CallStateListener() {
              @Override
              public void onCallStateChanged(int state) {
                mPhoneStateListener.onCallStateChanged(state, "");
              }
            };
            tpm.registerTelephonyCallback(getMainExecutor(), mCallStateCallback);
          }
        }else {
          tpm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
      }
    }else{
      if (mPhoneStateListener != null)
        tpm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }
    super.onWindowFocusChanged(hasFocus);
  }

  /**
   * Lets the anonymous callback both extend TelephonyCallback and implement its call state
   * interface.
   */
  private static abstract class CallStateListener extends TelephonyCallback
          implements TelephonyCallback.CallStateListener{
    @Override
    public abstract void onCallStateChanged(int state);
  }

  /**
   * A fling of more than 50 px to the left clicks previous and one to the right clicks next, so
   * playlist rules and toasts stay in one place.
   */
  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    LogUtil.d(TAG,"" + e1.getX() + " " + e1.getY() + " " + e2.getX() + " " + e2.getY() + " vx=" + velocityX + " vy=" + velocityY);

    if (e1.getX() - e2.getX() > 50) {
      LogUtil.i(TAG,"left fling...");
      mPlayPrevious.performClick();
      return true;
    } else if (e2.getX() -e1.getX() > 50) {
      LogUtil.i(TAG,"right fling...");
      mPlayNext.performClick();
      return true;
    }
    return false;
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }

  /**
   * A second press within TIME_EXIT toggles cast play/pause when the cast button is shown; other
   * presses toggle the controllers. Release hides the gesture overlays and applies a pending
   * gesture seek. The view size is recorded before the detector sees the event.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    int action = event.getAction();
    switch(action) {
      case  MotionEvent.ACTION_DOWN:
        if (mLastPressed + TIME_EXIT > System.currentTimeMillis()) {
          if (mCastPlayPause.getVisibility() == View.VISIBLE) {
            mCastPlayPause.callOnClick();
          }
        } else {
          mLastPressed = System.currentTimeMillis();
          boolean isVisible = isControllerVisible;
          if (isVisible) {
            isControllerVisible = false;
          } else {
            isControllerVisible = true;
            startControllersTimer();
          }
          updateControllersVisibility(isControllerVisible);
        }
        break;

      case MotionEvent.ACTION_UP:
        mBrightnessLayout.setVisibility(View.GONE);
        mVolumeLayout.setVisibility(View.GONE);
        mSeekLayout.setVisibility(View.GONE);
        stopUpdateSeekTextTimer();
        if (GestureFlag.GESTURE_FLAG_PROGRESS == mGestureFlag) {
          int curPosi = getCurrentPosition();
          // With duration 600000 and percent 0.1 this adds 60000 ms, then clamps to the media, so
          // from 580000 the seek lands at 600000.
          int newPosTime = (int)(mVideoDuration * mSeekPercent + 0.5f) + curPosi;
          newPosTime = Math.max(0, Math.min(mVideoDuration, newPosTime));
          seekTo(newPosTime);
        }
        mGestureFlag = GestureFlag.GESTURE_FLAG_NONE;
        break;

      default:
        break;
    }
    mViewWidth = v.getWidth();
    mViewHeight = v.getHeight();
    return mGestureDetector.onTouchEvent(event);
  }

  /**
   * Volume keys adjust the music stream with the system volume UI and sound, and are consumed.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        return true;
      case KeyEvent.KEYCODE_VOLUME_UP:
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        return true;
      default:
        return super.onKeyDown(keyCode, event);
    }
  }

  private long mLastPressed;

  /**
   * Applies the bar only on release, converting VOLUME_SCALE units back into stream steps.
   */
  Verticalseekbar.OnSeekBarChangeListener volumeOnSeekBarChangeListener = new Verticalseekbar.OnSeekBarChangeListener() {
    @Override
    public void onStopTrackingTouch(Verticalseekbar seekBar) {
      // the bar works in VOLUME_SCALE units of the stream volume
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress() / VOLUME_SCALE, 0);
    }

    @Override
    public void onStartTrackingTouch(Verticalseekbar seekBar) {
    }

    @Override
    public void onProgressChanged(Verticalseekbar seekBar, int progress, boolean fromUser) {

    }
  };

  /**
   * Applies the bar value to the window only on release.
   */
  Verticalseekbar.OnSeekBarChangeListener brightnessOnSeekBarChangeListener = new Verticalseekbar.OnSeekBarChangeListener() {
    @Override
    public void onStopTrackingTouch(Verticalseekbar seekBar) {
      int value = seekBar.getProgress();
      LogUtil.d(TAG, "onStopTrackingTouch " + value);
      changeAppBrightness(NativePlayerActivity.this, value);
    }

    @Override
    public void onStartTrackingTouch(Verticalseekbar seekBar) {
    }

    @Override
    public void onProgressChanged(Verticalseekbar seekBar, int progress, boolean fromUser) {
    }
  };

  /**
   * Clamps the offset so the target stays inside the media: duration 600000, percent 0.1 and
   * position 580000 give 60000 clamped to 20000, shown with a plus sign and the target 600000 in
   * brackets.
   */
  private void updateGestureSeekText(float seekPercent) {
    int addSeek = (int)(mVideoDuration * seekPercent + 0.5f);
    int curPos = getCurrentPosition();
    addSeek = Math.max(-curPos, Math.min(mVideoDuration - curPos, addSeek));
    String seekText = (addSeek > 0 ? "+" : "-") + StringUtil.formatTimeSignature(Math.abs(addSeek));
    seekText += " (";
    seekText += StringUtil.formatTimeSignature(Math.max(Math.min(mVideoDuration, curPos + addSeek), 0));
    seekText += ")";
    mSeekTextView.setText(seekText);
  }

  /**
   * Timer.schedule with a period repeats with fixed delay; each run posts the text update to the
   * main thread.
   */
  private void startUpdateSeekTextTimer() {
    if (mUpdateSeekTimer != null) {
      mUpdateSeekTimer.cancel();
    }
    mUpdateSeekTimer = new Timer();
    TimerTask mUpdateSeekTask = new TimerTask() {
      @Override
      public void run() {
        mHandler.post(()-> {
          updateGestureSeekText(mSeekPercent);
        });
      }
    };
    mUpdateSeekTimer.schedule(mUpdateSeekTask, SEEKBAR_DELAY_TIME, SEEKBAR_INTERVAL_TIME);
  }

  private void stopUpdateSeekTextTimer() {
    if (mUpdateSeekTimer != null) {
      mUpdateSeekTimer.cancel();
      mUpdateSeekTimer = null;
    }
  }

  /**
   * 全屏/非全屏切换调整布局
   */
  @Override
  public void onConfigurationChanged(Configuration configuration) {
    // Reads the current configuration and rebinds the controls to that orientation's views,
    // keeping the controller visibility. Open menus and the speed dialog are dismissed; the speed
    // dialog is dropped and built again when next needed.
    LogUtil.i(TAG, "onConfigurationChanged");

    Configuration config = getResources().getConfiguration();
    if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      LogUtil.d(TAG,"for lanscape");
      isLandscapeMode = true;
      startupInLandscapeLayout();
      initLandscapeVideoController();

      mControllerBottomLandscapeView.setVisibility(isControllerVisible ? View.VISIBLE : View.INVISIBLE);
      mControllerBottomView.setVisibility(View.INVISIBLE);

    } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
      LogUtil.d(TAG,"for portrait");
      isLandscapeMode = false;
      startupInPortraitLayout();
      initPortraitVideoController();

      mControllerBottomView.setVisibility(isControllerVisible ? View.VISIBLE : View.INVISIBLE);
      if(mControllerBottomLandscapeView != null) {
        mControllerBottomLandscapeView.setVisibility(View.INVISIBLE);
      }

    }
    updateUIConfigurationChanged();
    changeSurfaceSize();

    if(mOptionMenu != null) {
      mOptionMenu.dismissDialogs();
    }
    if (mPlaybackSpeedDialog != null) {
      mPlaybackSpeedDialog.dismiss();
      mPlaybackSpeedDialog = null;
    }
    super.onConfigurationChanged(configuration);
  }

  /**
   * Restores the play state and loop icon from the service player after a rotation; a buffering
   * state is kept because isPlaying cannot show it.
   */
  public void updateUIConfigurationChanged(){
    IMediaPlayer mediaPlayer = MediaPlayerService.getMediaPlayer();
    if(mediaPlayer != null) {
      if(mPlaybackState == PlaybackState.BUFFERING) {
        uiSwitchState(PlaybackState.BUFFERING);
      } else if (mediaPlayer.isPlaying()) {
        uiSwitchState(PlaybackState.PLAYING);
      } else {
        uiSwitchState(PlaybackState.PAUSED);
      }
      mPlayLoop.setImageResource(mediaPlayer.isLooping() ? R.drawable.ic_replay_24 : R.drawable.ic_notreplay_24);
      if (mSource.getCurrSourceType() != RPSourceType.LOCAL) {
        disablePreviousNextButton();
      }
    }
  }

  /**
   * Sizes the video view inside a container that fills the screen. Best fit with a 1920x1080 video
   * on a 1080x2340 portrait screen: 1.778 exceeds 0.462, so the height becomes 1080 / 1.778 = 607
   * and the view is 1080x607.
   */
  private void changeSurfaceSize() {
    // get screen size
    Display display = getWindowManager().getDefaultDisplay();
    Point outPoint = new Point();

    display.getSize(outPoint);
    int screenWidht = outPoint.x;
    int screenHeight =  outPoint.y;
    LogUtil.d(TAG,"display device origin dw: " + screenWidht + " dh:" + screenHeight);
    screenWidht = outPoint.x;
    screenHeight = outPoint.y;
    LogUtil.d(TAG,"display device dw: " + screenWidht + " dh:" + screenHeight);
    LogUtil.d(TAG,"display device mVideoWidth: " + mVideoWidth + " mVideoHeight:" + mVideoHeight);

    double aspectRatio = (double) mVideoWidth / mVideoHeight;
    double displayAspectRatio = (double) screenWidht / screenHeight;
    LogUtil.d(TAG," ar:" + aspectRatio + " dar: " + displayAspectRatio);

    switch (mCurrentSize) {
      case SURFACE_BEST_FIT:
        if (displayAspectRatio < aspectRatio) {
          screenHeight = (int) (screenWidht / aspectRatio);
        } else {
          screenWidht = (int) (screenHeight * aspectRatio);
        }
        break;
      case SURFACE_FIT_HORIZONTAL:
        screenHeight = (int) (screenWidht / aspectRatio);
        break;
      case SURFACE_FIT_VERTICAL:
        screenWidht = (int) (screenHeight * aspectRatio);
        break;
      case SURFACE_FILL:
        break;
      case SURFACE_16_9:
        aspectRatio = 16.0 / 9.0;
        if (displayAspectRatio < aspectRatio) {
          screenHeight = (int) (screenWidht / aspectRatio);
        } else {
          screenWidht = (int) (screenHeight * aspectRatio);
        }
        break;
      case SURFACE_4_3:
        aspectRatio = 4.0 / 3.0;
        if (displayAspectRatio < aspectRatio) {
          screenHeight = (int) (screenWidht / aspectRatio);
        } else {
          screenWidht = (int) (screenHeight * aspectRatio);
        }
        break;
      case SURFACE_ORIGINAL:
        screenHeight = mVideoHeight;
        screenWidht = mVideoWidth;
        break;
    }

    // Get the ViewGroup.LayoutParams of the SurfaceView
    ViewGroup.LayoutParams videoViewParams = mVideoView.getLayoutParams();

    videoViewParams.width = screenWidht;
    videoViewParams.height = screenHeight;
    mVideoView.setLayoutParams(videoViewParams);
    mVideoView.invalidate();
    LogUtil.d(TAG, "setsurface size: dw: " + screenWidht + " dh: " + screenHeight);

    // set container with screen size
    ViewGroup.LayoutParams containerParams = mVideoFrameLayout.getLayoutParams();
    containerParams.width = outPoint.x;
    containerParams.height = outPoint.y;
    LogUtil.d(TAG,"changed VideoFrameLayout" + containerParams.width + "  " + containerParams.height);

    mVideoFrameLayout.setLayoutParams(containerParams);
    mVideoFrameLayout.invalidate();

    initPlaybackSpeed();
  }

  /**
   * A share download can stop the close; otherwise the position is saved and the player quits.
   */
  private View.OnClickListener mBtnCloseHandler = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (waitShareDownloadComplete(true)) {
        return;
      }
      LogUtil.d(TAG, "btn close, quit player");
      savePlayPosition();
      mStopPlayerWhenExit = false;
      quitMediaService();
    }
  };

  private View.OnClickListener mPlaybackSpeedHandler = (v) -> {
    showPlaybackSpeedDialog();
    startControllersTimer();
  };

  /**
   * Mutes or unmutes the music stream and swaps the icon to match.
   */
  private View.OnClickListener mBtnVolumeHandler = new View.OnClickListener() {

    @Override
    public void onClick(View view) {
      if (misMuted) {
        audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_UNMUTE, AudioManager.STREAM_MUSIC, 0);
        mBtnVolume.setImageResource(R.drawable.ic_volume_on);
        misMuted = false;
      } else {
        audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_MUTE, AudioManager.STREAM_MUSIC, 0);
        mBtnVolume.setImageResource(R.drawable.ic_volume_off);
        misMuted = true;
      }
    }
  };

  /**
   * The cast player's loop flag takes priority over the service player's; with neither the icon
   * shows not looping.
   */
  private View.OnClickListener mPlayLoopHandler = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      boolean isLooping = false;
      IMediaPlayer mediaPlayer = MediaPlayerService.getMediaPlayer();
      if (mCastKits.isInPlayback()) {
        isLooping = !mCastKits.isLooping();
        mCastKits.setLooping(isLooping);
      } else if (mediaPlayer != null) {
        isLooping = !mediaPlayer.isLooping();
        mediaPlayer.setLooping(isLooping);
      }
      mPlayLoop.setImageResource(isLooping ? R.drawable.ic_replay_24 : R.drawable.ic_notreplay_24);
      startControllersTimer();
    }
  };

  private View.OnClickListener mPlayFavoriteHandler = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (mSource.getCurrSourceType() == RPSourceType.LOCAL) {
        FavoriteProvider.getInstance(NativePlayerActivity.this).toggleFavoriteForLocal(
                String.valueOf(mSource.getLocalMediaId()));
        VideoSyncHandler.getInstance(NativePlayerActivity.this).refresh();
      } else if (mSource.getCurrSourceType() == RPSourceType.PC) {
        boolean isFavoriteChecked = FavoriteProvider.getInstance(NativePlayerActivity.this)
                .checkPCFavorite(mSource.getDeviceItem().getId(), mSource.getDevicePingEntity().getInstanceId());
        FavoriteProvider.getInstance(NativePlayerActivity.this).toggleFavoriteForPC(mSource.getDeviceItem().getId()
                , mSource.getDevicePingEntity().getInstanceId(), !isFavoriteChecked);
        // PC favorites are announced by a local broadcast whose action is the device instance id.
        LocalBroadcastManager.getInstance(NativePlayerActivity.this).sendBroadcast(new Intent(
                mSource.getDevicePingEntity().getInstanceId()));
      } else if (mSource.getCurrSourceType() == RPSourceType.CLOUD) {
        FavoriteProvider.getInstance(NativePlayerActivity.this)
                .toggleFavoriteForCloud(mSource.getCloudItem().getMediaId());
        CloudMediaInfoSyncHandler.getInstance(NativePlayerActivity.this).refresh();
      }
      isFavoriteUpdate = true;
      checkFavorite();
    }
  };

  /**
   * Without picture-in-picture support the arrow acts as close.
   */
  private View.OnClickListener mArrowDownHandler = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (!DeviceUtil.supportPictureInPictureMode(NativePlayerActivity.this)) {
        mBtnClose.performClick();
        return;
      }
      goToPIPMode();
    }
  };

  /**
   * A finished cast recasts, a failed cloud request retries with a new token, and otherwise the
   * button toggles between play and pause.
   */
  private View.OnClickListener mPlayPauseHandler = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (mCastPlaybackComplete) {
        toggleCast();
        LogUtil.d(TAG, "recasting from playpause");
        return;
      }
      if (mCloudResolveFail) {
        mCloudResolveFail = false;
        uiSwitchState(PlaybackState.BUFFERING);
        mAheadToken = System.currentTimeMillis();
        doCloudPlaybackRequest(NativePlayerActivity.this, mSource, mAheadToken);
        return;
      }
      if (mPlaybackState == PlaybackState.PAUSED) {
        play();
      } else {
        pause();
      }
    }
  };

  /**
   * Steps 10 s, or half the duration for media shorter than 10 s; with duration 8000 the step is
   * 4000, and at position 3000 nothing happens because the target is not above 0.
   */
  private View.OnClickListener mFastRewindHandler = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      int step = mVideoDuration < 10000 ? mVideoDuration / 2 : 10000;
      int position = getCurrentPosition() - step;
      if (position > 0) {
        seekTo(position);
        updateSeekbar(position, mVideoDuration);
      }
    }
  };

  /**
   * Same step rule; a target at or past the end is ignored.
   */
  private View.OnClickListener mFastForwardHandler = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      int step = mVideoDuration < 10000 ? mVideoDuration / 2 : 10000;
      int position = getCurrentPosition() + step;
      if (position < mVideoDuration) {
        seekTo(position);
        updateSeekbar(position, mVideoDuration);
      }
    }
  };

  private void disablePreviousNextButton() {
    mPlayNext.setImageResource(R.drawable.ic_play_next_24_disabled);
    mPlayPrevious.setImageResource(R.drawable.ic_play_previous_24_disabled);
  }

  /**
   * Only local playlists step back; at index 0, or with no service player and at most one item, a
   * toast is shown instead.
   */
  private View.OnClickListener mPlayPreviousHandler = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      int prevVideoIndex = 0;
      if (mSource.getCurrSourceType() != RPSourceType.LOCAL) {
        disablePreviousNextButton();
        return;
      }
      if (MediaPlayerService.getMediaPlayer() == null
              && mSource.getDefaultPlayList().size() <= 1) {
        Toast.makeText(NativePlayerActivity.this, R.string.first_video, Toast.LENGTH_SHORT).show();
      } else {
        prevVideoIndex = mSource.getLocalPlayIndex();
        if (prevVideoIndex <= 0) {
          Toast.makeText(NativePlayerActivity.this, R.string.first_video, Toast.LENGTH_SHORT).show();
          return;
        } else {
          prevVideoIndex --;
          LogUtil.d(TAG, "play preivous onclick");
          savePlayPosition();
          playNext(prevVideoIndex);
        }
      }
      startControllersTimer();
    }
  };

  /**
   * Only local playlists step forward; at the last index a toast is shown instead of wrapping.
   */
  private View.OnClickListener mPlayNextHandler = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      int nextVideoIndex = 0;
      if (mSource.getCurrSourceType() != RPSourceType.LOCAL) {
        disablePreviousNextButton();
        return;
      }
      if (MediaPlayerService.getMediaPlayer() == null
              && mSource.getDefaultPlayList().size() <= 1) {
        Toast.makeText(NativePlayerActivity.this, R.string.last_video, Toast.LENGTH_SHORT).show();
      } else {
        nextVideoIndex = mSource.getLocalPlayIndex();
        if (nextVideoIndex >= (mSource.getDefaultPlayList().size() - 1)) {
          Toast.makeText(NativePlayerActivity.this, R.string.last_video, Toast.LENGTH_SHORT).show();
          return;
        } else {
          nextVideoIndex++;
          LogUtil.d(TAG, "play next onclick");
          savePlayPosition();
          playNext(nextVideoIndex);
        }
      }
      startControllersTimer();
    }
  };

  /**
   * Reads the system brightness setting, usually 0 to 255, and returns 0 when the setting is
   * missing.
   */
  private int getSystemBrightness() {
    int currentBrightness = 0;
    try{
      currentBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
      LogUtil.d(TAG, "getSystemBrightness " + currentBrightness);
      Toast.makeText(this, "" + currentBrightness, Toast.LENGTH_SHORT);
    } catch (Settings.SettingNotFoundException e) {
      e.printStackTrace();
    }
    return currentBrightness;
  }

  /**
   * Sets this window's brightness only, not the system setting. -1 returns control to the system,
   * values of 0 or less are raised to 1, and 128 becomes 128 / 255, about 0.502.
   */
  void changeAppBrightness(Context context, int brightness){
    Window window = ((AppCompatActivity)context).getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    LogUtil.d(TAG, "changeAppBrightness " + brightness);
    if(brightness==-1){
      lp.screenBrightness= WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    }else{
      if(brightness<=0) brightness=1;
      lp.screenBrightness = (brightness)  / (float) 255;
    }
    LogUtil.d(TAG, "changed AppBrightness to:" + lp.screenBrightness);
    window.setAttributes(lp);
  }

  /**
   * register for broadcast
   */
  BroadcastReceiver mUrlReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Replies with another token belong to an older or different request and are ignored.
      if (intent.getAction().equalsIgnoreCase(PLAY_URL_RESOLVED) ) {
        final String strPos = intent.getStringExtra(PLAY_URL);
        long token = intent.getLongExtra(WAIT_URL_TOKEN, 0);
        LogUtil.d(TAG, "cloud get token:" + token + "saved:" + mAheadToken + " url:" + strPos);

        if (token == mAheadToken) {
          if (StringUtil.isStringValid(strPos)) {
            mCloudResolveFail = false;
            checkCellarPlaybackPermit(strPos);
          } else {
            //error happened
            int code = intent.getIntExtra(PLAY_URL_CODE, 0);
            // A failure clears the path, sets IDLE and flags the failure so the play button can
            // retry.
            String msg = intent.getStringExtra(PLAY_URL_ERR_MSG);
            LogUtil.d(TAG, "cloud get playback URL failed code=" + code + " msg:" + msg);
            mPath = "";
            mCloudResolveFail = true;
            uiSwitchState(PlaybackState.IDLE);
            showHttpErrorDialog(code, msg);
          }
        }
      }
    }
  };

  /**
   * Plays at once when not on mobile data, when the mobile prompt preference is off, or after the
   * user has accepted once. Otherwise a dialog asks; yes plays and stores the acceptance, no or
   * close quits, and the back key plays without storing it.
   */
  private void checkCellarPlaybackPermit(final String url) {
    if (!Connectivity.isConnectedToMobile(this)) {
      playCloudPc(url);
      return;
    }
    LogUtil.d(TAG, "works in cellar data, verify permission");
    if (!AppPref.getPref("VDS_PROMPT_WHEN_ON_CELLULAR", true)) {
      playCloudPc(url);
      return;
    }
    if (AppPref.getPref("SKIP_PROMPT_ON_CELLULAR", false)) {
      playCloudPc(url);
      return;
    }

    RPAlertDialog dialog = new RPAlertDialog(this);
    dialog.setMessage(getString(R.string.usingcellularinternet));
    dialog.setTitle(getString(R.string.networkchanged));
    dialog.setPositiveButton(getString(R.string.yes), (v) -> {
      LogUtil.d(TAG, "checkCellarPlaybackPermit positive");
      dialog.dismiss();
      playCloudPc(url);
      AppPref.setPref("SKIP_PROMPT_ON_CELLULAR", true);
    });
    View.OnClickListener cellListener = (v) -> {
      LogUtil.d(TAG, "checkCellarPlaybackPermit negative/close");
      quitMediaService();
    };
    dialog.setNegativeButton(getString(R.string.no), cellListener);
    dialog.setOnCloseButtonListener(cellListener);
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
          LogUtil.d(TAG, "checkCellarPlaybackPermit keyback");
          dialog.dismiss();
          playCloudPc(url);
        }
        return false;
      }
    });
    dialog.show();
  }

  /**
   * Starts a PC or cloud URL on the platform MediaPlayer. It is skipped once the activity is going
   * away, since a delayed URL reply can arrive after exit. The resume seek runs only for an offset
   * inside 0 to duration.
   */
  private void playCloudPc(String path) {
    if (isFinishing() || isDestroyed()) {
      LogUtil.w(TAG, "playCloudPc activity is destroyed, skip with URL:" + path);
      return;
    }
    LogUtil.d(TAG, "playCloudPc with url:" + path);
    MediaPlayerService.setMediaPlayer(null, null);
    if (path.startsWith("http://") || path.startsWith("https://")) {
      uiSwitchState(PlaybackState.BUFFERING);
    }
    mVideoView.useAndroidMediaPlayer();
    mVideoView.setVideoPath(path);
    mPath = path;
    MediaPlayerService.setPlayerType(1);
    showVideoView();
    int offset = mSource.getResumeOffset();
    if (offset > 0 && offset < mVideoDuration) {
      mVideoView.seekTo(offset);
    }
  }

  /**
   * Swaps the thumbnail for the video view.
   */
  private void showVideoView() {
    if (mThumbView.getVisibility() == View.VISIBLE) {
      mThumbView.setVisibility(View.INVISIBLE);
    }
    mVideoView.setVisibility(View.VISIBLE);
  }


  /**
   * Registers the receiver for cloud URL replies on the local broadcast manager.
   */
  void registerUrlReceiver(){
    IntentFilter filter = new IntentFilter();
    filter.addAction(PLAY_URL_RESOLVED);
    LocalBroadcastManager.getInstance(this).registerReceiver(mUrlReceiver, filter);
    // Posted so that processIntent has set mAheadToken; the receiver ignores other tokens.
    Intent early = sLastUrlResolved;
    if (early != null) {
      mHandler.post(() -> mUrlReceiver.onReceive(this, early));
    }
  }

  /** The last cloud URL reply, for a player that registers after it was sent. */
  private static volatile Intent sLastUrlResolved;

  /**
   * Unregisters the receiver that registerUrlReceiver added.
   */
  void unregisterUrlReceiver() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mUrlReceiver);
  }

  /**
   * The cast session listener is only attached between onResume and onPause.
   */
  @Override
  protected void onPause() {
    super.onPause();
    mCastKits.removeSessionListener();
    LogUtil.d(TAG, "onPause");
  }

  @Override
  protected void onStop() {
    super.onStop();

    LogUtil.d(TAG, "onStop");
  }

  /**
   * Shows the controllers again after a return, unless in picture-in-picture.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if(!isInPictureInPictureMode()) {
      updateControllersVisibility(true);
    }
  }

  /**
   * Resumes playback once when the home button left it playing, then reattaches the cast session
   * listener.
   */
  @Override
  protected void onResume() {
    if (isHomeExit) {
      isHomeExit = false;
      play();
    }
    mCastKits.addSessionListener();
    super.onResume();
  }

  /**
   * Share downloads can stop the exit; without picture-in-picture back acts as close, and when the
   * small window cannot open the default back runs.
   */
  @Override
  public void onBackPressed() {
    Log.d(TAG, "onBackPressed");
    if (waitShareDownloadComplete(false)) {
      return;
    }
    if (!DeviceUtil.supportPictureInPictureMode(NativePlayerActivity.this)) {
      mBtnClose.performClick();
      return;
    }
    if (!goToPIPMode()) {
      super.onBackPressed();
    }
  }

  /**
   * Entering picture-in-picture hides the controls and registers a receiver for the small-window
   * actions; leaving unregisters it. When the activity is only CREATED at that point, close is
   * clicked, which saves the position and quits; when STARTED, the favorite icon is refreshed.
   */
  @Override
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration configuration) {
    if (isInPictureInPictureMode) {
      // 当进入子窗口的时候就需要隐藏控制栏
      updateControllersVisibility(false);
      mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (intent == null || !ACTION_MEDIA_CONTROL.equals(intent.getAction())) {
            return;
          }
          final int controlType = intent.getIntExtra(EXTRA_CONTROL_TYPE, 0);
          switch (controlType) {
            case CONTROL_TYPE_PLAY:
              play();
              break;
            case CONTROL_TYPE_PAUSE:
              pause();
              break;
            case CONTROL_TYPE_FF:
              mFastForward.performClick();
              break;
            case CONTROL_TYPE_FR:
              mFastRewind.performClick();
              break;
          }
        }
      };
      registerReceiver(mReceiver, new IntentFilter(ACTION_MEDIA_CONTROL));
    } else {
      // 当从子窗口回到全屏时恢复状态
      updateControllersVisibility(true);
      unregisterReceiver(mReceiver);
      mReceiver = null;
    }
    if (getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
      mBtnClose.performClick();
    } else if (getLifecycle().getCurrentState() == Lifecycle.State.STARTED) {
      checkFavorite();
    }
  }

  /**
   * Leaving the app by home or switcher opens picture-in-picture while the video plays.
   */
  @Override
  protected void onUserLeaveHint() {
    goToPIPMode();
  }

  /**
   * Detaches the listeners and locks phones back to portrait. Unless quitting, the service and
   * cast players keep running with looping on and prepare, buffering and size listeners removed.
   * The result is built from bit flags; a delete followed by a quit gives 0x1005 | 0x1002 =
   * 0x1007.
   */
  @Override
  public void finish() {
    TransferCentre.getInstance(this).registerTaskStartListener(null);
    removeTransferTaskCallback();
    stopTransferUpdateTimer();
    MediaPlayerService.registerEventCallback("native", null);
    if(!DeviceUtil.isPad(this)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    if (!isQuitService) {
      IMediaPlayer mediaPlayer = MediaPlayerService.getMediaPlayer();
      if (mediaPlayer != null) {
        mediaPlayer.setLooping(true);
        mediaPlayer.setOnBufferingUpdateListener(null);
        mediaPlayer.setOnPreparedListener(null);
        mediaPlayer.setOnVideoSizeChangedListener(null);
      }
      mCastKits.setLooping(true);
    } else {
      MediaPlayerService.SourceContent.getInstance().updatePreviousVideoInfo();
    }
    mVideoView.setOnInfoListener(null);
    mVideoView.setOnPreparedListener(null);
    mVideoView.setOnErrorListener(null);
    mVideoView.setOnCompletionListener(null);

    mCastKits.setCallback(null);
    int flag = isDeleteUpdate ? 0x1005 : 0x1001;
    if (isQuitService) {
      flag |= 0x1002;
    } else {
      if (mUiMediaController.isActive()) {
        flag |= 0x1020;
      }
    }
    if (isDownloadUpdate) {
      flag |= 0x1008;
    }
    if (isUploadUpdate) {
      flag |= 0x1010;
    }
    if (isFavoriteUpdate) {
      flag |= 0x1040;
    }
    mOptionMenu.uninit();
    setResult(flag);

    mIsRunning = false;
    EventTracker.getInstance().reportPlayback(mSource.getCurrSourceType(), mSpeedValue);

    super.finish();
  }

  /**
   * Shows a snack bar whose button opens the cast route chooser; it does nothing when make returns
   * null.
   */
  private void addCastToast() {
    RPSnackBar snackBar = RPSnackBar.make(0);
    if (null == snackBar) {
      return;
    }
    snackBar.setLabelImage(R.drawable.ic_cast_24);
    snackBar.setText(getString(R.string.notify_cast));
    snackBar.setButtonAction(getString(R.string.cast_text), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mRouteButton.performClick();
      }
    });
    snackBar.show();
  }

  /**
   * The count starts at 1 and rises on each call, so the cast hint appears only on the second
   * call: the first reads 1 and stores 2, the second reads 2, schedules the hint a second later
   * and stores 3.
   */
  private void showCastToast() {
    long openCounts = AppPref.getPref("player.open.counts", 1L);
    if (openCounts == 2) {
      mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          addCastToast();
        }
      }, 1000);
    }
    AppPref.setPref("player.open.counts", openCounts + 1);
  }
}
