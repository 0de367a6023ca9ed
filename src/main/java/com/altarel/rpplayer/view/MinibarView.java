/*
 * Drives a compact playback bar in an activity that mirrors and controls the player held by
 * MediaPlayerService, or a cast session when one is restored. The constructor looks up all bar
 * views and wires their listeners. onActivityResult then uses the result code bits to decide
 * whether to hide the bar, show the local controls, or swap in cast controls bound through
 * UIMediaController. While playing locally, a Timer polls the shared player once a second and
 * posts seek bar updates to the Handler. Service events, headset buttons and the options menu all
 * feed into pause_l, play_l and hide, which share mMediaPlayer, mPlaybackState and the timer.
 */
package com.altarel.rpplayer.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;
import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.cast.CastKits;
import com.altarel.rpplayer.library.entity.RealMediaInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.receiver.HeadsetButtonReceiver;
import com.altarel.rpplayer.sync.CloudMediaInfoSyncHandler;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.transfer.UploadTask;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.ui.fragment.base.BaseOptionFragment;
import com.altarel.rpplayer.ui.fragment.cloud.CloudVideoListFragment;
import com.altarel.rpplayer.ui.fragment.phone.PhoneVideoListFragment;
import com.altarel.rpplayer.ui.menu.MoreOptionsMenu;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class MinibarView {
    /**
     * The previous and next buttons step by the duration divided by the divisor, but never by less
     * than this floor; see stepSeek.
     */
    private static final int MIN_SCRUB_TIME = 5000;
    private static final int SCRUB_SEGMENT_DIVISOR = 30;
    /**
     * Delay before the first seek bar poll and the period between polls, both passed to
     * Timer.scheduleAtFixedRate.
     */
    private static final int SEEKBAR_DELAY_TIME = 100;
    private static final int SEEKBAR_INTERVAL_TIME = 1000;
    private static final String TAG = MinibarView.class.getSimpleName();
    private Activity mActivity;
    private ImageView mArrowUp;
    private ImageView mBtnNext;
    private ImageView mBtnNextCast;
    private ImageView mBtnPre;
    private ImageView mBtnPreCast;
    private BaseOptionFragment mCurrentFragment;
    private TextView mDurationTime;
    /**
     * Created on the thread that builds the bar; the timer thread and service callbacks post UI
     * work here so it runs on that thread's looper.
     */
    private final Handler mHandler = new Handler();
    private TextView mMediaInfo;
    /**
     * Local reference to the service's player. Null means there is nothing to control, and
     * playerInvoke then does nothing. Several paths refresh it from MediaPlayerService before use.
     */
    private IMediaPlayer mMediaPlayer;
    private ImageView mMiniPlayPause;
    private ImageView mMiniPlayPauseCast;
    private MoreOptionsMenu mOptionMenu = null;
    /**
     * Starts null and is only ever set to PLAYING or PAUSED by the code here; the play/pause
     * button resumes only on PAUSED.
     */
    private PlaybackState mPlaybackState;
    private SeekBar mSeekbar;
    private SeekBar mSeekbarCast;
    private TextView mStartTime;
    private SurfaceView mSurfaceView;
    private ImageView mThumbnail;
    private UIMediaController mediaController;
    private View minibar;
    private Timer seekbarTimer;
    /**
     * Holds the cast singleton while cast controls may be in use; onActivityResult clears it when
     * casting is not restored.
     */
    private CastKits mCastKits = null;
    /**
     * Stops error dialogs from stacking: set when one is shown, cleared when it is dismissed or
     * skipped.
     */
    private boolean mIsShowError = false;
    /**
     * Duration chosen by displayUIText; it is the seek bar maximum and the upper bound used by
     * stepSeek.
     */
    private int mVideoDuration;

    private enum PlaybackState {
        PLAYING,
        PAUSED,
        BUFFERING,
        IDLE
    }

    /**
     * Operations routed through playerInvoke; only INT_ISPLAYING yields a meaningful return value.
     */
    private enum PlayerAction {
        INT_PAUSE,
        INT_SEEK,
        INT_STOP,
        INT_START,
        INT_ISPLAYING
    }

    /**
     * The activity's layout must already contain the bar's views, since init looks them up and
     * attaches listeners straight away.
     */
    public MinibarView(Activity activity) {
        mActivity = activity;
        mediaController = new UIMediaController(activity);
        init();
    }

    /**
     * The fragment set here decides which list is refreshed after a delete from the options menu.
     */
    public void setFragment(BaseOptionFragment fragment) {
        mCurrentFragment = fragment;
    }

    /**
     * Shows the first view and hides the second; used to swap each local control with its cast
     * twin.
     */
    private void updatePairViewVisibility(View targetView, View OnView) {
        OnView.setVisibility(View.GONE);
        targetView.setVisibility(View.VISIBLE);
    }

    /**
     * Handles the result of the full player screen. A mask test passes only when every bit of the
     * mask is set in resultCode, so 0x1003 passes the 0x1002 check but 0x1000 does not.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "ResultCode: " + resultCode);
        // Fetches the cast singleton lazily so its connection state can be checked below.
        if (mCastKits == null) {
            mCastKits = CastKits.getInstance();
        }

        // resultCode carries bit flags set by the player activity
        if (0x1002 == (resultCode & 0x1002)) {
            minibar.setVisibility(View.GONE);
            mMediaPlayer = null;
            return;
        }

        // Cast controls are restored only when a session is connected and every bit of 0x1020 is
        // set. Otherwise the local controls are shown and the cast reference is dropped.
        boolean restartCasting = (mCastKits != null && mCastKits.isConnected() && (resultCode & 0x1020) == 0x1020);
        if (!restartCasting) {
            mCastKits = null;
            updatePairViewVisibility(mMiniPlayPause, mMiniPlayPauseCast);
            updatePairViewVisibility(mSeekbar, mSeekbarCast);
            updatePairViewVisibility(mBtnPre, mBtnPreCast);
            updatePairViewVisibility(mBtnNext, mBtnNextCast);
        } else {
            // Local polling stops here because UIMediaController feeds the cast seek bar and time
            // labels.
            stopSeekBarTimer();
            displayThumbnail();

            updatePairViewVisibility(mSeekbarCast, mSeekbar);
            mediaController.bindSeekBar(mSeekbarCast);

            updatePairViewVisibility(mBtnNextCast, mBtnNext);
            // In the cast session, forward and rewind skip a fixed 10000, unlike the
            // duration-based stepSeek used locally.
            mediaController.bindViewToForward(mBtnNextCast, 10000);

            updatePairViewVisibility(mMiniPlayPauseCast, mMiniPlayPause);
            mediaController.bindImageViewToPlayPauseToggle(mMiniPlayPauseCast,
                    getResources().getDrawable(R.drawable.ic_play_24_mini),
                    getResources().getDrawable(R.drawable.ic_pause_24_mini),
                    null, null, false);

            updatePairViewVisibility(mBtnPreCast, mBtnPre);
            mediaController.bindViewToRewind(mBtnPreCast, 10000);

            mediaController.bindTextViewToStreamPosition(mStartTime, true);
            mediaController.bindTextViewToStreamDuration(mDurationTime);
        }
        // The bar stays visible if the local player is playing or casting was restored; otherwise
        // it hides and drops the player reference.
        mMediaPlayer = MediaPlayerService.getMediaPlayer();
        if (!playerInvoke(PlayerAction.INT_ISPLAYING, 0) && !restartCasting) {
            minibar.setVisibility(View.GONE);
            mMediaPlayer = null;
        } else {
            minibar.setVisibility(View.VISIBLE);
            minibar.bringToFront();
            // Player callbacks are registered only when the bar is shown, so a hidden bar gets no
            // service events from this path.
            displayUIText();
            addPlayerEventCallback();
        }
        // This check runs after visibility is settled. A result with every 0x1002 bit set returns
        // earlier and never reaches this refresh.
        if (0x1010 == (resultCode & 0x1010)) {
            CloudMediaInfoSyncHandler.getInstance(getContext()).refresh();
        }
    }

    private Context getContext() {
        return mActivity;
    }

    private Resources getResources() {
        return mActivity.getResources();
    }

    /**
     * Binds every bar view by id and attaches listeners. The cast views are looked up here but
     * bound to the cast controller only in onActivityResult.
     */
    private void init() {
        minibar = mActivity.findViewById(R.id.mini_bar_Container);
        mMiniPlayPause = mActivity.findViewById(R.id.btn_pause);
        mBtnPre = mActivity.findViewById(R.id.btn_pre);
        mBtnNext = mActivity.findViewById(R.id.btn_next);
        mArrowUp = mActivity.findViewById(R.id.arrow_up);
        mStartTime = mActivity.findViewById(R.id.mini_bar_start_time);
        mMediaInfo = mActivity.findViewById(R.id.mini_bar_musicInfo);
        mDurationTime = mActivity.findViewById(R.id.mini_bar_end_time);
        mThumbnail = mActivity.findViewById(R.id.current_playing_Thumbnail);
        mSeekbar = mActivity.findViewById(R.id.mini_seekBar);
        mSeekbarCast = mActivity.findViewById(R.id.mini_seekBar_cast);
        mMiniPlayPauseCast = mActivity.findViewById(R.id.btn_pause_cast);
        mBtnPreCast = mActivity.findViewById(R.id.btn_pre_cast);
        mBtnNextCast = mActivity.findViewById(R.id.btn_next_cast);


        mSurfaceView = mActivity.findViewById(R.id.mini_surface);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Attaches the video to a newly created surface only if a player is already held
                // at that moment.
                if (mMediaPlayer != null) {
                    mMediaPlayer.setDisplay(holder);
                }
                LogUtil.i(TAG, "minibar surface surfaceCreated");
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                LogUtil.i(TAG, "minibar surface surfaceChanged");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                LogUtil.i(TAG, "minibar surface surfaceDestroyed");
            }
        });

        mMiniPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any state other than PAUSED, including the initial null, counts as playing, so
                // the first tap pauses.
                if (mPlaybackState == PlaybackState.PAUSED) {
                    play_l();
                } else {
                    pause_l();
                }
            }
        });

        // Previous and next step backward or forward within the current video rather than changing
        // items.
        mBtnPre.setOnClickListener((v) -> {
            stepSeek(false);
        });

        mBtnNext.setOnClickListener((v) -> {
            stepSeek(true);
        });
        // Both the arrow and the thumbnail open the full player.
        mArrowUp.setOnClickListener(mArrowUpHandler);
        mThumbnail.setOnClickListener(mArrowUpHandler);

        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is sent only when the finger lifts, and progress during the drag is
                // ignored. The seek bar max is the video duration, so progress is a position.
                playerInvoke(PlayerAction.INT_SEEK, seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //nothing to do
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //nothing to do
            }
        });
        // The options button opens a MoreOptionsMenu whose listener maps menu actions onto this
        // bar.
        ImageView options = mActivity.findViewById(R.id.float_play_more_options);
        mOptionMenu = new MoreOptionsMenu(mActivity, options, true);
        mOptionMenu.setListener(new MoreOptionsMenu.Listener() {
            @Override
            public void pause() {
                // Playback changes from the menu are queued onto the main dispatch queue rather
                // than run inline.
                DispatchQueue.Main.async(new Runnable() {
                    @Override
                    public void run() {
                        pause_l();
                    }
                });
            }

            @Override
            public void play() {
                DispatchQueue.Main.async(() -> {
                    play_l();
                });
            }

            @Override
            public void cast() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Casting is not offered from this bar; the menu action only shows a
                        // warning dialog.
                        new AlertDialog.Builder(getContext()).
                                setTitle("casting issues").
                                setIcon(R.drawable.ic_checkmark_warning).
                                setMessage("not support cast in libraryfragment").
                                create().show();
                    }
                });
            }

            @Override
            public void download(DownloadTask task, long localId) {

            }

            @Override
            public void upload(UploadTask task, long localId) {

            }

            @Override
            public void finish(boolean isDeleted) {
                Log.d(TAG, "library delete finish, hide minibar");
                // When the item was not deleted, the position is read from the cast session if its
                // seek bar is showing and from the service otherwise. It is only logged, and the
                // previous video info is updated before hiding.
                if (!isDeleted) {
                    long position = MediaPlayerService.getCurrentPosition();
                    if (mSeekbarCast.getVisibility() == View.VISIBLE) {
                        position = mCastKits.getCurrentPosition();
                        Log.d(TAG, "get cast position=" + position);
                    }
                    Log.d(TAG, "minibar save play position=" + position);
                    MediaPlayerService.SourceContent.getInstance().updatePreviousVideoInfo();
                }

                DispatchQueue.Main.async(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                        // After a deletion, the current fragment's list is refreshed, picking the
                        // cloud or phone refresh by its type; other fragment types are left alone.
                        if (isDeleted) {
                            if (mCurrentFragment instanceof CloudVideoListFragment) {
                                ((CloudVideoListFragment) mCurrentFragment).updateAdapterAfterDelete();
                            } else if (mCurrentFragment instanceof PhoneVideoListFragment) {
                                ((PhoneVideoListFragment) mCurrentFragment).updateLocalVideo();
                            }
                        }
                    }
                });
            }
        });

        options.setOnClickListener((v) -> {
            mOptionMenu.show();
        });

    }

    /**
     * Stops polling and detaches the bar's service callback before opening the full player with
     * request code 1, so the bar does not react while that screen plays. The returned result code
     * is handled by onActivityResult.
     */
    private View.OnClickListener mArrowUpHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopSeekBarTimer();
            MediaPlayerService.registerEventCallback("library", null);
            Intent intent = new Intent();
            intent.setClass(getContext(), NativePlayerActivity.class);
            mActivity.startActivityForResult(intent, 1);

        }
    };

    /**
     * Registers under the key library, the same key that hide and the arrow handler later register
     * null under to detach the bar.
     */
    private void addPlayerEventCallback() {
        addMediaButtonCallback();
        MediaPlayerService.registerEventCallback("library", new MediaPlayerService.EventListener() {

            @Override
            public void stop() {
                // Stop is handled on the Handler's thread. The player is stopped, then the bar
                // hidden, then the reference dropped; the stop call comes first so it still has a
                // player to act on.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        playerInvoke(PlayerAction.INT_STOP, 0);
                        hide();
                        mMediaPlayer = null;
                    }
                });
            }

            @Override
            public void play() {
                // Service-driven play passes false, so audio focus is not requested again, unlike
                // play started by the user.
                play_l(false);
            }

            @Override
            public void pause() {
                pause_l();
            }

            @Override
            public void headsetPlugOut() {
                // Unplugging a headset pauses, the same as the pause event.
                pause_l();
            }
        });
    }

    private void addMediaButtonCallback() {
        HeadsetButtonReceiver.registerMediaButtonListener(new HeadsetButtonReceiver.MediaButtonListener() {
            @Override
            public void onMediaButtonCall(boolean isPlay) {
                // The flag is read as the current playing state, so a press while playing pauses
                // and any other press resumes.
                if (isPlay) {
                    pause_l();
                } else {
                    play_l();
                }
            }
        });
    }

    /**
     * Fills in the duration label, seek bar range, error handling, play state and thumbnail from
     * the current source; it does nothing without a player.
     */
    private void displayUIText() {
        if (mMediaPlayer == null) return;
        MediaPlayerService.SourceContent source = MediaPlayerService.SourceContent.getInstance();
        // The source metadata duration is preferred. The player's own duration is used for
        // unlisted types and for a local list that is empty or whose index is past the end, e.g. a
        // list of 3 with index 3.
        switch (source.getCurrSourceType()) {
            case PC:
                mVideoDuration = (int) source.getDeviceItem().getDuration();
                break;
            case CLOUD:
                mVideoDuration = (int) source.getCloudItem().getDuration();
                break;
            case LOCAL:
                if (source.getDefaultPlayList().size() <= 0 || source.getLocalPlayIndex() >= source.getDefaultPlayList().size()) {
                    mVideoDuration = (int) mMediaPlayer.getDuration();
                } else {
                    mVideoDuration = (int) ((RealMediaInfo) source.getDefaultPlayList().get(source.getLocalPlayIndex())).getDuration();
                }
                break;
            default:
                mVideoDuration = (int) mMediaPlayer.getDuration();
        }
        mDurationTime.setText(StringUtil.formatTimeSignature(mVideoDuration));
        mSeekbar.setMax(mVideoDuration);
        // Returning true marks each error as handled. The flag keeps a second error from opening
        // another dialog until the first is dismissed, and dismissing it hides the bar.
        mMediaPlayer.setOnErrorListener((player, what, extra) -> {
            Log.w(TAG, "minibar mediaplayer error what:" + what + " extra:" + extra + " " + mIsShowError);
            if (mIsShowError) {
                return true;
            }
            mIsShowError = true;
            RPCheckMarkDialog checkMarkDialog = new RPCheckMarkDialog(mActivity, -1);
            checkMarkDialog.setTitle(mActivity.getString(R.string.playback_err_title));
            checkMarkDialog.setMessage(mActivity.getString(R.string.playback_err_not_available));
            checkMarkDialog.setPositiveButton(mActivity.getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtil.d(TAG, "minibar onClick ok after error dialog");
                    checkMarkDialog.dismiss();
                }
            });
            checkMarkDialog.setOwnerActivity(mActivity);
            checkMarkDialog.setOnDismissListener(dialog -> {
                hide();
                mIsShowError = false;
            });
            checkMarkDialog.setCanceledOnTouchOutside(false);
            // A finishing or destroyed activity cannot host the dialog, so the bar is hidden and
            // the flag reset directly.
            if (mActivity.isFinishing() || mActivity.isDestroyed()) {
                hide();
                mIsShowError = false;
            } else {
                checkMarkDialog.show();
            }
            return true;
        });
        boolean isPlaying = playerInvoke(PlayerAction.INT_ISPLAYING, 0);
        Log.i(TAG, "displayUIText minibar mMediaPlayer.isPlaying(): " + isPlaying);
        // When the player is already playing, ui_play updates the controls without calling start;
        // otherwise pause_l also sends a pause to the player.
        if (isPlaying) {
            ui_play();
        } else {
            pause_l();
        }
        displayThumbnail();
    }


    /**
     * Stops polling, detaches the service and headset listeners, hides the bar and clears the
     * service's player. The local mMediaPlayer field is left as is; the stop callback clears it
     * itself after calling hide.
     */
    public void hide() {
        stopSeekBarTimer();
        MediaPlayerService.registerEventCallback("library", null);
        minibar.setVisibility(View.GONE);
        MediaPlayerService.setMediaPlayer(null);
        HeadsetButtonReceiver.registerMediaButtonListener(null);
    }

    /**
     * The title starts as Unknown and stays that way for unlisted source types and for a local
     * index past the end of the list.
     */
    private void displayThumbnail() {
        MediaPlayerService.SourceContent source = MediaPlayerService.SourceContent.getInstance();
        String title = "Unknown";
        switch (source.getCurrSourceType()) {
            case PC:
                title = source.getDeviceItem().getFileName();
                String pcThumb = source.getDevicePingEntity().getThumbnail(source.getDeviceItem());
                Glide.with(mActivity).load(pcThumb).error(R.drawable.ic_movie_dark).into(mThumbnail);
                break;
            case CLOUD:
                String cloudThumb = source.getCloudItem().getThumbnail();
                title = source.getCloudItem().getFileName();
                Glide.with(mActivity).load(cloudThumb).error(R.drawable.ic_movie_dark).into(mThumbnail);
                break;
            case LOCAL:
                int localIdx = source.getLocalPlayIndex();
                if (localIdx >= source.getDefaultPlayList().size()) {
                    Glide.with(mActivity).load(R.drawable.ic_movie_dark).into(mThumbnail);
                    break;
                }
                RealVideoInfo videoInfo = (RealVideoInfo) source.getDefaultPlayList().get(localIdx);
                title = videoInfo.getClipTitle() != null ? videoInfo.getClipTitle() : videoInfo.getClipName();
                // Items with an extID of -1 use their stored thumbnail path, or the placeholder
                // when it is null; other local items pass the clip file itself to Glide.
                if (videoInfo.getExtID() == -1L) {
                    String thumbUrl = videoInfo.getThumbnail();
                    if (thumbUrl != null) {
                        Glide.with(mActivity).load(Uri.fromFile(new File(thumbUrl))).error(R.drawable.ic_movie_dark).into(mThumbnail);
                    } else {
                        Glide.with(mActivity).load(R.drawable.ic_movie_dark).into(mThumbnail);
                    }
                } else {
                    Glide.with(mActivity).load(Uri.fromFile(new File(videoInfo.getClipUrl()))).error(R.drawable.ic_movie_dark).into(mThumbnail);
                }
                break;
        }
        mMediaInfo.setText(title);
    }

    /**
     * Positions are in the player's time units; the start label shows the current position
     * formatted by StringUtil.
     */
    private void updateSeekbar(int curPos, int duration) {
        mSeekbar.setProgress(curPos);
        mSeekbar.setMax(duration);
        mStartTime.setText(StringUtil.formatTimeSignature(curPos));
    }

    /**
     * Cancels any existing timer first so only one poller runs. Each tick runs on the Timer
     * thread: it skips when no player is held, refreshes the reference from the service, and posts
     * a seek bar update only while playing.
     */
    private void restartSeekBarTimer() {
        stopSeekBarTimer();
        seekbarTimer = new Timer();
        seekbarTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (mMediaPlayer == null) {
                    return;
                }
                mMediaPlayer = MediaPlayerService.getMediaPlayer();

                boolean playing = playerInvoke(PlayerAction.INT_ISPLAYING, 0);
                if (playing) {
                    int currentPos = (int) mMediaPlayer.getCurrentPosition();
                    mHandler.post(() -> {
                        updateSeekbar(currentPos, mVideoDuration);
                    });
                }
            }
        }, SEEKBAR_DELAY_TIME, SEEKBAR_INTERVAL_TIME);
    }


    /**
     * Repeated calls do nothing more: a null timer means nothing to cancel, and the field is
     * cleared so a later restart creates a new timer.
     */
    private void stopSeekBarTimer() {
        if (seekbarTimer != null) {
            seekbarTimer.cancel();
            seekbarTimer = null;
        }
    }

    /**
     * Single entry point for player calls. It returns false when no player is held, for any action
     * other than INT_ISPLAYING, and when the call throws one of the caught exceptions, which are
     * printed and swallowed.
     */
    private boolean playerInvoke(PlayerAction action, long value) {
        if (mMediaPlayer == null) {
            Log.d(TAG, "playerInvoke skip action=" + action.toString() + " " + value);
            return false;
        }
        boolean ret = false;
        try {
            switch (action) {
                case INT_PAUSE:
                    mMediaPlayer.pause();
                    break;
                case INT_SEEK:
                    mMediaPlayer.seekTo(value);
                    break;
                case INT_STOP:
                    mMediaPlayer.stop();
                    break;
                case INT_START:
                    mMediaPlayer.start();
                    break;
                case INT_ISPLAYING:

                    ret = mMediaPlayer.isPlaying();
                    break;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Shows the play icon once paused and stops the timer, so the seek bar freezes at its last
     * value.
     */
    private void pause_l() {
        mMiniPlayPause.setImageResource(R.drawable.ic_play_24_mini);
        mPlaybackState = PlaybackState.PAUSED;
        playerInvoke(PlayerAction.INT_PAUSE, 0);
        stopSeekBarTimer();
    }

    /**
     * The UI switches to playing and the timer restarts even without a player; the timer task then
     * returns early on each tick.
     */
    private void play_l(boolean requestAudioFocus) {
        mMiniPlayPause.setImageResource(R.drawable.ic_pause_24_mini);
        mPlaybackState = PlaybackState.PLAYING;
        if (mMediaPlayer != null) {
            if (requestAudioFocus) {
                MediaPlayerService.getAudioFocus4play();
            }
            playerInvoke(PlayerAction.INT_START, 0);
        }
        restartSeekBarTimer();
    }

    private void play_l() {
        play_l(true);
    }

    /**
     * Reflects a player that is already running: sets the pause icon, state and polling, and
     * requests audio focus, but never calls start.
     */
    private void ui_play() {
        mMiniPlayPause.setImageResource(R.drawable.ic_pause_24_mini);
        mPlaybackState = PlaybackState.PLAYING;
        if (mMediaPlayer != null) {
            MediaPlayerService.getAudioFocus4play();
        }
        restartSeekBarTimer();
    }

    /**
     * The step is duration/30 with a floor of 5000, so a duration of 600000 gives 20000, while
     * 90000 gives 3000, raised to 5000. A step that would land below zero or past the duration is
     * dropped rather than clamped: position 3000 stepping back 5000 gives -2000, and nothing
     * happens.
     */
    private void stepSeek(boolean forward) {
        int jumptime = mVideoDuration / SCRUB_SEGMENT_DIVISOR;
        if (jumptime < MIN_SCRUB_TIME) {
            jumptime = MIN_SCRUB_TIME;
        }

        mMediaPlayer = MediaPlayerService.getMediaPlayer();
        int stepPos = (int) mMediaPlayer.getCurrentPosition() + (forward ? jumptime : -jumptime);
        if (stepPos < 0 || stepPos > mVideoDuration) {
            return;
        }

        playerInvoke(PlayerAction.INT_SEEK, stepPos);
        updateSeekbar(stepPos, mVideoDuration);
    }

}
