/*
 * Stand-in for the IJK player's tv.danmaku.ijk.media.player.misc.IMediaDataSource, because the IJK
 * player (ijkplayer-java) is not served here. Written from the app's one implementer,
 * view/ijkview/FileMediaDataSource.
 */
package tv.danmaku.ijk.media.player.misc;

import java.io.IOException;

public interface IMediaDataSource {
    /** Reads up to size bytes at position into buffer at offset; returns the count, or -1 at the end. */
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    long getSize() throws IOException;

    void close() throws IOException;
}
