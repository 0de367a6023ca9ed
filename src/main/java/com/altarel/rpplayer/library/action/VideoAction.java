/*
 * Keeps the app's own video table in step with the files on the device, driven by a single shared
 * instance that wraps a VideoProvider. startScan walks storage with a VideoScan and inserts each
 * reported path that has no up-to-date row, while startExtraScan refreshes duration, size and
 * thumbnail for rows the provider selects by duration. scanFile hands one file to the Android
 * media scanner and, on completion, copies the media store's row or extracts the metadata itself,
 * then reports the resulting id to DownloadMIProvider. Each insert or update goes through
 * extractThumbnail, which writes a JPEG into a cached thumbnail folder and returns format info.
 */
package com.altarel.rpplayer.library.action;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.library.provider.DownloadMIProvider;
import com.altarel.rpplayer.library.provider.VideoProvider;
import com.altarel.rpplayer.library.scan.ScanEngine;
import com.altarel.rpplayer.library.scan.VideoScan;
import com.altarel.rpplayer.ui.listener.DataNotificationListener;
import com.altarel.rpplayer.ui.common.MediaMetadataExtractor;
import com.altarel.rpplayer.util.BitmapUtils;
import com.altarel.rpplayer.util.DeviceUtil;
import com.altarel.rpplayer.util.FileUtil;
import com.altarel.rpplayer.util.MD5;
import com.altarel.rpplayer.util.StringUtil;

import java.io.File;

public class VideoAction {
    private static final String TAG = VideoAction.class.getSimpleName();

    /**
     * Created by the first getInstance(Context) call and reused afterwards, so later contexts
     * passed in are ignored.
     */
    private static VideoAction instance;
    private Context mContext;
    private VideoProvider mVideoProvider;
    /**
     * Thumbnail folder path ending in "/.thumbnail/"; null until the first saved thumbnail needs
     * it, then filled once by getThumbnailDir.
     */
    private String mRealMediaThumbnail;
    private DataNotificationListener mListener;

    private VideoAction(Context context) {
        mContext = context;
        mVideoProvider = VideoProvider.getInstance(context);
        mRealMediaThumbnail = null;
    }

    public static synchronized VideoAction getInstance(Context context) {
        if (null == instance) {
            instance = new VideoAction(context);
        }
        return instance;
    }

    /**
     * Returns null until getInstance(Context) has run at least once.
     */
    public static VideoAction getInstance() {
        return instance;
    }

    public void setDataNotificationListener(DataNotificationListener listener) {
        mListener = listener;
    }

    /**
     * Re-reads metadata for every row returned by queryByDuration, one updateVideoDB call per row;
     * an empty result closes the cursor and returns at once.
     */
    public void startExtraScan() {
        Cursor c = mVideoProvider.queryByDuration();
        c.moveToFirst();
        if (c.getCount() == 0) {
            c.close();
            return;
        }

        do {
            long mediaID = c.getLong(c.getColumnIndex("_ID"));
            long extID = c.getLong(c.getColumnIndex("EXTID"));
            String filePath = c.getString(c.getColumnIndex("_PATH"));
            updateVideoDB(mediaID, extID, filePath);
        } while (c.moveToNext());
        c.close();
    }

    /**
     * Sends startNotify before scanning and endNotify from the scan listener once VideoScan
     * finishes; the database migration runs only when DeviceUtil reports the needed permissions.
     */
    public void startScan() {
        Log.i(TAG, "startVideoScan......");
        if (mListener != null) {
            mListener.startNotify(null);
        }

        if (DeviceUtil.checkPermissions(mContext)) {
            // Locks the provider, the same lock that scanFile holds while copying a media store
            // row, so the two never touch the provider at once.
            synchronized (mVideoProvider) {
                mVideoProvider.migration();
            }
        }

        VideoScan videoScan = new VideoScan();
        videoScan.setScanListener(new ScanEngine.ScanListener() {
            @Override
            public void logPath(String path) {
            }

            @Override
            public void scanned(String path) {
                // A stale row for this path is deleted inside isVideoDBExisted, so a changed file
                // reaches insertVideoDB and is read again.
                boolean isVideoExisted = isVideoDBExisted(path);
                if (!isVideoExisted) {
                    insertVideoDB(path);
                }
            }

            @Override
            public void scanFinished() {
                if (mListener != null) {
                    mListener.endNotify(null);
                }
            }
        });
        videoScan.scan();
    }

    /**
     * A row counts as current only if its SIZE equals the file's size now; for example a stored
     * 1000 against a file of 2048 bytes deletes the row and returns false, while no row at all
     * also returns false.
     */
    private boolean isVideoDBExisted(String filePath) {
        boolean ret = false;
        Cursor c = mVideoProvider.queryByPath(filePath);
        int count = c.getCount();
        if (count > 0) {
            c.moveToPosition(0);
            long size = c.getLong(c.getColumnIndex("SIZE"));
            if (size != FileUtil.getFileSize(filePath)) {
                mVideoProvider.deleteByPath(filePath); // delete expired info from DB
            } else {
                ret = true;
            }
        }

        c.close();
        return ret;
    }

    /**
     * Prefers the app's external files folder and falls back to FileUtil's default app location if
     * that yields no valid path; returns early once a path is cached.
     */
    private synchronized void getThumbnailDir() {
        if (StringUtil.isStringValid(mRealMediaThumbnail)) {
            return;
        }

        if (null != mContext) {
            File mFile = mContext.getExternalFilesDir(null);
            if (mFile != null) {
                mRealMediaThumbnail = mFile.getPath() + "/.thumbnail/";
            }
        }
        if (!StringUtil.isStringValid(mRealMediaThumbnail)) {
            String defaultLocation = FileUtil.getAPPDefaultLocation();
            mRealMediaThumbnail = defaultLocation + "/.thumbnail/";
        }
    }

    /**
     * Names the thumbnail after the MD5 digest of the file path, with any "MD5:" prefix dropped
     * and ".jpg" added, so the same path always maps to the same image file. picPath is appended
     * only when the bitmap exists and saves, so it stays empty otherwise, while the format info is
     * returned either way.
     */
    private RealVideoInfo extractThumbnail(String filePath, StringBuffer picPath) {
        MediaMetadataExtractor extractor = new MediaMetadataExtractor();
        Bitmap bitmap = extractor.getThumbnail(filePath);
        RealVideoInfo realVideoInfo = (RealVideoInfo) extractor.getFormatInfo(filePath);
        if (bitmap != null) {
            String md5Digest = MD5.digest(filePath);
            if (md5Digest.contains("MD5:")) {
                md5Digest = md5Digest.replace("MD5:", "");
            }
            md5Digest += ".jpg";
            if (!StringUtil.isStringValid(mRealMediaThumbnail)) {
                getThumbnailDir();
            }

            if (BitmapUtils.saveBitmap(bitmap, md5Digest, mRealMediaThumbnail)) {
                picPath.append(mRealMediaThumbnail);
                picPath.append(md5Digest);
            }
        }
        return realVideoInfo;
    }

    /**
     * Extraction runs before the lock; the existence check is repeated inside synchronized(this)
     * so that two calls for the same path, if both got past the caller's check, insert only one
     * row.
     */
    private void insertVideoDB(String filePath) {
        File mpegFile = new File(filePath);
        Log.i(TAG, "insertVDB: " + filePath);
        StringBuffer picPath = new StringBuffer();
        RealVideoInfo realVideoInfo = extractThumbnail(filePath, picPath);
        synchronized (this) {
            boolean isVideoExisted = isVideoDBExisted(filePath);
            if (!isVideoExisted) {
                // Stores the file name without its extension as the title and the live file length
                // as the size; the thumbnail path may be an empty string.
                mVideoProvider.insert(-1, FileUtil.getFileNameNoEx(mpegFile.getName()),
                        realVideoInfo.getDuration(), mpegFile.getPath(), mpegFile.length(),
                        realVideoInfo.getFileFormat(), picPath.toString(), realVideoInfo.getWidth(),
                        realVideoInfo.getHeight(), realVideoInfo.getAddedDate(), realVideoInfo.getModifiedDate());
            } else {
                Log.w(TAG, "file path:" + filePath + " already insert into db");
            }
        }
    }

    /**
     * Passes -1 for the second update argument and rewrites duration, thumbnail and dimensions
     * from a fresh extraction.
     */
    private void updateVideoDB(long mediaID, long extID, String filePath) {
        Log.i(TAG, "added by alexk updateVideoDB: "+ filePath);
        StringBuffer picPath = new StringBuffer();
        RealVideoInfo realVideoInfo = extractThumbnail(filePath, picPath);
        mVideoProvider.update(mediaID, -1, realVideoInfo.getDuration(), picPath.toString(),
                realVideoInfo.getWidth(), realVideoInfo.getHeight());
    }

    /**
     * The try only covers issuing the scan request; the callback runs later, after Android's media
     * scanner has processed the path.
     */
    public void scanFile(final String filePath, final String source, final String sourceId) {
        try {
            MediaScannerConnection.scanFile(mContext, new String[]{filePath}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("TAG", "added by alexk Scanned " + path + ":");

                            Cursor c = mVideoProvider.queryFromSystem(path);
                            // A hit in the system media store is copied with its source details
                            // and a full startScan follows; a miss falls back to reading the file
                            // directly through insertVideoDB.
                            if (c != null && c.getCount() > 0) {
                                synchronized (mVideoProvider) {
                                    insertVideoFromSystem(c, source, sourceId);
                                }
                                startScan();
                            } else {
                                insertVideoDB(filePath);
                            }
                            if (c != null) {
                                c.close();
                            }

                            // Looks up the app's own row for the path so its _ID can be handed to
                            // DownloadMIProvider together with the path.
                            Cursor c1 = mVideoProvider.queryByPath(filePath);
                            if (c1.getCount() > 0) {
                                c1.moveToPosition(0);
                                int mediaID = c1.getInt(c1.getColumnIndex("_ID"));
                                c1.getString(c1.getColumnIndex("_ID"));
                                DownloadMIProvider.getInstance().update(String.valueOf(mediaID), filePath);
                            }
                            c1.close();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the cursor to its first row so the provider reads that row.
     */
    private void insertVideoFromSystem(Cursor query, String source, String sourceId) {
        query.moveToFirst();
        mVideoProvider.insertVideoFromSystem(query, source, sourceId);
    }

}
