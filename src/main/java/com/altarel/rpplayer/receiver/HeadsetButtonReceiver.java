/*
 * Turns headset and media-button key presses into play/pause callbacks for one statically
 * registered listener, and tracks wired-headset plug state so that an unplug can be reported to a
 * callback given at construction. Bluetooth adapter state changes are only logged. The static
 * listener must be registered first, because onReceive returns before handling any action, plug
 * and Bluetooth events included, while it is null.
 */
package com.altarel.rpplayer.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.util.LogUtil;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class HeadsetButtonReceiver extends BroadcastReceiver {
	private static final String TAG = "HeadsetButtonReceiver";
	
	
	/**
	 * Static, so a listener registered once is seen by every receiver instance, including those
	 * built with the no-argument constructor.
	 */
	private static MediaButtonListener mMediaButtonListener;
	private HeadsetPlugCallback mHeadsetPlugCallback;
	/**
	 * Per instance and starts false, so an unplug is reported only after this same instance has
	 * seen a plug-in.
	 */
	boolean isHeadsetPlugin = false;
	private Context mContext;

	public HeadsetButtonReceiver() {
		
	}
	
	public HeadsetButtonReceiver(HeadsetPlugCallback headsetPlugCallback) {
		mHeadsetPlugCallback = headsetPlugCallback;
	}
	
	public interface MediaButtonListener {
		/**
		 * Gets true for a pause key, or for a toggle key while the player is playing, and false
		 * for a play key, or for a toggle while it is not playing or no player exists.
		 */
		void onMediaButtonCall(boolean isPlaying);
	}
	
	public interface HeadsetPlugCallback {
		void onReceivedHeadsetPlug(boolean isPlugin);
	}
	
	/**
	 * Replaces any earlier listener; passing null makes onReceive ignore every broadcast.
	 */
	public static void registerMediaButtonListener(MediaButtonListener l) {
		mMediaButtonListener = l;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		mContext = context;
		
		LogUtil.d(TAG, "onReceive");
		LogUtil.d(TAG, "intent.getAction():" + intent.getAction().toString());
		if (mMediaButtonListener == null) {
			return;
		}
		IMediaPlayer mediaPlayer = null;
		// May be null; the toggle case below then treats the player as not playing.
		mediaPlayer = MediaPlayerService.getMediaPlayer();
		
		if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
			LogUtil.i(TAG, "ACTION_MEDIA_BUTTON!");
			KeyEvent keyEvent = null;
            Bundle extras = intent.getExtras();
            if (extras == null) {
            	return;
            }
            keyEvent = (KeyEvent) extras.get(Intent.EXTRA_KEY_EVENT);
            LogUtil.d(TAG, "capture keycode:" + keyEvent.getKeyCode());
            int keyCode = keyEvent.getKeyCode();
            // Only key-down events act, so a press and release fire one callback; unlisted key
            // codes do nothing.
            if (keyEvent.getAction() == (KeyEvent.ACTION_DOWN)) {
            	switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                	mMediaButtonListener.onMediaButtonCall(true);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                	if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                		mMediaButtonListener.onMediaButtonCall(true);
            		} else {
            			mMediaButtonListener.onMediaButtonCall(false);
            		}
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                	mMediaButtonListener.onMediaButtonCall(false);
                    break;
				}
            }
		} else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
			LogUtil.d(TAG, "ACTION_HEADSET_PLUG");
			// If the extra is missing, 10086 is returned, which matches neither 0 nor 1, so the
			// broadcast changes nothing.
			int state = intent.getIntExtra("state", 10086);
			// Only real transitions count: plugged then 0 reports true and clears the flag;
			// unplugged then 1 only sets the flag; a repeated state is ignored.
			if (isHeadsetPlugin && state == 0) {
				isHeadsetPlugin = false;
				mHeadsetPlugCallback.onReceivedHeadsetPlug(true);
			} else if (isHeadsetPlugin == false && state == 1) {
				isHeadsetPlugin = true;
			}
		} else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			LogUtil.d(TAG, "BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED");
			// A missing extra yields 0, which matches none of the adapter state constants, so
			// nothing is logged.
			switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
				case BluetoothAdapter.STATE_OFF:
					LogUtil.d(TAG, "Bluetooth onReceive---------STATE_OFF");
					break;
				case BluetoothAdapter.STATE_ON:
					LogUtil.d(TAG, "Bluetooth onReceive---------STATE_ON");
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					LogUtil.d(TAG, "Bluetooth onReceive---------STATE_TURNING_OFF");
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					LogUtil.d(TAG, "Bluetooth onReceive---------STATE_TURNING_ON");
					break;
			}
		} else {
			LogUtil.d(TAG, "other intent");
		}
	}

}
