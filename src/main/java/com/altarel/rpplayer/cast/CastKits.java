/*
 * Plays one media item on a connected Google Cast receiver and reports playback events to a single
 * callback. A process-wide instance holds the CastContext, the current session and the item's
 * metadata source (cloud, PC device or local file), which one of the public open overloads sets.
 * Opening builds a MediaInfo from that source and loads it on the session's RemoteMediaClient,
 * then attaches status and progress listeners that update the cached position and handle
 * completion, replaying when looping is on. Session start, resume and end events reach this object
 * only after addSessionListener is called, and they stop after removeSessionListener. play, pause
 * and seekTo act on the current session's remote client and do nothing when no session is cached.
 */
package com.altarel.rpplayer.cast;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.io.File;

public class CastKits {
    /**
     * Every event has an empty default body, so a subclass overrides only what it needs; one
     * instance is held at a time and setCallback replaces it, so every notification first checks
     * it for null.
     */
    public abstract static class Callback {

        public void onConnected() { }
        public void onDisconnected() { }
        public void onBufferingStart() {}
        public void onBufferingEnd() {}
        public void onComplete() { }
        public void onError() { }
        public void onPlay() { }
        public void onPause() { }
    }

    private static final String TAG = "CastKits";
    /**
     * Stays null when CastContext.getSharedInstance throws in the constructor; isConnected then
     * finds no session and returns false, so the open paths only log.
     */
    private CastContext mCastContext = null;
    private CastSession mCastSession = null;
    /**
     * Content id of the last opened item, reused by buildMediaInfo, by looping replay in
     * complete() and by play() after completion.
     */
    private String mUri = null;
    /**
     * Static copy of the last URL that attachPlayer copies back into mUri when it rebinds to a
     * session already playing.
     */
    private static String mStaticURL;

    /**
     * The four source fields are cleared together by resetItem, and buildMediaInfo checks them in
     * the order cloud, then PC (device and item both needed), then local.
     */
    private CloudMediaInfo.MediaItem mMediaItem = null;
    private DevicePingEntity mPCDevice = null;
    private DeviceMediaInfo.MediaInfo mPCItem = null;
    private RealVideoInfo mLocalItem = null;

    /**
     * Set by open when connected and by attachPlayer, cleared when a session ends or fails to
     * start or resume; read through isInPlayback.
     */
    private boolean mInPlayback = false;
    private boolean mIsBuffering = false;
    /**
     * Set when the receiver reports a finished stream, so play() reloads from 0 instead of
     * resuming an idle player.
     */
    private boolean mIsComplete = false;
    private boolean mLooping = false;
    // 0 unknown, 1 idle, 2 playing, 3 paused, 4 buffering, 5 loading
    private int mCurrentState = 0;
    /**
     * Milliseconds from the progress listener, set to the stream duration on finish and reset to 0
     * on each open or attach.
     */
    private long mPosition = 0;

    private Callback mCallback;
    /**
     * getInstance() without a Context returns this field as is, which is null until
     * getInstance(Context) has run once.
     */
    private static CastKits INSTANCE;

    private SessionManagerListener<CastSession> mSessionManagerListener;

    /**
     * Client that currently holds mMediaCallback and mProgressListener, kept so both can be
     * removed before listeners go on the next client.
     */
    private RemoteMediaClient mRegisteredClient = null;
    private RemoteMediaClient.Callback mMediaCallback = null;
    private RemoteMediaClient.ProgressListener mProgressListener = null;

    /**
     * Synchronized lazy creation; the Context is used only on the first call and ignored later.
     */
    public synchronized static CastKits getInstance(Context con) {
        if (INSTANCE == null) {
            INSTANCE = new CastKits(con);
        }
        return INSTANCE;
    }

    public static CastKits getInstance() {
        return INSTANCE;
    }

    /**
     * The listener is built before the CastContext lookup, so it exists even when the lookup
     * fails; getCurrentCastSession may also give null when no session is active.
     */
    private CastKits(Context con) {
        setupCastListener();
        try {
            mCastContext = CastContext.getSharedInstance(con);
            mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        } catch (Exception e) {
            LogUtil.e(TAG, "error happen: " + e.toString());
            mCastContext = null;
        }
        mInPlayback = false;
        mCallback = null;
    }

    public void setCallback(Callback cb) {
        mCallback = cb;
    }

    /**
     * Maps session events onto two handlers: started and resumed count as connected, ended and
     * start or resume failure count as disconnected, and the starting, ending, resuming and
     * suspended events only log.
     */
    private void setupCastListener() {
        mSessionManagerListener = new SessionManagerListener<CastSession>() {

            @Override
            public void onSessionEnded(CastSession session, int error) {
                LogUtil.d(TAG, "sessionManager onSessionEnded " + error +
                        " msg:" + CastStatusCodes.getStatusCodeString(error));
                onApplicationDisconnected();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                LogUtil.d(TAG, "sessionManager onSessionResumed" + wasSuspended);
                onApplicationConnected(session);
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                LogUtil.d(TAG, "sessionManager onSessionResumeFailed " + error);
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                LogUtil.d(TAG, "sessionManager onSessionStarted " + sessionId );
                onApplicationConnected(session);
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                LogUtil.d(TAG, "sessionManager onSessionStartFailed " + error);
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarting(CastSession session) {
                LogUtil.d(TAG, "sessionManager onSessionStarting " );
            }

            @Override
            public void onSessionEnding(CastSession session) {
                LogUtil.d(TAG, "sessionManager onSessionEnding " );
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
                LogUtil.d(TAG, "sessionManager onSessionResuming " + sessionId);
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
                LogUtil.d(TAG, "sessionManager onSessionSuspended " + reason);
            }

            // Caching the new session here lets later transport calls and isConnected use it
            // without asking the SessionManager again.
            private void onApplicationConnected(CastSession session) {
                mCastSession = session;
                LogUtil.d(TAG, "onApplicationConnected");
                if(null != mCallback) {
                    mCallback.onConnected();
                }
            }

            // Only mInPlayback is cleared; mCastSession keeps the old session, and isConnected
            // then depends on that session reporting itself not connected.
            private void onApplicationDisconnected() {
                LogUtil.d(TAG, "onApplicationDisconnected");
                mInPlayback = false;
                if(null != mCallback) {
                    mCallback.onDisconnected();
                }
            }
        };
    }

    /**
     * Returns silently when there is no session, no remote client or no source; the only failure
     * reported to the callback is a load result that is not a success. startPosition goes to
     * setCurrentTime unchanged.
     */
    private void loadRemoteMedia(final int startPosition, final boolean autoPlay) {
        if (mCastSession == null) {
            return;
        }
        final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            LogUtil.w(TAG, "not find RemoteMediaClient");
            return;
        }
        final MediaInfo mediaInfo = buildMediaInfo();
        if (mediaInfo == null) {
            LogUtil.e(TAG, "casting build mediainfo failed");
            return;
        }
        // The load is asynchronous: the result callback runs later, while the listener
        // registration below happens right away, before the result is known.
        remoteMediaClient.load(new MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setAutoplay(autoPlay)
                .setCurrentTime(startPosition)
                .build()).setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>(){

            @Override
            public void onResult(RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                Status status = mediaChannelResult.getStatus();
                LogUtil.i(TAG, "load result: code=" + status.getStatusCode() +
                        " msg: " + status.getStatusMessage() +
                        " all:" + status.toString());
                // A failed status reaches mCallback.onError, unless its code is the one exempted
                // below.
                if (!status.isSuccess()) {
                    int code = status.getStatusCode();
                    // status 2103 is not reported as an error
                    if(code == 2103) {
                        return;
                    }
                    LogUtil.e(TAG, "cast failed for unknown reasons");
                    if(null != mCallback) {
                        mCallback.onError();
                    }
                }
            }
        });
        // Each load registers a new status callback and progress listener on the client after
        // removing the earlier ones, so repeated opens keep a single pair of listeners.
        registerMediaClientMessage(remoteMediaClient);
    }

    /**
     * Returns null when no source is set, which makes loadRemoteMedia abort before loading.
     * Example: after open(url, cloudItem, 0) only mMediaItem is non-null, so the title and image
     * come from the cloud item and the content id is that url.
     */
    private MediaInfo buildMediaInfo() {
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, "RealPlayer");
        if (mMediaItem != null) {
            movieMetadata.putString(MediaMetadata.KEY_TITLE, mMediaItem.getTitle());
            String cover = mMediaItem.getThumbnail();
            if (StringUtil.isStringValid(cover)) {
                movieMetadata.addImage(new WebImage(Uri.parse(cover)));
                movieMetadata.addImage(new WebImage(Uri.parse(cover)));
            }
        } else if (mPCItem != null && mPCDevice != null) {
            movieMetadata.putString(MediaMetadata.KEY_TITLE, mPCItem.getTitle());
            String cover = mPCDevice.getThumbnail(mPCItem);
            if (StringUtil.isStringValid(cover)) {
                movieMetadata.addImage(new WebImage(Uri.parse(cover)));
                movieMetadata.addImage(new WebImage(Uri.parse(cover)));
            }
        } else if (mLocalItem != null) {
            movieMetadata.putString(MediaMetadata.KEY_TITLE, mLocalItem.getClipName());
            String cover = mLocalItem.getThumbnail();
            if (StringUtil.isStringValid(cover)) {
                movieMetadata.addImage(new WebImage(Uri.parse(cover)));
                movieMetadata.addImage(new WebImage(Uri.parse(cover)));
            } else {
                movieMetadata.addImage(new WebImage(Uri.fromFile(new File("/sdcard/tp.png"))));
            }
        } else {
            LogUtil.w(TAG, "not pc/cloud/local source");
            return null;
        }
        // mUri is used as the content id, so it must be set before the load; every open path
        // stores it first.
        return new MediaInfo.Builder(mUri)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("videos/mp4")
                .setMetadata(movieMetadata)
                .build();
    }

    /**
     * Order matters: the fields are overwritten by the new registrations, so the old pair must be
     * removed from the previous client first, or it would stay attached and fire alongside the new
     * one.
     */
    private void registerMediaClientMessage(final RemoteMediaClient remoteMediaClient) {
        if (mRegisteredClient != null) {
            mRegisteredClient.unregisterCallback(mMediaCallback);
            mRegisteredClient.removeProgressListener(mProgressListener);
        }
        mRegisteredClient = remoteMediaClient;
        remoteMediaClient.registerCallback(mMediaCallback = new RemoteMediaClient.Callback() {
            @Override
            public void onStatusUpdated() {
                if (remoteMediaClient == null) {
                    return;
                }
                // Only an idle player whose idle reason is FINISHED counts as completion; other
                // idle reasons are just logged.
                if (MediaStatus.PLAYER_STATE_IDLE == remoteMediaClient.getPlayerState()) {
                    int reason = remoteMediaClient.getIdleReason();
                    LogUtil.d(TAG, "idle reason:"+reason);
                    if(MediaStatus.IDLE_REASON_FINISHED == reason) {
                        // Setting the position to the full duration makes getCurrentPosition read
                        // the end of the stream after completion, not the last one-second progress
                        // tick.
                        mPosition = remoteMediaClient.getStreamDuration();
                        complete();
                    }
                }
            }
        });

        // The 1000 passed below is the update interval in milliseconds, so mPosition can lag
        // behind the receiver by up to about a second.
        remoteMediaClient.addProgressListener(mProgressListener = new RemoteMediaClient.ProgressListener() {
            @Override
            public void onProgressUpdated(long progressMs, long durationMs) {
                mPosition = progressMs;
            }
        }, 1000);
    }

    // states: 0 unknown, 1 idle, 2 playing, 3 paused, 4 buffering, 5 loading
    private void switchState(int state) {
        if(state == mCurrentState){
            return;
        }
        if (state == 5) {
            switch(mCurrentState) {
                case 0:
                    LogUtil.i(TAG, "unknown-->loading");
                    bufferingStart();
                    break;
                case 1:
                    LogUtil.i(TAG, "idle-->loading");
                    bufferingStart();
                    break;
                case 4:
                    LogUtil.i(TAG, "buffering-->loading");
                    break;
                case 2:
                    LogUtil.i(TAG, "playing-->loading");
                    break;
                case 3:
                    LogUtil.i(TAG, "paused-->loading");
                    break;
                case 5:
                    break;
                default:
                    LogUtil.e(TAG, "loading unknown save_state:" + mCurrentState);
                    break;
            }
        } else if (state == 4) {
            switch(mCurrentState) {
                case 0:
                    LogUtil.i(TAG, "unknown-->buffering");
                    bufferingStart();
                    break;
                case 1:
                    LogUtil.i(TAG, "idle-->buffering");
                    bufferingStart();
                    break;
                case 4:
                    break;
                case 2:
                    LogUtil.i(TAG, "playing-->buffering");
                    bufferingStart();
                    break;
                case 3:
                    LogUtil.i(TAG, "paused-->buffering");
                    bufferingStart();
                    break;
                case 5:
                    LogUtil.i(TAG, "loading-->buffering");
                    break;
                default:
                    LogUtil.e(TAG, "buffering unknown save_state:" + mCurrentState);
                    break;
            }
        } else if (state == 2) {
            switch(mCurrentState) {
                case 0:
                    LogUtil.i(TAG, "unknown-->playing");
                    break;
                case 1:
                    LogUtil.i(TAG, "idle-->playing");
                    if(null != mCallback) {
                        mCallback.onPlay();
                    }
                    break;
                case 4:
                    LogUtil.i(TAG, "buffering-->playing");
                    bufferingEnd();
                    if(null != mCallback) {
                        mCallback.onPlay();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    LogUtil.i(TAG, "paused-->playing");
                    if(null != mCallback) {
                        mCallback.onPlay();
                    }
                    break;
                case 5:
                    LogUtil.i(TAG, "loading-->playing");
                    bufferingEnd();
                    if(null != mCallback) {
                        mCallback.onPlay();
                    }
                    break;
                default:
                    LogUtil.e(TAG, "playing unknown save_state:" + mCurrentState);
                    break;
            }
        } else if (state == 3) {
            switch(mCurrentState) {
                case 0:
                    LogUtil.i(TAG, "unknown-->paused");
                    break;
                case 1:
                    LogUtil.i(TAG, "idle-->paused");
                    break;
                case 4:
                    LogUtil.i(TAG, "buffering-->paused");
                    bufferingEnd();
                    if(null != mCallback) {
                        mCallback.onPause();
                    }
                    break;
                case 2:
                    LogUtil.i(TAG, "playing-->paused");
                    if(null != mCallback) {
                        mCallback.onPause();
                    }
                    break;
                case 3:
                    break;
                case 5:
                    LogUtil.i(TAG, "loading-->paused");
                    bufferingEnd();
                    if(null != mCallback) {
                        mCallback.onPause();
                    }
                    break;
                default:
                    LogUtil.e(TAG, "paused unknown save_state:" + mCurrentState);
                    break;
            }
        } else if (state == 1) {
            switch(mCurrentState) {
                case 0:
                    LogUtil.i(TAG, "unknown-->idle");
                    break;
                case 1:
                    break;
                case 4:
                    LogUtil.i(TAG, "buffering-->idle");
                    bufferingEnd();
                    break;
                case 2:
                    LogUtil.i(TAG, "playing-->idle");
                    complete();
                    break;
                case 3:
                    LogUtil.i(TAG, "paused-->idle");
                    break;
                case 5:
                    LogUtil.i(TAG, "loading-->idle");
                    bufferingEnd();
                    break;
                default:
                    LogUtil.e(TAG, "idle unknown save_state:" + mCurrentState);
                    break;
            }
        } else {
            LogUtil.e(TAG,"unknown state:" + state);
            state = 0;
        }
        mCurrentState = state;
    }

    /**
     * The callback is told first, then mIsComplete is set, then a looping replay runs open(mUri,
     * 0), which clears mIsComplete again when still connected. Example: with looping on and a
     * stream that finished, onComplete fires and the same URL reloads from 0 with autoplay; when
     * disconnected the reopen only logs and mIsComplete stays true.
     */
    private void complete() {
        if(null != mCallback) {
            mCallback.onComplete();
        }
        mIsComplete = true;
        if(mLooping) {
            LogUtil.d(TAG, "cast playback looping...");
            open(mUri,0);
        }
    }

    private void bufferingEnd() {
        if (!mIsBuffering) {
            return;
        }
        mIsBuffering = false;
        if(null != mCallback) {
            mCallback.onBufferingEnd();
        }
    }

    private void bufferingStart() {
        if (mIsBuffering) {
            return;
        }
        mIsBuffering = true;
        if(null != mCallback) {
            mCallback.onBufferingStart();
        }
    }

    /**
     * The URL is stored even when not connected, so a later replay uses it. When connected it
     * takes the current session from the SessionManager, resets the playback fields and loads with
     * autoplay.
     */
    private void open(String url, int position) {
        mUri = url;
        mStaticURL = url;

        if(isConnected()) {
            mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
            mInPlayback = true;
            mCurrentState = 0;
            mIsBuffering = false;
            mIsComplete = false;
            mPosition = 0;
            LogUtil.i(TAG, "start casting:" + mUri + " start=" + position);
            loadRemoteMedia(position, true);
        } else {
            LogUtil.w(TAG, "device has lost connection");
        }
    }

    /**
     * Clearing all sources before setting one keeps a leftover higher-priority source from winning
     * in buildMediaInfo. Example: without this, a local open after a cloud open would still show
     * the cloud title, since cloud is checked first.
     */
    private void resetItem() {
        mMediaItem = null;
        mPCDevice = null;
        mPCItem = null;
        mLocalItem = null;
    }

    /**
     * Local-file source; the path is the URL handed to the receiver, and start goes to the load
     * request as given.
     */
    public void open(String realPath, RealVideoInfo item, int start) {
        resetItem();
        mLocalItem = item;
        open(realPath, start);
    }

    public void open(String url, CloudMediaInfo.MediaItem item, int start) {
        resetItem();
        mMediaItem = item;
        open(url, start);
    }

    /**
     * PC source: device and item are both stored because the thumbnail comes from the device for
     * that item.
     */
    public void open(String path, DevicePingEntity d, DeviceMediaInfo.MediaInfo i, int second) {
        resetItem();
        mPCDevice = d;
        mPCItem = i;
        open(path, second);
    }

    /**
     * Looks up the current session only when none is cached; a cached session is not replaced,
     * just asked whether it is still connected.
     */
    public boolean isConnected() {
        if(mCastSession == null && mCastContext != null && mCastContext.getSessionManager() != null) {
            mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        }
        return mCastSession != null && mCastSession.isConnected();
    }

    /**
     * Connected is not enough here: the session must also expose a RemoteMediaClient.
     */
    public boolean hasPlayer() {
        return isConnected() && mCastSession.getRemoteMediaClient() != null;
    }

    public boolean isInPlayback() {
        return mInPlayback;
    }

    /**
     * Rebinds to a session that is already playing without issuing a new load: it resets the
     * playback fields, restores the source from MediaPlayerService.SourceContent and re-registers
     * the listeners. Only PC and CLOUD sources are restored; any other type leaves no source set.
     * mUri comes from the static copy of the last opened URL.
     */
    public void attachPlayer() {
        LogUtil.d(TAG, "attachPlayer flags");
        resetItem();
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        mInPlayback = true;
        mCurrentState = 0;
        mIsBuffering = false;
        mIsComplete = false;
        mPosition = 0;
        MediaPlayerService.SourceContent sc = MediaPlayerService.SourceContent.getInstance();
        switch (sc.getCurrSourceType()) {
            case PC:
                mPCDevice = sc.getDevicePingEntity();
                mPCItem = sc.getDeviceItem();
                break;
            case CLOUD:
                mMediaItem = sc.getCloudItem();
                break;
            default:
                break;
        }
        mUri = mStaticURL;
        RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient != null) {
            registerMediaClientMessage(remoteMediaClient);
        }
    }

    /**
     * Does nothing when the CastContext could not be obtained; the same holds for
     * addSessionListener.
     */
    public void removeSessionListener() {
        if (mCastContext == null) {
            return;
        }
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    public void addSessionListener() {
        if (mCastContext == null) {
            return;
        }
        mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    /**
     * After completion the receiver player is idle, so resuming is replaced by a full reload from
     * 0; otherwise the remote client resumes.
     */
    public void play() {
        if(mCastSession != null) {
            RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
            if(mIsComplete) {
                LogUtil.d(TAG, "after complete play...");
                open(mUri, 0);
            } else if(remoteMediaClient != null) {
                remoteMediaClient.play();
            }
        }
    }

    public void pause() {
        if(mCastSession != null) {
            RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
            if(remoteMediaClient != null) {
                remoteMediaClient.pause();
            }
        }
    }

    /**
     * The value is passed to setPosition unchanged; nothing happens without a session or remote
     * client.
     */
    public void seekTo(int second) {
        if(mCastSession != null) {
            RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
            if(remoteMediaClient != null) {
                remoteMediaClient.seek(new MediaSeekOptions.Builder()
                        .setPosition(second).build());
            }
        }
    }

    /**
     * Returns the cached value from the listeners, not a fresh query to the receiver.
     */
    public long getCurrentPosition() {
        return mPosition;
    }

    /**
     * Read only by complete(), so a change takes effect at the next finish.
     */
    public void setLooping(boolean looping) {
        mLooping = looping;
    }

    public boolean isLooping() {
        return mLooping;
    }

    public void release() {
    }
}
