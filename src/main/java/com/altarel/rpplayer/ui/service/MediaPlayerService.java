/*
 * Coordinates app-wide playback through static state. The service itself cannot be bound, since
 * onBind returns null. Listeners registered under one of two tags receive audio-focus changes and
 * headset unplug events. setMediaPlayer swaps the shared player, releases the old one, and
 * requests or abandons audio focus depending on whether a player is set. SourceContent is a
 * singleton holding the current playlist, index and source type (local, cloud or PC). It saves
 * play positions to the local video provider or, through asynchronous requests, to the cloud or PC
 * source, and ends PC sessions. newIntent must run before any focus request, because it sets the
 * application context that AudioFocusManager uses.
 */
package com.altarel.rpplayer.ui.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.os.IBinder;
import android.util.Log;

import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.http.action.cloud.MetadataUpdateRequest;
import com.altarel.rpplayer.http.action.device.PCMetadataUpdateRequest;
import com.altarel.rpplayer.http.action.device.PCStopSessionRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.entity.RealMediaInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.library.provider.VideoProvider;
import com.altarel.rpplayer.receiver.HeadsetButtonReceiver;
import com.altarel.rpplayer.ui.common.RPSourceType;
import com.altarel.rpplayer.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Holds the shared media player, the audio focus and the player event listeners.
 */
public class MediaPlayerService extends Service {
    private static final String TAG = MediaPlayerService.class.getSimpleName();
    /**
     * These two strings are the only tags registerEventCallback accepts, so the listener map holds
     * at most two entries.
     */
    public static final String EVENT_FOR_LIBRARY = "library";
    public static final String EVENT_FOR_PLAYER = "native";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * isInited makes requestFocus run only once until abandonFocus clears the flag. requestFocus
     * needs applicationContext, which newIntent sets.
     */
    static class AudioFocusManager {
        private AudioManager audioManager;
        private boolean isInited = false;
        AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            

            /**
             * Listen for audio focus changes and make the necessary changes
             * 
             */
            public void onAudioFocusChange(int focusChange) {
                // Transient loss, with or without ducking, pauses every registered listener.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                        || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    // Pause playback
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT|AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK player pause");
                    // Iteration holds the map's lock, the same lock registerEventCallback takes to
                    // put or remove, so the map cannot change during the loop.
                    synchronized (sEventListenerMap) {
                        for (Iterator<Map.Entry<String, EventListener>> it = sEventListenerMap.entrySet().iterator(); it.hasNext();) {
                            Map.Entry<String, EventListener> entry = it.next();
                            entry.getValue().pause();
                        }
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    // Resume playback 
                    Log.d(TAG, "AUDIOFOCUS_GAIN player start");
                    synchronized (sEventListenerMap) {
                        for (Iterator<Map.Entry<String, EventListener>> it = sEventListenerMap.entrySet().iterator(); it.hasNext();) {
                            Map.Entry<String, EventListener> entry = it.next();
                            entry.getValue().play();
                        }
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    // Stop playback
                    Log.d(TAG, "AUDIOFOCUS_LOSS player stop");
                    synchronized (sEventListenerMap) {
                        for (Iterator<Map.Entry<String, EventListener>> it = sEventListenerMap.entrySet().iterator(); it.hasNext();) {
                            Map.Entry<String, EventListener> entry = it.next();
                            entry.getValue().pause();
                        }
                    }
                }
            }
        };

        void requestFocus() {
            Log.i(TAG, "requestFocus isInited: " + isInited);
            if (isInited)
                return ;
            
            audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
            // Focus is asked for on the music stream with AUDIOFOCUS_GAIN; isInited is set after
            // the call returns.
            audioManager.requestAudioFocus(afChangeListener, 
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            isInited = true;
        }
        
        void abandonFocus() {
            Log.i(TAG, "abandonFocus isInited: " + isInited);
            // abandonAudioFocus is called only if a request was made; the flag ends false either
            // way.
            if (isInited)
                audioManager.abandonAudioFocus(afChangeListener);
            isInited = false;
        }
    }
    /**
     * One manager shared by every caller, so focus is requested for the whole process, not per
     * player.
     */
    static AudioFocusManager sAudioFoucs = new AudioFocusManager();
    
    /**
     * Build a new Intent
     * 
     * @param context
     * @return an instance of Intent
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, MediaPlayerService.class);
        // A headset receiver is registered only when none is registered yet, so calling
        // newIntent several times keeps a single receiver.
        applicationContext = MyApplication.getInstance().getApplicationContext();
        
        // The headset receiver is registered on the application context, the same context
        // intentToStop unregisters it from.
        if (mHeadsetReceiver == null)
            addHeadsetPlugCallback(applicationContext);
        
        return intent;
    }
    /**
     * Start the background player service
     */
    public static void intentToStart(Context context) {
        Intent intent = newIntent(context);
        // startService delivers the intent; the headset receiver is already registered by
        // newIntent at this point.
        context.startService(intent);
    }

    /**
     * Stop the background player service
     */
    public static void intentToStop(Context context) {
        // The intent is built first, then the receiver is unregistered, so no receiver is left
        // registered after stop.
        Intent intent = newIntent(context);
        if (mHeadsetReceiver != null) {
            // After unregistering, the field is nulled so the next newIntent registers a new
            // receiver.
            applicationContext.unregisterReceiver(mHeadsetReceiver);
            mHeadsetReceiver = null;
        }
        context.stopService(intent);
    }

    /**
     * Set by every newIntent call and used by the focus manager and the headset receiver code.
     */
    private static Context applicationContext;

    /**
     * Current player type, 1 by default.
     */
    private static int sPlayerType = 1;

    /**
     * Retrieves the type of player, which is set by application
     * 
     * @return player type
     */
    public static int getPlayerType() {
        return sPlayerType;
    }

    /**
     * Set the type of player; values outside 1..3 fall back to 1.
     * 
     * @param type - player type
     */
    public static void setPlayerType(int type) {
        // Example: 2 is kept; 0, 4 or -1 fall back to 1 and log a warning.
        if (type > 0 && type <= 3) {
            sPlayerType = type;
        }
        else {
            sPlayerType = 1;
            Log.w(TAG, "invalid player type " + type + " use default");
        }
    }

    /**
     * Keyed by EVENT_FOR_LIBRARY or EVENT_FOR_PLAYER, and also used as the lock for every
     * iteration and update.
     */
    private static HashMap<String, EventListener> sEventListenerMap = new HashMap<String, EventListener>();

    private static void addHeadsetPlugCallback(Context context) {
        mHeadsetReceiver = new HeadsetButtonReceiver(
                new HeadsetButtonReceiver.HeadsetPlugCallback() {
                    @Override
                    public void onReceivedHeadsetPlug(boolean plugOut) {
                        // Plug-in events are ignored; only an unplug tells each listener
                        // headsetPlugOut().
                        if (!plugOut)
                            return; // only handle the plug out

                        synchronized (sEventListenerMap) {
                            for (Iterator<Map.Entry<String, EventListener>> it = sEventListenerMap.entrySet().iterator(); it.hasNext();) {
                                Map.Entry<String, EventListener> entry = it.next();
                                entry.getValue().headsetPlugOut();
                            }
                        }
                    }
                });
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(mHeadsetReceiver, filter);
    }

    private static HeadsetButtonReceiver mHeadsetReceiver;
    private static IMediaPlayer sMediaPlayer;
    private static String sSourcePath;

    /**
     * Register the play events callback
     * 
     * @param tag - EVENT_FOR_LIBRARY or EVENT_FOR_PLAYER
     * @param l - event listener, null to unregister
     */
    public static void registerEventCallback(String tag, EventListener l) {
        // Any other tag is logged and ignored, leaving the map unchanged.
        if (!EVENT_FOR_LIBRARY.equals(tag) && !EVENT_FOR_PLAYER.equals(tag)) {
            Log.w(TAG, "registerEventCallback unknown tag:" + tag);
            return;
        }
        
        synchronized (sEventListenerMap) {
            // A second listener under the same tag replaces the first.
            if (l != null) {
                sEventListenerMap.put(tag, l);
            } else {
                sEventListenerMap.remove(tag);
            }
        }
        Log.d(TAG, "registerEventCallback tag=" + tag + " l=" + ((l != null) ? l.toString() : "null"));
    }

    /**
     * Synchronized on the class. The old player is released only if it differs from mp, so passing
     * the current player again keeps it and only requests focus, which does nothing if focus is
     * already held. Passing null releases the old player and abandons focus.
     */
    public static synchronized void setMediaPlayer(IMediaPlayer mp) {
        if (sMediaPlayer != null && sMediaPlayer != mp) {
            if (sMediaPlayer.isPlaying()) {
                sMediaPlayer.stop();
            }
            sMediaPlayer.release();
            sMediaPlayer = null;
        }

        sMediaPlayer = mp;

        if (sMediaPlayer != null)
            sAudioFoucs.requestFocus();
        else
            sAudioFoucs.abandonFocus();
    }
    /**
     * Abandoning first clears isInited, so the next requestFocus really asks the system again
     * instead of returning early.
     */
    public static void getAudioFocus4play() {
        // 重新申请
        sAudioFoucs.abandonFocus();
        sAudioFoucs.requestFocus();
    }

    /**
     * Swaps the player first, then records the path; getSource returns only what was set here or
     * by setSource.
     */
    public static void setMediaPlayer(IMediaPlayer mp, String sourcePath) {
        setMediaPlayer(mp);
        setSource(sourcePath);
    }

    public static IMediaPlayer getMediaPlayer() {
        return sMediaPlayer;
    }

    public static long getCurrentPosition() {
        if (sMediaPlayer == null) {
            // -1 means no player. updatePosition_l ignores negative offsets, so nothing is saved
            // in that case.
            return -1;
        }
        return sMediaPlayer.getCurrentPosition();
    }

    public static void setSource(String path) {
        sSourcePath = path;
    }

    public static String getSource() {
        return sSourcePath;
    }

    /**
     * Process-wide playback context. The setters for local index, cloud item and PC item each also
     * switch the current source type and remember the previous one.
     */
    public static class SourceContent {
        private RPSourceType sSourceType = RPSourceType.LOCAL;
        private RPSourceType mLastSourceType = RPSourceType.LOCAL;
        
        private int currIndex = 0;
        private ArrayList<RealMediaInfo> defaultPlayList = new ArrayList<RealMediaInfo>(15);

        private CloudMediaInfo.MediaItem sCloudItem;
        private DevicePingEntity sDevicePingEntity;
        private DeviceMediaInfo.MediaInfo sDeviceItem;
        private int mLocalMediaId = -1;
        private String mSessionId;
        private int mResumeOffset = 0;
        
        private static SourceContent instance = null;
        private SourceContent() {}
        
        public static SourceContent getInstance() {
            if (instance == null) {
                synchronized (SourceContent.class) {
                    if (instance == null)
                        instance = new SourceContent();
                }
            }
            return instance;
        }
        
        /**
         * Moves the item at idx to the front and shuffles the rest. Example: [A,B,C,D] with idx 2
         * takes out C, shuffles [A,B,D] by swapping each slot with a random slot, then inserts C
         * at 0 and sets index 0 with type LOCAL. An out-of-range idx logs and leaves the list
         * unchanged.
         */
        public void doShufflePlaylist(int idx) {
            RealMediaInfo item;
            try {
                item = defaultPlayList.get(idx);
                defaultPlayList.remove(idx);
            } catch (IndexOutOfBoundsException e) {
                LogUtil.w(TAG, "IndexOutOfBoundsException happened in doShufflePlaylist, idx=" + idx);
                return ;
            }
            final int endIdx = defaultPlayList.size();
            for (int currIdx = 0; currIdx < endIdx; ++currIdx) {
                Random random = new Random();
                int nextIndex = random.nextInt(endIdx);
                Collections.swap(defaultPlayList, currIdx, nextIndex);
            }

            defaultPlayList.add(0, item);
            setLocalPlayIndex(0);
        }

        /**
         * Generate a new playlist dynamically from the rows of the given video cursor.
         * 
         * @param c - cursor
         * @param cur_media_id - id of the media to become the current index
         */
        public void doResetPlayList(Cursor c, long cur_media_id) {
            // A null cursor leaves the current list and index untouched.
            if (c == null) {
                return;
            }
    
            defaultPlayList.clear();
    
            // An empty cursor is already after the last row, so the list ends empty and the index
            // becomes 0.
            c.moveToFirst();
            int currIndex = 0;
            while (!c.isAfterLast()) {
                RealVideoInfo mediaInfo = new RealVideoInfo();
                long extid = c.getLong(c.getColumnIndex("EXTID"));
                long mediaID = c.getLong(c.getColumnIndex("_ID"));
                String sourcePath = c.getString(c.getColumnIndex("_PATH"));
                String mediaName = c.getString(c.getColumnIndex("_NAME"));
                long duration = c.getLong(c.getColumnIndex("_DURATION"));
                String fileformat = c.getString(c.getColumnIndex("_MIME_TYPE"));
                int videoWidth = c.getInt(c.getColumnIndex("WIDTH"));
                int videoHeight = c.getInt(c.getColumnIndex("HEIGHT"));
                
                mediaInfo.setClipType(RealMediaInfo.REALMEDIATYPE.REALMEDIAVIDEO);
                mediaInfo.setId(mediaID);
                mediaInfo.setExtID(extid);
                mediaInfo.setClipUrl(sourcePath);
                mediaInfo.setClipName(mediaName);
                mediaInfo.setDuration(duration);
                mediaInfo.setFileFormat(fileformat);
                mediaInfo.setWidth(videoWidth);
                mediaInfo.setHeight(videoHeight);

                // The index is the list size before the add, meaning the row's position. If
                // cur_media_id is absent the index stays 0; if it repeats, the last match wins.
                if (mediaID == cur_media_id)
                    currIndex = defaultPlayList.size();
                
                defaultPlayList.add(mediaInfo);
    
                c.moveToNext();
            }
    
            // This also marks the source type as LOCAL.
            setLocalPlayIndex(currIndex);
        }

        /**
         * Entries are matched by id only, not by identity.
         */
        public void tryToRemoveDefaultPlayList(RealMediaInfo mediaInfo) {
            List<RealMediaInfo> list = getDefaultPlayList();
            for (int i=0; list!=null && i<list.size(); i++)
            {
                final RealMediaInfo val = list.get(i);
                if (val.getId() == mediaInfo.getId()) {
                    list.remove(i);
                }
            }
        }

        public void setDefaultPlayList(ArrayList<RealMediaInfo> defaultPlayList) {
            // The given list object itself becomes the playlist, so later changes by the caller
            // show up here.
            this.defaultPlayList = defaultPlayList;
        }

        public ArrayList<RealMediaInfo> getDefaultPlayList() {
            return defaultPlayList;
        }

        /**
         * Replaces the list contents with one parsed entry per row; the index and source type are
         * not changed.
         */
        public void addLocalPlaylist(Cursor c) {
            RealVideoInfo mInfo;
            getDefaultPlayList().clear();
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                mInfo = RealVideoInfo.parseFromCursor(c);
                getDefaultPlayList().add(mInfo);
            }

        }
        
        /**
         * Returns the RESUME_OFFSET of the first matching row. It returns 0 when the query gives
         * no cursor, when getCount throws SQLiteException, or when there are no rows. The cursor
         * is always closed here.
         */
        public static int getLocalResumeOffset(Activity activity, int mediaID) {
            int resumeOffset = 0;
            Cursor c = VideoProvider.getInstance(activity).queryByID(String.valueOf(mediaID));
            if (c != null) {
                int count = 0;
                try {
                    count = c.getCount();
                } catch (SQLiteException e) {
                }
                if (count > 0) {
                    c.moveToFirst();
                    resumeOffset = c.getInt(c.getColumnIndex("RESUME_OFFSET"));
                }
                c.close();
            }
            return resumeOffset;
        }

        public void setLocalPlayIndex(int currIndex) {
            this.currIndex = currIndex;
            setCurrSourceType(RPSourceType.LOCAL);
        }

        public int getLocalPlayIndex() {
            return currIndex;
        }
        
        public CloudMediaInfo.MediaItem getCloudItem() {
            return sCloudItem;
        }

        /**
         * Switching to a cloud item sets the local id to -1, so later position saves skip the
         * local provider.
         */
        public void setCloudItem(CloudMediaInfo.MediaItem cloudItem) {
            sCloudItem = cloudItem;
            setCurrSourceType(RPSourceType.CLOUD);
            setLocalMediaId(-1);
        }
        
        public DeviceMediaInfo.MediaInfo getDeviceItem() {
            return sDeviceItem;
        }

        public DevicePingEntity getDevicePingEntity() {
            return sDevicePingEntity;
        }

        public void setPcItemInfo(DevicePingEntity pe, DeviceMediaInfo.MediaInfo mediaInfo) {
            sDevicePingEntity = pe;
            sDeviceItem = mediaInfo;
            // Also sets the local id to -1, for the same reason as the cloud setter.
            setCurrSourceType(RPSourceType.PC);
            setLocalMediaId(-1);
        }
        
        public RPSourceType getCurrSourceType() {
            return sSourceType;
        }
        
        /**
         * The current type moves to mLastSourceType. Setting the same type twice makes both fields
         * equal.
         */
        private void setCurrSourceType(RPSourceType sourceType) {
            mLastSourceType = sSourceType;
            sSourceType = sourceType;
        }
        
        public void setLocalMediaId(int mediaID) {
            mLocalMediaId = mediaID;
        }
        
        public int getLocalMediaId() {
            return mLocalMediaId;
        }

        public int getResumeOffset() {
            return mResumeOffset;
        }

        public void setResumeOffset(int offset) {
            mResumeOffset = offset;
        }

        public void updatePlayPosition(long offset) {
            // Saves against the current source type; updatePreviousVideoInfo uses the previous one
            // instead.
            updatePosition_l(offset, getCurrSourceType(), mLocalMediaId);
        }
        private void updatePosition_l(long offset, RPSourceType srcType, long localMediaId) {
            // negative offsets are ignored
            if (offset < 0)
                return;
            // The millisecond offset is narrowed to int for every destination below.
            final int playPosition = (int)(offset);
            if (srcType == RPSourceType.LOCAL) {
                // -1 marks no local media, so no provider row is written.
                if (-1 != localMediaId) {
                    VideoProvider p = VideoProvider.getInstance(null);
                    p.update4LastPlayedOffset(localMediaId, playPosition);
                }
            } else if (srcType == RPSourceType.PC){
                DevicePingEntity pe = getDevicePingEntity();
                // Without ping entity details the PC update is skipped.
                if (pe == null)
                    return;
                PCMetadataUpdateRequest request = new PCMetadataUpdateRequest(
                        getDevicePingEntity(), getDeviceItem(), playPosition);
                // Fire-and-forget: both the response and the error are only logged, and no state
                // changes.
                request.fetchDataByPost(new RPCoreRequest.Executor() {

                    @Override
                    public void response(String result, int statusCode) {
                        Log.d(TAG, "PCMetadataUpdateRequest code=" + statusCode + " body:" + result);
                    }
                    @Override
                    public void error(String result, int statusCode) {
                        Log.d(TAG, "PCMetadataUpdateRequest markAsPlayed failed" + statusCode + " msg:" + result);
                    }
                });
            } else if (srcType == RPSourceType.CLOUD){
                // The cloud request is built from the current cloud item.
                MetadataUpdateRequest request = new MetadataUpdateRequest(getCloudItem(), playPosition);
                request.fetchDataByPost(new RPCoreRequest.Executor() {

                    @Override
                    public void response(String result, int statusCode) {
                        Log.d(TAG, "MetadataUpdateRequest code=" + statusCode + " body:" + result);
                    }
                    @Override
                    public void error(String result, int statusCode) {
                        Log.d(TAG, "MetadataUpdateRequest markAsPlayed failed" + statusCode + " msg:" + result);
                    }
                });                
            }
        }
        
        public void setSessionId(String sessionID) {
            mSessionId = sessionID;
        }
        /**
         * need to call updatePreviousVideoInfo() before playing the next video
         */
        public void updatePreviousVideoInfo() {
            // The position comes from the shared player, or -1 when none is set, in which case
            // updatePosition_l saves nothing.
            final long offset = MediaPlayerService.getCurrentPosition();
            // The type before the last setter call is used, while the local media id is its
            // current value.
            updatePosition_l(offset, mLastSourceType, mLocalMediaId);
            // A PC session is stopped if either the previous or the current source is a PC, then
            // the session id is reset to an empty string.
            if (mLastSourceType == RPSourceType.PC || getCurrSourceType() == RPSourceType.PC) {
                // send out stopSession
                final String sessionID = mSessionId;
                LogUtil.i(TAG, "pc stopSession with sid:" + sessionID);
                PCStopSessionRequest.stopSession(getDevicePingEntity(), sessionID);
                mSessionId = "";
            }
        }
    }

    /**
     * The listener for the player events. Such as media controller.
     */
    public interface EventListener {
        public void play();
        public void pause();
        public void stop();

        public void headsetPlugOut();
    }

    
}
