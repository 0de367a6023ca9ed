package com.altarel.rpplayer.ui.common;

/**
 * Orderings callers request; folder parsers treat non-NAME values as count order.
 */
public enum RPSortType {
	DATE,
	NAME,
	LAST_PLAYED,
	NUMBER_OF_VIDEOS
}
