/*
 * Stand-in for the IJK player's tv.danmaku.ijk.media.player.IjkMediaPlayer, because the IJK player
 * is not served here and its native libraries cannot be had or load on this host. Written from the
 * app's callers only: it plays through the host's android.media.MediaPlayer (AndroidMediaPlayer),
 * and the native-only calls (library loading, profiler, log level, player options) have nothing to
 * act on, so they only log.
 */
package tv.danmaku.ijk.media.player;

import android.util.Log;

public class IjkMediaPlayer extends AndroidMediaPlayer {
    private static final String TAG = IjkMediaPlayer.class.getSimpleName();

    public static final int IJK_LOG_DEBUG = Log.DEBUG;
    /**
     * The IJK library gives OPT_CATEGORY_PLAYER the value 4, and its 1 is the format category;
     * nothing here reads this value, since setOption drops it.
     */
    public static final int OPT_CATEGORY_PLAYER = 1;

    /** There is no native library to load: playback goes through MediaPlayer. */
    public static void loadLibrariesOnce(Object libLoader) {
        Log.d(TAG, "loadLibrariesOnce: no native libraries, MediaPlayer plays");
    }

    public static void native_profileBegin(String libName) {
        Log.d(TAG, "native_profileBegin(" + libName + "): no native profiler");
    }

    public static void native_setLogLevel(int level) {
        Log.d(TAG, "native_setLogLevel(" + level + "): no native log");
    }

    /** MediaPlayer takes no such options (it chooses its decoders itself), so the option is dropped. */
    public void setOption(int category, String name, long value) {
        Log.d(TAG, "setOption(" + category + ", " + name + ", " + value + ") ignored");
    }
}
