/*
 * Checked exception with no members of its own; callers catch it by type.
 */
package com.altarel.rpplayer.ui.common;

public class PCUserNotLoginException extends Exception {
}
