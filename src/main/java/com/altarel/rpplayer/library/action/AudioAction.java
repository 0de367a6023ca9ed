/*
 * Keeps the local audio table in step with the audio files found on the device. startScan notifies
 * the optional listener, runs the provider's migration when DeviceUtil.checkPermissions passes,
 * and then starts an AudioScan. For each path the scan reports, the stored row is compared with
 * the file on disk by size: a row whose size no longer matches is deleted, and any path without a
 * matching row is inserted again. The listener's endNotify is called from the scan's finish
 * callback. One shared instance holds the provider and the listener.
 */
package com.altarel.rpplayer.library.action;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.altarel.rpplayer.library.provider.AudioProvider;
import com.altarel.rpplayer.library.scan.AudioScan;
import com.altarel.rpplayer.library.scan.ScanEngine;
import com.altarel.rpplayer.ui.listener.DataNotificationListener;
import com.altarel.rpplayer.util.DeviceUtil;
import com.altarel.rpplayer.util.FileUtil;

import java.io.File;

public class AudioAction {

    private final static String TAG = "AudioAction";

    private Context mContext;

    private AudioProvider mAudioProvider;

    /**
     * Created by the first getInstance call; the context passed to later calls is ignored.
     */
    private static AudioAction instance;

    /**
     * Optional; while null, the start and end notifications are skipped. Each call to
     * setDataNotificationListener replaces the previous listener.
     */
    private DataNotificationListener mListener;

    private AudioAction(Context context) {
        mContext = context;
        mAudioProvider = AudioProvider.getInstance(mContext);
    }

    public static AudioAction getInstance(Context context) {
        if (instance == null) {
            synchronized (AudioAction.class) {
                if (instance == null) {
                    instance = new AudioAction(context);
                }
            }
        }
        return instance;
    }

    public void setDataNotificationListener(DataNotificationListener listener) {
        mListener = listener;
    }

    public void startScan() {

        Log.i(TAG, "startAudioScan......");

        if (mListener != null) {
            mListener.startNotify(null);
        }

        // Only the migration depends on the permission check; the scan below runs either way.
        if (DeviceUtil.checkPermissions(mContext)) {
            mAudioProvider.migration();
        }

        //创建音频扫描器
        AudioScan audioScan = new AudioScan();

        //设置扫描监听器
        audioScan.setScanListener(new ScanEngine.ScanListener() {

            // Called once per path the scan reports, so the database work happens per file.
            @Override
            public void scanned(String path) {
                //检查本地音频是否存在，不存在插入到数据库中
                if (!isAudioDBExisted(path)) {
                    insertAudioDB(path);
                }

            }

            @Override
            public void scanFinished() {

                //上报数据通知
                if (mListener != null) {
                    mListener.endNotify(null);
                }


            }

            // Path logging from the scan engine is deliberately a no-op here.
            @Override
            public void logPath(String path) {
            }
        });

        //开始扫描
        audioScan.scan();
    }

    /**
     * Returns true only when a row exists for the path and its SIZE equals the current file size.
     * A size mismatch deletes the row and returns false, so the caller inserts a fresh one; for
     * example, stored 4096 and file now 5120 leads to a delete and then an insert. When no row
     * exists, the method returns false without deleting anything. Only the first matching row is
     * compared.
     */
    private boolean isAudioDBExisted(String path) {

        boolean isExisted = false;

        Cursor cursor = mAudioProvider.queryByPath(path);
        if (cursor.getCount() > 0) {

            cursor.moveToPosition(0);

            long localSize = cursor.getLong(cursor.getColumnIndex("SIZE"));
            long curSize = FileUtil.getFileSize(path);

            if (localSize == curSize) {
                isExisted = true;
            } else {
                mAudioProvider.deleteByPath(path);
            }

        }

        cursor.close();

        return isExisted;
    }

    /**
     * Name, path and length come from the File, and the extension comes from the file name; the
     * other fields are left null or 0.
     */
    private void insertAudioDB(String path) {
        File file = new File(path);
        mAudioProvider.insert(file.getName(), null, null, 0L, file.getPath(), file.length(),
                FileUtil.getExtension(file.getName()), null);
    }

}
