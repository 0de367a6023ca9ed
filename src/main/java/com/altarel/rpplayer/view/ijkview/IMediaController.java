package com.altarel.rpplayer.view.ijkview;

import android.view.View;
import android.widget.MediaController;

/**
 * Mirrors the show and hide calls of android.widget.MediaController, driving the
 * MediaPlayerControl passed to setMediaPlayer.
 */
public interface IMediaController {

	void hide();

	boolean isShowing();

	void setAnchorView(View view);

	void setEnabled(boolean enabled);

	void setMediaPlayer(MediaController.MediaPlayerControl player);

	/**
	 * Show the controller on screen.
	 */
	void show();

	/**
	 * Show the controller on screen.
	 *
	 * @param timeout The timeout in milliseconds.
	 */
	void show(int timeout);
	
	void showOnce(View view);
}
