package com.altarel.rpplayer.ui.common;

/**
 * Kinds of media actions on cloud, PC and phone, plus playback.
 */
public enum RPActionType {
	CLOUD_UPLOAD,
	CLOUD_DOWNLOAD,
	CLOUD_DELETE,
	PC_UPLOAD,
	PC_DOWNLOAD,
	PC_DELETE,
	PHONE_DELETE,
    PLAY,
    SHARE,
    CASTING
}
