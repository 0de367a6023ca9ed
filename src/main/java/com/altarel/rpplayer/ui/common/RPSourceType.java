package com.altarel.rpplayer.ui.common;

/**
 * Media sources: local device storage, a PC, or the cloud.
 */
public enum RPSourceType {
	LOCAL,
	PC,
	CLOUD
}
