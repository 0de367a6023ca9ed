/*
 * Stand-in for wseemann.media.FFmpegMediaMetadataRetriever, because the served class loads native
 * FFmpeg libraries (built for phones) when it initialises, so on this host every call to it fails.
 * Written from the app's one caller (ui/common/MediaMetadataExtractor): it hands on to the host's
 * android.media.MediaMetadataRetriever and names the metadata with the keys that caller reads.
 */
package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

public class FFmpegMediaMetadataRetriever {
    public static final int OPTION_CLOSEST_SYNC = MediaMetadataRetriever.OPTION_CLOSEST_SYNC;

    private final MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();

    public void setDataSource(String path) {
        mRetriever.setDataSource(path);
    }

    /** The frame at timeUs (microseconds) chosen by option, scaled to width x height; null if none. */
    public Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
        Bitmap frame = mRetriever.getFrameAtTime(timeUs, option);
        return frame == null ? null : Bitmap.createScaledBitmap(frame, width, height, true);
    }

    /** The source's metadata; a key the source does not have is left out. */
    public Metadata getMetadata() {
        Metadata metadata = new Metadata();
        metadata.put("key_mime", MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        metadata.put("video_width", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        metadata.put("video_height", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        metadata.put("title", MediaMetadataRetriever.METADATA_KEY_TITLE);
        // Milliseconds, as MediaMetadataRetriever gives it.
        metadata.put("duration", MediaMetadataRetriever.METADATA_KEY_DURATION);
        return metadata;
    }

    public void release() {
        try {
            mRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public class Metadata {
        private final HashMap<String, String> mValues = new HashMap<>();

        private void put(String name, int key) {
            String value = mRetriever.extractMetadata(key);
            if (value != null) {
                mValues.put(name, value);
            }
        }

        /** The value of key, or null if the source has none. */
        public String getString(String key) {
            return mValues.get(key);
        }

        @Override
        public String toString() {
            return mValues.toString();
        }
    }
}
