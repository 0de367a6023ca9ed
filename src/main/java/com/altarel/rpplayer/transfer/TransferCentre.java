/*
 * Runs one background scheduler that queues, starts and tracks uploads and downloads between local
 * clips, cloud media and PC devices, with a cap on how many run at once. Each add method writes a
 * queued row to the transfer table and a companion row to the media-info table, then calls wake().
 * run() first turns rows still marked ongoing into resume rows, then on each pass starts queued
 * rows and, if slots remain, resumed rows, while the shared mAvailable counter allows. Task
 * callbacks remove the finished task from the active lists, delete its row unless it was paused,
 * give back a slot, clear the one-at-a-time flags and wake the loop. Registered listeners get add,
 * start and remove events, plus progress for one monitored task.
 */
package com.altarel.rpplayer.transfer;

import android.content.Context;
import android.database.Cursor;

import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.http.action.cloud.DownloadURLRequest;
import com.altarel.rpplayer.http.action.device.PCDownloadURLRequest;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.PCLibrary;
import com.altarel.rpplayer.library.db.RPCursor;
import com.altarel.rpplayer.library.entity.PCDeviceInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.library.provider.CloudProvider;
import com.altarel.rpplayer.library.provider.DownloadMIProvider;
import com.altarel.rpplayer.library.provider.TransferProvider;
import com.altarel.rpplayer.library.provider.VideoProvider;
import com.altarel.rpplayer.sync.PCDeviceSyncHandler;
import com.altarel.rpplayer.util.BaseThread;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 上传/下载管理类
 */
public class TransferCentre extends BaseThread{

    /**
     * TAG also serves as the lock object for creating and releasing the singleton.
     */
    private static final String TAG = "TransferCentre";

    /**
     * 在队列中等待
     */
    static final int STATUS_QUEUE = 0;
    /**
     * 进行中，内部切换到RESUME状态，修复意外退出
     */
    static final int STATUS_ONGOING = STATUS_QUEUE + 1;
    /**
     * 重启恢复状态
     */
    static final int STATUS_RESUME = STATUS_ONGOING + 1;
    /**
     * 单例模式的实例化
     */
    private static TransferCentre ourInstance = null;
    /**
     * 上下文
     */
    private final Context mContext;
    /**
     * 下载/上传数据库中转类
     */
    private  TransferProvider mProvider;
    /**
     * Count of free task slots the loop may still fill. Each started task decrements it, and a
     * finishing task increments it only while the active total is below mMaxLimit. run() clamps it
     * back into the range 0..mMaxLimit.
     */
    AtomicInteger mAvailable = new AtomicInteger();
    /**
     * PC设备列表获取
     */
    private PCDeviceSyncHandler mDeviceSyncHandler = null;
    /**
     * 最大任务数限定
     */
    private int mMaxLimit = 0;
    private AtomicLong mDownloadTotalSize = new AtomicLong();
    /**
     * Allows at most one PC download at a time. processCursor sets it when it starts one, and
     * downloaded() clears it for any non-cloud task.
     */
    private boolean mPcIsDownloading = false;
    /**
     * Same single-task gate for rows whose DEVICE is "rpcloudt2d". It is cleared in downloaded()
     * when a tag download ends.
     */
    private boolean mCloudTagDownloading = false;

    /**
     * Tasks the scheduler started that have not yet finished. Code that iterates or changes a list
     * locks on that list.
     */
    private LinkedList<UploadTask> mUploadList = new LinkedList<>();
    private LinkedList<DownloadTask> mDownloadList = new LinkedList<>();
    //是否在监听下载或上传的状态
    private UploadTask mMonitorUploadTask = null;
    /**
     * Only callbacks from this exact task, compared with ==, are forwarded to mDownloadListener.
     * The same holds for mMonitorUploadTask and mUploadListener.
     */
    private DownloadTask mMonitorDownloadTask = null;
    private UploadTask.StatusListener mUploadListener = null;
    private DownloadTask.StatusListener mDownloadListener = null;
    /**
     * Told about every task the scheduler starts, but not about share tasks.
     */
    private TaskStartListener mTaskStartListener = null;
    private OnDownloadTaskListener mCloudDownloadListener = null;
    private OnDownloadTaskListener mPcDownloadListener = null;
    private OnUploadTaskListener mOnUploadTaskListener = null;

    /**
     * Stored as the media-id column of PC download rows and as a column of cloud upload rows.
     */
    static final String PC_MEDIA_ID = "-1";

    /**
     * Receives the success or failure of every task reported through the internal status
     * listeners, including share tasks.
     */
    private BatchTransferMonitor mMonitor;

    /**
     * Returns null until getInstance(Context) has run, and again after release().
     */
    public static TransferCentre getInstance() {
        return ourInstance;
    }

    /**
     * Double-checked creation under the TAG lock. A null context falls back to the application
     * context.
     */
    public static TransferCentre getInstance(Context context) {
        if (ourInstance == null) {
            synchronized (TAG) {
                if (ourInstance == null) {
                    if (context == null) {
                        context = MyApplication.getInstance().getApplicationContext();
                    }
                    ourInstance = new TransferCentre(context);
                }
            }
        }
        return ourInstance;
    }

    /**
     * close() stops the loop and pauses the active tasks. A later getInstance(Context) then builds
     * a fresh instance that restores work from the table.
     */
    public static void release() {
        synchronized (TAG) {
            TransferCentre centre = ourInstance;
            if (centre != null) {
                centre.close();
                ourInstance = null;
                LogUtil.d(TAG, "destroy instance");
            }
        }
    }

    private TransferCentre(Context context) {
        mContext = context;
        mProvider = TransferProvider.getInstance(context);

        // The preference is read as a long and narrowed to int. With the default of 2, two
        // transfers may run at once.
        mMaxLimit = (int) AppPref.getPref("UPDW_MAX_TASK_LIMIT", 2L);
        LogUtil.d(TAG, "init maxlimit=" + mMaxLimit);
        // All slots start free because no task is active yet.
        mAvailable.set(mMaxLimit);
        // Starts the BaseThread whose run() below is the scheduling loop.
        start();

        // 批量下载状态监听
        mMonitor = BatchTransferMonitor.getInstance();
        LogUtil.d(TAG, "create instance");
    }

    /**
     * Writes the companion media-info row for an upload. A null device selects the cloud form
     * ("-2", PC_MEDIA_ID, no device id or name). Otherwise the PC form is used ("-1", empty, plus
     * the device's instance id and name). The title falls back to the clip name when it is null,
     * and taskid links the row back to the transfer table.
     */
    private void insertUpload2db(RealVideoInfo info, PCDeviceInfo device, long taskid) {

        String clipTitle = info.getClipTitle() == null ? info.getClipName() : info.getClipTitle();
        if (device == null) { // 云端上传
            long ret = DownloadMIProvider.getInstance(mContext).insertforUpload(
                    String.valueOf(info.getId()),
                    "-2",
                    PC_MEDIA_ID,
                    null,
                    null,
                    clipTitle,
                    taskid,
                    info.getClipUrl(),
                    String.valueOf(3002));
            LogUtil.d(TAG, "cloud upload task id=" + ret);
        } else {
            long ret = DownloadMIProvider.getInstance(mContext).insertforUpload(
                    String.valueOf(info.getId()),
                    "-1",
                    "",
                    device.getInstanceID(),
                    device.getInstanceName(),
                    clipTitle,
                    taskid,
                    info.getClipUrl(),
                    String.valueOf(3002));
            LogUtil.d(TAG, "pc upload task id=" + ret);
        }
    }

    /**
     * 增加cloud upload任务
     */
    public long addCloudUpload(RealVideoInfo info) {
        String path = info.getClipUrl();
        // The empty device id is what marks the row as a cloud upload, since processCursor treats
        // a non-empty DEVICE as a PC target. The returned row id becomes the task identifier
        // later.
        long ret = mProvider.insertUpload("", path, STATUS_QUEUE);
        insertUpload2db(info, null, ret);

        wake();

        LogUtil.d(TAG, "add cloudupload path:" + path + " ret=" + ret);
        if (mOnUploadTaskListener != null) {
            mOnUploadTaskListener.onAdd(path, null);
        }

        return ret;
    }

    /**
     * Same flow as addCloudUpload, but the device instance id goes into DEVICE. When scheduled,
     * the upload starts only if that device is in the active PC list at that moment; otherwise the
     * row stays queued.
     */
    public long addPCUpload(RealVideoInfo info, PCDeviceInfo device) {
        String path = info.getClipUrl();
        String deviceid = device.getInstanceID();
        long ret = mProvider.insertUpload(deviceid, path, STATUS_QUEUE);
        insertUpload2db(info, device, ret);

        wake();

        LogUtil.d(TAG, "add pcupload path:" + path + " device:" + device.getInstanceName()
                + " instance:" + deviceid + " ret=" + ret);
        if (mOnUploadTaskListener != null) {
            mOnUploadTaskListener.onAdd(path, deviceid);
        }

        return ret;
    }

    /**
     * Companion row for virtual cloud downloads. scanType and deviceName fill the two device
     * columns, and originId is kept with the row.
     */
    private void insertDownload2CloudDB(long taskid, CloudMediaInfo.MediaItem media, String scanType, String deviceName, String originId) {
        String displayTitle = media.getTitle() == null ? media.getFileName() : media.getTitle();
        long ret = DownloadMIProvider.getInstance(mContext).insertforDownload(
                media.getMediaId(),
                media.getMediaOwnerId(),
                "-1",
                scanType,
                deviceName,
                displayTitle,
                null,
                String.valueOf(2002),
                taskid,
                originId);

        LogUtil.d(TAG, "cloud download taskid=" + ret);
    }

    /**
     * The PC branch is taken only when both device and destDevice are non-null; otherwise a cloud
     * item is needed. If neither is given, no companion row is written. originId is passed only in
     * the cloud branch.
     */
    private void insertDownload2db(long taskid, CloudMediaInfo.MediaItem cloud, DeviceMediaInfo.MediaInfo device, DevicePingEntity destDevice, String originId) {
        if (device != null && destDevice != null) {
            String displayTitle = device.getTitle() == null ? device.getFileName() : device.getTitle();
            long ret = DownloadMIProvider.getInstance(mContext).insertforDownload(
                    PC_MEDIA_ID,
                    device.getSource(),
                    device.getId(),
                    destDevice.getInstanceId(),
                    destDevice.getInstanceName(),
                    displayTitle,
                    null,
                    String.valueOf(2002),
                    taskid);

            LogUtil.d(TAG, "pc download taskid=" + ret);
        } else if (cloud != null) {
            String displayTitle = cloud.getTitle() == null ? cloud.getFileName() : cloud.getTitle();
            long ret = DownloadMIProvider.getInstance(mContext).insertforDownload(
                    cloud.getMediaId(),
                    cloud.getMediaOwnerId(),
                    "-1",
                    null,
                    null,
                    displayTitle,
                    null,
                    String.valueOf(2002),
                    taskid,
                    originId);

            LogUtil.d(TAG, "cloud download taskid=" + ret);
        }
    }

    /**
     * 增加cloud download任务
     */
    public long addCloudDownload(CloudMediaInfo.MediaItem info) {
        String mediaid = info.getMediaId();
        // An empty DEVICE routes this row to the plain cloud path in processCursor. That path
        // looks the media up in CloudProvider by TID at scheduling time.
        long ret = mProvider.insertDownload("", mediaid, STATUS_QUEUE);
        insertDownload2db(ret, info, null, null, null);

        wake();

        LogUtil.d(TAG, "add cloud download media_id:" + mediaid + " ret=" + ret);
        if (mCloudDownloadListener != null) {
            mCloudDownloadListener.onAdd(mediaid, null);
        }

        return ret;
    }

    public long addVirtualCloudDownload(CloudMediaInfo.MediaItem item, String scanType, String deviceName, String originId) {
        String mediaid = item.getMediaId();
        // scanType is stored in the DEVICE column. When it is "rpcloudt2d", processCursor runs a
        // tag download. Any other non-empty value would be routed as a PC device id.
        long ret = mProvider.insertDownload(scanType, mediaid, STATUS_QUEUE);
        insertDownload2CloudDB(ret, item, scanType, deviceName, originId);

        wake();

        LogUtil.d(TAG, "add cloud download media_id:" + mediaid + " ret=" + ret);
        if (mCloudDownloadListener != null) {
            mCloudDownloadListener.onAdd(mediaid, null);
        }

        return ret;
    }

    /**
     * pc download
     */
    public long addPCDownload(DeviceMediaInfo.MediaInfo info, DevicePingEntity device) {
        String deviceid = device.getInstanceId();
        String documentid = info.getId();
        // The row key is the device instance id plus the document id. The scheduler also needs
        // PCLibrary to know the media when it picks the row.
        long ret = mProvider.insertDownload(deviceid, documentid, STATUS_QUEUE);
        insertDownload2db(ret, null, info, device, null);

        wake();

        LogUtil.d(TAG, "add pc download name:" + device.getInstanceName()
                + " instance:" + deviceid + " media_id:" + documentid + " ret=" + ret);
        if (mPcDownloadListener != null) {
            mPcDownloadListener.onAdd(documentid, deviceid);
        }

        return ret;
    }

    /**
     * Each register method keeps only one listener and replaces the previous one. Passing null
     * stops the notifications.
     */
    public void registerCloudDownloadListener(OnDownloadTaskListener l) {
        mCloudDownloadListener = l;
    }

    public void registerPcDownloadListener(OnDownloadTaskListener l) {
        mPcDownloadListener = l;
    }

    public void registerOnUploadListener(OnUploadTaskListener l) {
        mOnUploadTaskListener = l;
    }

    /**
     * share下载任务
     */
    public DownloadTask createDownloadShareTask(CloudMediaInfo.MediaItem cloud, DeviceMediaInfo.MediaInfo device, DevicePingEntity destDevice, DownloadTask.StatusListener l) {
        // Share tasks skip the queue. They start at once, are not stored in the table, are not
        // added to mDownloadList and use no slot, and downloaded() returns early for them. If both
        // sources are given, the cloud item wins, and null is returned when neither is usable.
        DownloadTask task = null;
        if (cloud != null) {
            task = new DownloadTask(new DownloadURLRequest(cloud));
            LogUtil.d(TAG, "add cloud download&share media_id:" + cloud.getMediaId());
        } else if (device != null && destDevice != null) {
            task = new DownloadTask(new PCDownloadURLRequest(destDevice, device));
            LogUtil.d(TAG, "add pc download&share name:" + destDevice.getInstanceName()
                    + " instance:" + destDevice.getInstanceId() + " media_id:" + device.getId());
        }

        if (task != null) {
            task.setDownloadShare();
            if (l != null) {
                task.registerListener(l);
            } else {
                // Without a caller listener, the internal one is used, so mMonitor still learns
                // how the share task ended.
                task.registerListener(mDownloadStatusListener);
            }

            task.start();
        }

        return task;
    }

    /**
     * 监听upload
     */
    public void registerUploadStatusListener(UploadTask.StatusListener listener, UploadTask task) {
        // Only one upload can be monitored at a time. Registering replaces the earlier pair, and
        // progress for other tasks is not forwarded.
        mUploadListener = listener;
        mMonitorUploadTask = task;
        LogUtil.d(TAG, "register upload " + task + " " + listener);
    }

    /**
     * 监听download
     */
    public void registerDownloadStatusListener(DownloadTask.StatusListener listener, DownloadTask task) {
        mDownloadListener = listener;
        mMonitorDownloadTask = task;
        LogUtil.d(TAG, "register download " + task + " " + listener);
    }

    public void registerTaskStartListener(TaskStartListener listener) {
        mTaskStartListener = listener;
        LogUtil.d(TAG, "register taskstartlistener " + listener);
    }

    /**
     * 查找进行中的upload任务
     */
    public UploadTask getUploadTask(String deviceInstanceId, String path) {
        // An invalid path gives null. Otherwise the first active task in list order that matches
        // is returned. Cloud tasks match on path alone. PC tasks match on path and device id when
        // an id is given, and on path alone when it is not.
        if (!StringUtil.isStringValid(path)) {
            return null;
        }

        synchronized (mUploadList) {
            for (UploadTask task : mUploadList) {
                if (task.isCloudUpload()) {
                    if (task.getUploadSource().equals(path)) {
                        return task;
                    }
                } else {
                    String prepath = task.getUploadSource();
                    PCDeviceInfo info = task.getPCDevice();
                    if (StringUtil.isStringValid(deviceInstanceId)) {
                        if (deviceInstanceId.equals(info.getInstanceID()) && path.equals(prepath)) {
                            return task;
                        }
                    } else {
                        if (path.equals(prepath)) {
                            return task;
                        }
                    }
                }
            }

            return null;
        }
    }

    private void close() {
        stop();
        try {
            // Waits at most one second for the loop to end before pausing tasks.
            mThread.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // downloaded() and uploaded() keep the rows of paused tasks. Those rows stay at
        // STATUS_ONGOING, which the next run() start turns into STATUS_RESUME.
        synchronized (mDownloadList) {
            for (DownloadTask task : mDownloadList) {
                task.pause();
            }
        }

        synchronized (mUploadList) {
            for (UploadTask task : mUploadList) {
                task.pause();
            }
        }
    }

    public void restore() {

    }

    /**
     * Acts only on active tasks; queued rows in the table are left as they are.
     */
    public void cancelAllTask() {
        synchronized (mDownloadList) {
            for (DownloadTask task : mDownloadList) {
                task.cancel();
            }
        }

        synchronized (mUploadList) {
            for (UploadTask task : mUploadList) {
                task.cancel();
            }
        }
    }

    /**
     * Counts active in-memory tasks only, not queued rows.
     */
    private int getTotalTaskCount() {
        return mDownloadList.size() + mUploadList.size();
    }

    /**
     * 设置最大Task数
     * @param limit
     */
    public void setMaxTaskLimit(int limit) {
        mMaxLimit = limit;
        LogUtil.d(TAG, "setMaxTaskLimit is " + mMaxLimit);
        // The free count is the new limit minus the active tasks, floored at zero. For example,
        // limit 3 with 1 active gives 2 free. Limit 2 with 3 active gives 0, and slots come back
        // only as tasks finish below the limit.
        int count = getTotalTaskCount();
        if (count < limit) {
            mAvailable.set(limit - count);
        } else {
            mAvailable.set(0);
        }

        wake();
    }

    /**
     * True when the provider query, given STATUS_ONGOING, returns any row for this media. The
     * cursor is closed before returning.
     */
    public boolean hasCloudDownloadInQueue(String mediaId) {
        Cursor cursor = mProvider.queryDownloadWithoutStatus(null, mediaId, STATUS_ONGOING);
        boolean ret = cursor.getCount() > 0;
        cursor.close();
        return ret;
    }

    /**
     * Same check, keyed by PC device id and document id.
     */
    public boolean hasPcDownloadInQueue(String deviceId, String docId) {
        Cursor cursor = mProvider.queryDownloadWithoutStatus(deviceId, docId, STATUS_ONGOING);
        boolean ret = cursor.getCount() > 0;
        cursor.close();
        return ret;
    }

    /**
     * Same check for an upload, keyed by clip path.
     */
    public boolean hasUploadInQueue(String clipUrl) {
        Cursor cursor = mProvider.queryUploadWithoutStatus(clipUrl, STATUS_ONGOING);
        boolean ret = cursor.getCount() > 0;
        cursor.close();
        return ret;
    }

    /**
     * 移除下载任务
     * @param id taskid
     */
    public void removeTransfer(int id) {
        // Acts only when exactly one row has this id. A row at STATUS_ONGOING is left untouched so
        // a running task keeps its row.
        Cursor cursor = mProvider.queryById(id);
        if (1 == cursor.getCount()) {
            cursor.moveToFirst();
            int type = cursor.getInt(cursor.getColumnIndex("TYPE"));
            int status = cursor.getInt(cursor.getColumnIndex("STATUS"));
            String target = cursor.getString((cursor.getColumnIndex("DEVICE")));
            String path = cursor.getString((cursor.getColumnIndex("URI")));
            String docId = cursor.getString((cursor.getColumnIndex("TID")));

            if (STATUS_ONGOING != status) {
                switch (type) {
                case TransferProvider.TRANSFER_DOWNLOAD:
                    // A download with a non-empty DEVICE, including "rpcloudt2d" rows, goes to the
                    // PC listener keyed by TID. An empty DEVICE goes to the cloud listener.
                    if (StringUtil.isStringValid(target)) {
                        if (mPcDownloadListener != null) {
                            mPcDownloadListener.onRemove(docId, target);
                        }
                    } else {
                        if (mCloudDownloadListener != null) {
                            mCloudDownloadListener.onRemove(docId, null);
                        }
                    }
                    break;
                case TransferProvider.TRANSFER_UPLOAD:
                    if (mOnUploadTaskListener != null) {
                        mOnUploadTaskListener.onRemove(path, target);
                    }
                    break;
                }

                int ret = mProvider.deleteTransferById(String.valueOf(id));
                LogUtil.d(TAG, "remove download/upload task id=" + id + " ret=" + ret);
            }

        }
        cursor.close();
    }

    @Override
    protected String getThreadName() {
        return TAG;
    }

    @Override
    public void run() {
        LogUtil.d(TAG, "thread start");

        // Recovery runs once per thread start. Rows left at STATUS_ONGOING become STATUS_RESUME,
        // and their companion rows get 2003 for a download or 3003 for an upload. The normal
        // passes then pick them up.
        Cursor cursor = mProvider.queryByStatus(STATUS_ONGOING);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                int id = cursor.getInt(cursor.getColumnIndex("_ID"));
                int type = cursor.getInt(cursor.getColumnIndex("TYPE"));
                mProvider.updateStatusById(id, STATUS_RESUME);

                int requestStatus;
                if (TransferProvider.TRANSFER_DOWNLOAD == type) {
                    requestStatus = 2003;
                } else {
                    requestStatus = 3003;
                }

                DownloadMIProvider.getInstance(mContext).updateStatusByTaskId(requestStatus,
                        id);
                LogUtil.d(TAG, "start-resume switch task id=" + id + " to status=" + requestStatus);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Worked pass with limit 2 and 2 free: the queue pass may start two tasks. If one slot is
        // left, the resume pass may fill it, and then the loop sleeps 30 seconds. With no free
        // slots it only sleeps, and a negative count is reset to 0.
        while (mIsRunning) {
            int free = mAvailable.get();
            LogUtil.i(TAG, "freeTask: " + free);
            if (free <= 0) {
                if (free < 0) {
                    mAvailable.set(0);
                }
                sleep(30000);
                continue;
            }
            // Can happen after setMaxTaskLimit lowers the limit. For example, 5 free with a limit
            // of 2 becomes 2.
            if (free > mMaxLimit) {
                free = mMaxLimit;
                mAvailable.set(free);
            }

            cursor = mProvider.queryByStatus(STATUS_QUEUE);
            free = processCursor(cursor, free);

            // With no slots left, the loop goes back to the top, where the zero count leads to the
            // sleep.
            if (free <= 0) {
                continue;
            } else {
                cursor = mProvider.queryByStatus(STATUS_RESUME);
                // The result is ignored because the next pass reads mAvailable again.
                processCursor(cursor, free);
            }

            sleep(30000);
        }

        LogUtil.d(TAG, "thread end");
    }

    /**
     * 遍历cursor并从L里面取到对应的task insert到download/upload活动队列
     * @param cursor
     * @param free
     * @return
     */
    private int processCursor(Cursor cursor, int free) {
        // If getCount throws, the cursor is treated as empty, but it is still closed at the end.
        int count = 0;
        try {
            count = cursor.getCount();
        } catch (RuntimeException e) {
        }
        if (count > 0) {
            cursor.moveToFirst();

            do {
                int id = cursor.getInt(cursor.getColumnIndex("_ID"));
                int type = cursor.getInt(cursor.getColumnIndex("TYPE"));
                int status = cursor.getInt(cursor.getColumnIndex("STATUS"));
                String deviceid = cursor.getString(cursor.getColumnIndex("DEVICE"));
                String path = cursor.getString(cursor.getColumnIndex("URI"));
                String docId = cursor.getString(cursor.getColumnIndex("TID"));
                // Only uploads use this flag; downloads are rebuilt the same way whatever their
                // status.
                boolean resume = status == STATUS_RESUME;
                switch (type) {
                case TransferProvider.TRANSFER_DOWNLOAD:
                    // There are three download routes, chosen by DEVICE. "rpcloudt2d" is a tag
                    // download whose TID is the tag media id. Any other non-empty value is a PC
                    // device id. An empty value is a plain cloud download.
                    if (StringUtil.isStringValid(deviceid) && deviceid.equals("rpcloudt2d")
                            && StringUtil.isStringValid(docId)) { // docId >> tag mediaId
                        // While a tag download runs, further tag rows are passed over and stay
                        // queued without using a slot.
                        if (!mCloudTagDownloading) {
                            CloudMediaInfo.MediaItem item = new CloudMediaInfo.MediaItem();
                            item.setMediaId(docId);
                            item.setDeviceType("rpcloudt2d");
                            // free takes the counter's new value, so tasks finishing on other
                            // threads are reflected too.
                            free = mAvailable.decrementAndGet();
                            DownloadTask task = new DownloadTask(new DownloadURLRequest(item));
                            task.setCloudTagDownload(true);

                            initDownload(id, task);

                            mCloudTagDownloading = true;
                        }
                    } else if (StringUtil.isStringValid(deviceid)) {
                        if (!mPcIsDownloading) {
                            DevicePingEntity entity = getDevice(deviceid);
                            // Inside this do-while, continue jumps to moveToNext. The row stays
                            // queued, no slot is used and the free check below is skipped.
                            if (entity == null || !StringUtil.isStringValid(docId)) { // docId >> track mediaId
                                LogUtil.d(TAG, "no pc device find, target:" + deviceid);
                                continue;
                            }

                            DeviceMediaInfo.MediaInfo media = PCLibrary.getInstance().getMediaInfo(deviceid, docId);
                            if (media == null) {
                                continue;
                            }
                            free = mAvailable.decrementAndGet();
                            DownloadTask task = new DownloadTask(new PCDownloadURLRequest(entity, media));

                            initDownload(id, task);

                            mPcIsDownloading = true;
                        }
                    } else {
                        if (StringUtil.isStringValid(docId)) {
                            // If the media is missing from the cloud table, the row stays queued
                            // and no slot is used.
                            RPCursor cloudCursor = CloudProvider.getInstance(mContext).queryByMediaId(docId);
                            if (cloudCursor.getCount() > 0) {
                                cloudCursor.moveToFirst();
                                CloudMediaInfo.MediaItem cloud = CloudMediaInfo.parseCursor(cloudCursor);
                                free = mAvailable.decrementAndGet();
                                DownloadTask task = new DownloadTask(new DownloadURLRequest(cloud));

                                initDownload(id, task);
                            }
                            cloudCursor.close();
                        } else {
                            // A cloud row with no TID can never be resolved, so it is deleted.
                            LogUtil.w(TAG, "delete download for invalid params " + deviceid + " tid=" + docId + "id=" + id);
                            mProvider.deleteTransferById(String.valueOf(id));
                        }
                    }
                    break;
                case TransferProvider.TRANSFER_UPLOAD:
                    // Rows with no path, or whose local video is no longer in VideoProvider, are
                    // deleted. A PC upload whose device is not active is only passed over.
                    if (!StringUtil.isStringValid(path)) {
                        LogUtil.w(TAG, "delete upload for no path " + deviceid + " id=" + id);
                        mProvider.deleteTransferById(String.valueOf(id));
                        continue;
                    }
                    RealVideoInfo info = getVideoInfo(path);
                    if (info == null) {
                        LogUtil.w(TAG, "delete upload, local file deleted uri:" + path + " device:" + deviceid + " id=" + id);
                        mProvider.deleteTransferById(String.valueOf(id));
                        continue;
                    }
                    if (StringUtil.isStringValid(deviceid)) {
                        DevicePingEntity device = getDevice(deviceid);
                        if (device == null) {
                            // no device find
                            continue;
                        }
                        free = mAvailable.decrementAndGet();
                        PCDeviceInfo info2 = new PCDeviceInfo(device);

                        // TID is handed on as the origin id, and UploadTask uses it only when
                        // resuming.
                        initUpload(new UploadTask(info, info2, id), resume, docId);
                    } else {
                        free = mAvailable.decrementAndGet();
                        initUpload(new UploadTask(info, id), resume, docId);
                    }

                    break;
                default:
                    break;
                }
                // stop once no free task slots remain
                if (free <= 0) {
                    break;
                }
            } while (cursor.moveToNext());
        }
        // Both callers pass a fresh cursor, and it is always closed here.
        cursor.close();
        return free;
    }

    /**
     * The listener and identifier are set before start() so every callback carries the row id. The
     * task joins mDownloadList before start() so a quick callback can remove it. The row then
     * moves to STATUS_ONGOING together with the task's download path.
     */
    private void initDownload(int id, DownloadTask task) {
        task.registerListener(mDownloadStatusListener);
        task.setTaskIdentifier(id);

        synchronized (mDownloadList) {
            mDownloadList.add(task);
        }
        task.start();

        mProvider.updateDownloadStatus(String.valueOf(id), STATUS_ONGOING, task.getDownloadPath());

        if (mTaskStartListener != null) {
            mTaskStartListener.onStart(task);
        }

        if (task.isCloudDownload()) {
            LogUtil.d(TAG, "cloud download start, task id=" + id);
        } else {
            LogUtil.d(TAG, "pc download start, task id=" + id);
        }
    }

    /**
     * Same order as initDownload, but the identifier comes from the UploadTask constructor.
     * Resumed rows continue from originId instead of starting over. The upload listener's onStart
     * always gets a null device.
     */
    private void initUpload(UploadTask task, boolean resume, String originId) {
        task.registerListener(mUploadStatusListener);

        synchronized (mUploadList) {
            mUploadList.add(task);
        }
        if (!resume) {
            task.start();
        } else {
            task.resume(originId);
        }

        int id = task.getTaskIdentifier();
        mProvider.updateUploadStatus(String.valueOf(id), STATUS_ONGOING, "");

        if (mTaskStartListener != null) {
            mTaskStartListener.onStart(task);
        }

        if (mOnUploadTaskListener != null) {
            mOnUploadTaskListener.onStart(task.getUploadSource(), null);
        }

        LogUtil.d(TAG, "upload start, task id=" + id);
    }

    /**
     * The sync handler is fetched on first use. The result is the first active PC whose instance
     * id matches, or null when none matches or the list is empty.
     */
    private DevicePingEntity getDevice(String deviceid) {
        if (mDeviceSyncHandler == null) {
            mDeviceSyncHandler = PCDeviceSyncHandler.getInstance(mContext);
        }
        List<DevicePingEntity> list = mDeviceSyncHandler.getActivePCList();
        if (list != null && !list.isEmpty()) {
            for (DevicePingEntity entity : list) {
                if (deviceid.equals(entity.getInstanceId())) {
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * Parses the first VideoProvider row for this path, or returns null when there is none.
     */
    private RealVideoInfo getVideoInfo(String path) {
        RealVideoInfo info = null;
        Cursor cursor = VideoProvider.getInstance(mContext).queryByPath(path);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            info = RealVideoInfo.parseFromCursor(cursor);
        }
        cursor.close();
        return info;
    }

    /**
     * Ignores share tasks entirely. Otherwise it removes the task and deletes its row unless the
     * task is paused. It gives a slot back, clears the PC or tag flag, tells Tag2DownloadManager
     * when a tag download ends, and calls wake().
     */
    private void downloaded(DownloadTask task) {
        if (task.isForShare()) {
            return;
        }
        synchronized (mDownloadList) {
            mDownloadList.remove(task);
        }
        int id = task.getTaskIdentifier();
        if (!task.isPaused()) {
            mProvider.deleteTransferById(String.valueOf(id));
        }
        // For example, with limit 2, two tasks running and one finishing, the list drops to 1,
        // which is below 2, so the counter goes up by one.
        if (getTotalTaskCount() < mMaxLimit) {
            mAvailable.incrementAndGet();
        }

        if (!task.isCloudDownload()) {
            mPcIsDownloading = false;
        } else if (task.isCloudTagDownload()) {
            mCloudTagDownloading = false;
            Tag2DownloadManager.getInstance().finishVirtualCloud(true, task.getCloudMediaItem().getMediaId());
        }

        wake();

        LogUtil.d(TAG, "download finish, delete id=" + id);
    }

    /**
     * Upload counterpart of downloaded(): removes the task, keeps the row only when it is paused,
     * returns a slot below the limit, and reports onRemove with a null device.
     */
    private void uploaded(UploadTask task) {
        synchronized (mUploadList) {
            mUploadList.remove(task);
        }
        int id = task.getTaskIdentifier();
        if (!task.isPaused()) {
            mProvider.deleteTransferById(String.valueOf(id));
        }
        if (getTotalTaskCount() < mMaxLimit) {
            mAvailable.incrementAndGet();
        }

        wake();

        if (mOnUploadTaskListener != null) {
            mOnUploadTaskListener.onRemove(task.getUploadSource(), null);
        }

        LogUtil.d(TAG, "upload finish, delete id=" + id);
    }

    // 下载任务状态回调
    DownloadTask.StatusListener mDownloadStatusListener = new DownloadTask.StatusListener() {
        // downloaded() runs first, so the slot and row are settled before the monitored listener
        // and mMonitor hear about the result.
        @Override
        public void complete(DownloadTask task) {
            downloaded(task);
            if (mDownloadListener != null && task == mMonitorDownloadTask) {
                mDownloadListener.complete(task);
            }
            mMonitor.downloadComplete(task, true);
        }

        @Override
        public void error(DownloadTask task, int errorcode) {
            // Errors release the slot the same way as completion, and mMonitor records the task as
            // failed.
            downloaded(task);
            if (mDownloadListener != null && task == mMonitorDownloadTask) {
                mDownloadListener.error(task, errorcode);
            }
            mMonitor.downloadComplete(task, false);
        }

        @Override
        public void progress(DownloadTask task, float progress) {
            if (mDownloadListener != null && task == mMonitorDownloadTask) {
                mDownloadListener.progress(task, progress);
            }
        }
    };

    UploadTask.StatusListener mUploadStatusListener = new UploadTask.StatusListener() {
        // As with downloads, uploaded() runs before the monitored listener and mMonitor are told.
        @Override
        public void complete(UploadTask task) {
            uploaded(task);
            if (mUploadListener != null && task == mMonitorUploadTask) {
                mUploadListener.complete(task);
            }
            mMonitor.uploadComplete(task, true);
        }

        @Override
        public void error(UploadTask task, int errorcode) {
            uploaded(task);
            if (mUploadListener != null && task == mMonitorUploadTask) {
                mUploadListener.error(task, errorcode);
            }
            mMonitor.uploadComplete(task, false);
        }

        @Override
        public void progress(UploadTask task, float progress) {
            if (mUploadListener != null && task == mMonitorUploadTask) {
                mUploadListener.progress(task, progress);
            }
        }

    };

    /**
     * Called right after the scheduler starts a task and sets its row to STATUS_ONGOING.
     */
    public interface TaskStartListener {
        void onStart(DownloadTask task);

        void onStart(UploadTask task);
    }

    /**
     * id is the media id or PC document id; deviceid is null for cloud downloads.
     */
    public interface OnDownloadTaskListener {
        void onAdd(String id, String deviceid);
        void onRemove(String id, String deviceid);
    }

    /**
     * clipurl is the local clip path; deviceid is null for cloud uploads and in the start and
     * finish events.
     */
    public interface OnUploadTaskListener {
        void onAdd(String clipurl, String deviceid);
        void onStart(String clipurl, String deviceid);
        void onRemove(String clipurl, String deviceid);
    }
}
