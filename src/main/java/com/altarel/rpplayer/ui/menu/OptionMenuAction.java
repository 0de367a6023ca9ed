/*
 * Static helpers behind the media item option menus: they check and start cloud and PC uploads,
 * cloud and PC downloads, download-then-share, the media info dialog and local or cloud deletion.
 * Most actions first check login or premium status, then run a chain of duplicate checks that show
 * a warning and stop at the first hit, then ask CheckCellularDialog for permission before queuing
 * work in TransferCentre or BatchUpload. Results reach callers through TaskStatusListener: commit
 * carries a task id, while fail and error report a stop, and each method chooses between those two
 * in its own way. Thin package-private wrappers adapt these results to the menu's Listener and
 * report events to EventTracker.
 */
package com.altarel.rpplayer.ui.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.cast.CastKits;
import com.altarel.rpplayer.config.AppProperties;
import com.altarel.rpplayer.http.action.cloud.MediaDeleteRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo.MediaItem;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo.MediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.CloudLibrary;
import com.altarel.rpplayer.library.PCLibrary;
import com.altarel.rpplayer.library.entity.PCDeviceInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.library.provider.DownloadMIProvider;
import com.altarel.rpplayer.library.provider.TransferProvider;
import com.altarel.rpplayer.library.provider.VideoProvider;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.server.VideoServer;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.transfer.BatchUpload;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.transfer.TransferManager;
import com.altarel.rpplayer.ui.activity.LoginActivity;
import com.altarel.rpplayer.ui.activity.PricePlanActivity;
import com.altarel.rpplayer.ui.menu.MoreOptionsMenu.Listener;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.ui.common.RPActionType;
import com.altarel.rpplayer.ui.common.RPSourceType;
import com.altarel.rpplayer.util.DeviceUtil;
import com.altarel.rpplayer.util.DialogUtil;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.FileUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.ShareController;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.dialog.CheckCellularDialog;
import com.altarel.rpplayer.view.dialog.DownloadShareDialog;
import com.altarel.rpplayer.view.dialog.RPAlertDialog;
import com.altarel.rpplayer.view.dialog.UploadDeviceDialog;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OptionMenuAction {

    private final static String TAG = OptionMenuAction.class.getSimpleName();
    /**
     * 判断上传任务列表中是否正在上传相同的媒体（根据上传目标id和路径判断）
     * 对于上传，媒体路径唯一
     * @return  返回true表示有相同的正在上传
     */
    static boolean isUploadOngoing(RealVideoInfo me, PCDeviceInfo device) {
        // getInstance is given no context here, and the code allows for a null provider: for cloud
        // it then answers false, and for a PC it falls back to TransferCentre.
        TransferProvider provider = TransferProvider.getInstance(null);
        String mediaPath = me.getClipUrl();
        if (device == null) {
            /* cloud upload */
            if (null != provider) {
                // Any matching row counts as an ongoing upload. The cursor is closed before the
                // count is returned so it is not leaked.
                Cursor cursor = provider.queryUpload("", mediaPath);
                int count = cursor.getCount();
                cursor.close();
                return (count > 0);
            }
            return false;
        }

        if (null != provider) {
            // For a PC the query is narrowed by the device's instance id, so the same path going
            // to two different PCs is not a duplicate.
            Cursor cursor = provider.queryUpload(device.getInstanceID(), mediaPath);
            int count = cursor.getCount();
            cursor.close();
            return (count > 0);
        }

        // This in-memory lookup is reached only when no provider exists. It uses the same key
        // pair, instance id and clip path.
        TransferCentre transferCentre = TransferCentre.getInstance();
        String udn = device.getInstanceID();
        return null != transferCentre.getUploadTask(udn, mediaPath);
    }

    /**
     * Only commit is forwarded, as listener.upload(null, taskId). Fail and error are dropped, so
     * the menu hears nothing when the upload is refused.
     */
    static void upload2cloud(RealVideoInfo me, final Activity activity, final Listener listener) {
        doCloudUpload(me, activity, new TaskStatusListener() {
            @Override
            public void commit(long taskId) {
                if (listener != null) {
                    listener.upload(null, taskId);
                }
            }

            @Override
            public void fail() {

            }

            @Override
            public void error() {

            }
        });
        /* report */
        EventTracker.getInstance().reportUpload(RPSourceType.CLOUD);
    }

    /**
     * The checks run in a fixed order: login, premium, free cloud space, uploaded from this cloud,
     * same path already uploading, already uploaded. Each failure shows a screen or warning and
     * calls listener.error(). Only when all pass does the cellular prompt run; allow queues the
     * task and commits its id, and deny calls fail().
     */
    public static void doCloudUpload(final RealVideoInfo me, final Activity activity, TaskStatusListener listener) {
        /* not to upload if not be premium */
        if (!UserManager.getInstance().isLogin()) {
            // A user who is not logged in is sent to the login screen, and nothing else happens.
            Intent intent = new Intent(activity, LoginActivity.class);
            activity.startActivity(intent);
            if (listener != null) {
                listener.error();
            }
            return;
        }

        UserEntity user = UserManager.getInstance().getUser();
        if (user == null || !user.isPremium()) {
            // A logged-in user who is not premium, or whose user object is missing, is sent to the
            // price plan screen instead.
            PricePlanActivity.startActivity(activity, 5);
            if (listener != null) {
                listener.error();
            }
            return;
        }

        /* tip if the the free storage is not enough */
        if (user.getFreeSpace() < me.getSize()) {
            // The test is strictly less-than. With 100 bytes free, a 150-byte clip is refused,
            // while a clip of exactly 100 bytes passes.
            LogUtil.w(TAG, "cloud free storage is not enough "+user.getFreeSpace()+"<"+me.getSize());
            DialogUtil.showDialogWarning(activity, activity.getString(R.string.cloud_storage_full));
            if (listener != null) {
                listener.error();
            }
            return;
        }


        // Each later check runs only while proceed is still true, so at most one warning dialog
        // appears per attempt.
        boolean proceed = true;
        // A clip downloaded from this user's cloud is recognised by a source equal to "clo" plus
        // the user id, compared ignoring case (user 42 gives "clo42"). It is refused only while
        // its source id still exists in CloudLibrary.
        String source = me.getSource();
        String srcKey = me.getSourceId();
        /* 如果要上传的媒体是从云盘下载的，则提示并且退出动作*/
        if (proceed && StringUtil.isStringValid(source)
                && source.equalsIgnoreCase("clo" + user.getId())
                && StringUtil.isStringValid(srcKey) && CloudLibrary.getInstance().isExist(srcKey)) {
            DialogUtil.showDialogWarning(activity, activity.getString(R.string.media_download_from_cloud));
            proceed = false;
        }

        /**如果之前选择上传到云盘，判断上传任务列表中是否正在上传相同的媒体
         * 根据云盘上传任务id和text判断
         * 对于上传，媒体路径唯一
         **/
        if (proceed && isUploadOngoing(me, null)) {
            // A cloud upload of the same clip path is already queued or running.
            DialogUtil.showDialogWarning(activity, activity.getString(R.string.cloud_same_content_uploading));
            proceed = false;
        }

        // CloudLibrary already records this clip path as uploaded.
        if (proceed && CloudLibrary.getInstance().isUploaded(me.getClipUrl())) {
            DialogUtil.showDialogWarning(activity, activity.getString(R.string.media_already_upload_cloud));
            proceed = false;
        }

        /* let it go... */
        if (!proceed) {
            // Every duplicate refusal ends here with error(), not fail().
            if (listener != null) {
                listener.error();
            }
            return;
        }

        CheckCellularDialog.PromptCallback callback = new CheckCellularDialog.PromptCallback() {
            @Override
            public void allow() {
                // The task is created only after the cellular prompt allows it, so a task id
                // exists only on this path.
                long taskId = TransferCentre.getInstance(activity).addCloudUpload(me);
                if (listener != null) {
                    listener.commit(taskId);
                }
            }

            @Override
            public void deny() {
                LogUtil.d(TAG, "cloud upload cancel for not allow transfer using cellular data");
                if (listener != null) {
                    listener.fail();
                }
            }
        };

        // The third argument is false here, as in both PC upload paths, while addDownload passes
        // true.
        CheckCellularDialog.checkCellularTransferPermission(activity, callback, false);
    }

    /**
     * Pure check with no login or premium test. It returns false and shows one warning if the clip
     * is already uploading to, downloaded from, or uploaded to the given PC. The device must be
     * non-null. In batch mode each warning gets the clip's title appended so the user can tell
     * which item was refused.
     */
    public static boolean canUpload2pc(final RealVideoInfo me, PCDeviceInfo device, final Activity activity, boolean batch) {
        String title = me.getClipTitle();
        if (batch && !StringUtil.isStringValid(title)) {
            title = me.getClipName();
        }
        // In batch mode a blank title falls back to the clip name, for example "\ntitle:a.mp4".
        // Outside batch mode the suffix is always empty.
        title = batch ? (StringUtil.isStringValid(title) ? ("\ntitle:"+ title) : ""): "";

        boolean proceed = true;
        /**如果之前选择上传到pc，判断上传任务列表中是否正在上传相同的媒体
         更具pc上传任务id和路径判断
         对于上传，媒体路径唯一
         **/
        if (proceed && isUploadOngoing(me, device)) {
            // An ongoing upload returns at once. The later checks instead clear proceed.
            String warning = activity.getString(R.string.pc_same_content_uploading);
            DialogUtil.showDialogWarning(activity, batch ? (warning + title) : warning);
            return false;
        }

        String source = me.getSource();
        String srcKey = me.getSourceId();
        // The device's instance id is read directly here, which is why a device is required.
        String pcInstID = device.getInstanceID();
        /* 如果要上传的媒体是从pc上下载的，则提示并且退出动作*/
        if (proceed && StringUtil.isStringValid(source)
                && source.equalsIgnoreCase("dev" + pcInstID)
                && StringUtil.isStringValid(srcKey) && PCLibrary.getInstance().isExist(pcInstID, srcKey)) {
            // A clip whose source is "dev" plus this PC's instance id, and whose source id still
            // exists in PCLibrary, came from that PC, so uploading it back is refused.
            String warning = activity.getString(R.string.media_download_from_pc) + " " + device.getInstanceName();
            DialogUtil.showDialogWarning(activity, batch ? (warning + title) : warning);
            proceed = false;
        }

        // PCLibrary already lists this clip path as uploaded to this PC.
        if (proceed && PCLibrary.getInstance().isUploaded(pcInstID, me.getClipUrl())) {
            String warning = activity.getString(R.string.media_already_upload_pc) + " " + device.getInstanceName();
            DialogUtil.showDialogWarning(activity, batch ? (warning + title) : warning);
            proceed = false;
        }

        return proceed;
    }

    /** 上传到已关联的pc */
    static void upload2pc(final RealVideoInfo me, final Activity activity, final Listener listener) {
        if (!UserManager.getInstance().isLogin()) {
            Intent intent = new Intent(activity, LoginActivity.class);
            activity.startActivity(intent);
            return;
        }

        UserEntity user = UserManager.getInstance().getUser();
        if (user == null || !user.isPremium()) {
            // The price plan screen is opened with 6, where the cloud path uses 5.
            PricePlanActivity.startActivity(activity, 6);
            return;
        }

        CheckCellularDialog.PromptCallback callback = new CheckCellularDialog.PromptCallback() {
            @Override
            public void allow() {
                final UploadDeviceDialog dialog = new UploadDeviceDialog(activity);
                dialog.setMessage(activity.getString(R.string.uploaddevicehint));
                dialog.setDeviceSelectionListener(device -> {
                    // canUpload2pc is called with batch set to false, so its warnings carry no
                    // title suffix.
                    boolean canUpload = canUpload2pc(me, device, activity, false);
                    if (canUpload) {
                        // Only a clip that passes every check is queued. The new task id goes to
                        // listener.upload with a null first argument.
                        long taskId = TransferCentre.getInstance(activity).addPCUpload(me, device);
                        if (listener != null) {
                            listener.upload(null, taskId);
                        }
                    }
                    /* report */
                    EventTracker.getInstance().reportUpload(RPSourceType.PC);
                });
                dialog.show();
            }

            @Override
            public void deny() {
                LogUtil.d(TAG, "pc upload cancel for not allow transfer using cellular data");
            }
        };
        CheckCellularDialog.checkCellularTransferPermission(activity, callback, false);
    }

    /**
     * Queues many videos to one PC chosen in a dialog. An empty or null list, or a missing
     * activity, calls error() at once. Login and premium refusals also call error(), and a
     * cellular deny calls fail().
     */
    public static void batchUpload2pc(final List<RealVideoInfo> videos, final Activity activity, TaskStatusListener listener) {
        if (videos == null || videos.isEmpty() || activity == null) {
            if (listener != null) {
                listener.error();
            }
            return;
        }

        if (!UserManager.getInstance().isLogin()) {
            Intent intent = new Intent(activity, LoginActivity.class);
            activity.startActivity(intent);
            if (listener != null) {
                listener.error();
            }
            return;
        }

        UserEntity user = UserManager.getInstance().getUser();
        if (user == null || !user.isPremium()) {
            // Non-premium users get the upgrade dialog rather than the price plan screen used by
            // the single-item paths.
            DialogUtil.showUpgradePremium(activity, user.hasPlusAndExpress());
            if (listener != null) {
                listener.error();
            }
            return;
        }

        CheckCellularDialog.PromptCallback callback = new CheckCellularDialog.PromptCallback() {
            @Override
            public void allow() {
                final UploadDeviceDialog dialog = new UploadDeviceDialog(activity);
                dialog.setMessage(activity.getString(R.string.uploaddevicehint));
                // The device dialog hands the chosen PC straight to upload below.
                dialog.setDeviceSelectionListener(this::upload);
                dialog.show();
            }

            private void upload(PCDeviceInfo pc) {
                // The whole list goes to BatchUpload for the chosen PC. commit(0) follows because
                // no single task id exists for a batch.
                BatchUpload batch = new BatchUpload(activity);
                batch.run4Pc(pc, videos);
                if (listener != null) {
                    listener.commit(0);
                }
            }

            @Override
            public void deny() {
                LogUtil.d(TAG, "pc upload cancel for not allow transfer using cellular data");
                if (listener != null) {
                    listener.fail();
                }
            }
        };
        CheckCellularDialog.checkCellularTransferPermission(activity, callback, false);
    }

    /**
     * Checks whether a download of the same item is queued or running. A cloud item is checked
     * first and wins if both are given. In-memory TransferManager tasks are consulted before the
     * download table in TransferProvider, and the table is only queried when no task was found.
     */
    private static boolean isDownloadOngoing(MediaItem meCloud, MediaInfo mePC, DevicePingEntity device) {
        boolean rtnVal = false;
        TransferManager transferManager = TransferManager.getInstance();
        TransferProvider provider = TransferProvider.getInstance(null);
        if (null != meCloud) {
            String mediaId = meCloud.getMediaId();
            if (transferManager.getCloudDownloadTask(mediaId) != null) {
                rtnVal = true;
            } else if (null != provider) {
                // Cloud downloads are looked up by cloud media id alone.
                Cursor cursor = provider.queryDownload("", mediaId);
                rtnVal = (cursor.getCount() > 0);
                cursor.close();
            }
        } else if (mePC != null) {
            if (transferManager.getPcDownloadTask(device.getInstanceId(), mePC) != null) {
                rtnVal = true;
            } else if (null != provider && device != null) {
                // PC downloads are looked up by the device instance id plus the PC media id.
                Cursor cursor = provider.queryDownload(device.getInstanceId(), mePC.getId());
                rtnVal = (cursor.getCount() > 0);
                cursor.close();
            }
        }

        return rtnVal;
    }


    /**
     * True only when the item's source equals this app's instance id and its source id names a
     * file that still exists, meaning the item was uploaded from this phone and a local copy
     * remains. The cloud item is read first if both are given. With neither item, or on any
     * exception, the result is false.
     */
    private static boolean isUploadFromLocal(MediaItem meCloud, MediaInfo mePC) {
        String source, mi_url;
        if (meCloud != null) {
            source = meCloud.getSource();
            mi_url = meCloud.getSourceId();
        }else  if (mePC != null) {
            source = mePC.getSource();
            mi_url = mePC.getSourceId();
        } else {
            return false;
        }

        String instid = AppProperties.getInstanceId();
        if (StringUtil.isStringValid(source) && source.equalsIgnoreCase(instid)
                && StringUtil.isStringValid(mi_url)) {
            //be sure the media is exist
            try {
                // The source id is used as a local file path. A deleted file means the item no
                // longer counts as local.
                File file = new File(mi_url);
                return file.exists();
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Only commit is forwarded, as listener.download(null, taskId). The report is sent on every
     * call, labelled CLOUD when a cloud item is given and PC otherwise.
     */
    static void download(final MediaItem meCloud, final MediaInfo mePC, final DevicePingEntity device,
                         final Activity activity, final Listener listener) {
        addDownload(meCloud, mePC, device, activity, new TaskStatusListener() {
            @Override
            public void commit(long taskId) {
                if (listener != null) {
                    listener.download(null, taskId);
                }
            }

            @Override
            public void fail() {

            }

            @Override
            public void error() {

            }
        });
        //上报
        EventTracker.getInstance().reportDownload(meCloud != null ? RPSourceType.CLOUD : RPSourceType.PC);
    }


    /**
     * The checks run in order: premium, storage permission, already downloaded, uploaded from this
     * phone, download already running, local free space. The first two failures call error(), the
     * later ones call fail(), and a cellular deny also calls fail(). The cellular prompt is asked
     * with true, and allow queues a cloud or PC download and commits its id.
     */
    public static void addDownload(final MediaItem meCloud,
                                   final MediaInfo mePC,
                                   final DevicePingEntity device,
                                   final Activity activity,
                                   TaskStatusListener listener) {
        boolean proceed = true;
        /* not to download if not be premium */
        UserEntity user = UserManager.getInstance().getUser();
        // There is no separate login check: a missing user is treated like a non-premium one.
        if (user == null || !user.isPremium()) {
            // The price plan screen gets 4 for a cloud item (no device) and 0 for a PC item.
            PricePlanActivity.startActivity(activity, (device == null) ? 4 : 0);
            if (listener != null) {
                listener.error();
            }
            return;
        }

        if (!DeviceUtil.checkPermissions(activity)) {
            new AlertDialog.Builder(activity)
                    .setTitle("grant permission ...")
                    .setIcon(R.drawable.ic_checkmark_error)
                    .setMessage(R.string.download_no_permission)
                    .create()
                    .show();
            if (listener != null) {
                listener.error();
            }
            return;
        }

        /* if previous download, tell user for info and do nothing */
        String mi_url = getPreviousDownloadPath(meCloud, mePC, device, false);
        if (StringUtil.isStringValid(mi_url)) {
            DialogUtil.showDialogWarning(activity, activity.getString(R.string.media_already_download));
            proceed = false;
        }

        if (proceed && isUploadFromLocal(meCloud, mePC)) {
            DialogUtil.showDialogWarning(activity, activity.getString(R.string.media_upload_from_phone));
            proceed = false;
        }

        if (proceed && isDownloadOngoing(meCloud, mePC, device)) {
            String warning = activity.getString(R.string.cloud_same_content_download);
            // The PC wording is used only when both a device and a PC item are present. Otherwise
            // the cloud wording is shown.
            if (device != null && mePC != null) {
                warning = activity.getString(R.string.pc_same_content_download);
            }
            DialogUtil.showDialogWarning(activity, warning);
            proceed = false;
        }

        if (proceed) {
            // The test is greater-or-equal. With 500 bytes free, a 500-byte file is refused and a
            // 499-byte file is accepted.
            long availLocalStorage = FileUtil.getAvailBytesforLocalStorage();
            long mediaSize = -1;
            if (meCloud != null) {
                mediaSize = meCloud.getFileSize();
            } else if (mePC != null) {
                mediaSize = mePC.getFileSize();
            } else {
                // With neither a cloud nor a PC item there is nothing to download, so the action
                // stops with fail().
                proceed = false;
            }
            if (proceed && mediaSize >= availLocalStorage) {
                DialogUtil.showDialogWarning(activity, activity.getString(R.string.local_storage_full));
                proceed = false;
            }
        }

        if (!proceed) {
            if (listener != null) {
                listener.fail();
            }
            return;
        }

        /* let it go... */
        if (proceed) {
            // The download is queued only inside allow, after the cellular prompt. A cloud item
            // takes priority over a PC item.
            CheckCellularDialog.PromptCallback callback = new CheckCellularDialog.PromptCallback() {
                @Override
                public void allow() {
                    long taskId = -1;
                    TransferCentre transferCentre = TransferCentre.getInstance(activity);
                    if (meCloud != null) {
                        taskId = transferCentre.addCloudDownload(meCloud);
                    } else if (mePC != null) {
                        // A PC item can only be fetched from a known device. Without one the
                        // listener gets fail() and no task is created.
                        if (device != null) {
                            taskId = transferCentre.addPCDownload(mePC, device);
                        } else {
                            reportFail();
                            return;
                        }
                    } else {
                        reportFail();
                        return;
                    }
                    if (listener != null) {
                        listener.commit(taskId);
                    }
                }

                private void reportFail() {
                    if (listener != null) {
                        listener.fail();
                    }
                }

                @Override
                public void deny() {
                    LogUtil.d(TAG, "download cancel for not allow transfer using cellular data");
                    reportFail();
                }
            };
            // This is the only caller in this class that passes true to the cellular check.
            CheckCellularDialog.checkCellularTransferPermission(activity, callback, true);
        }
    }

    /**
     * Looks for an existing local copy in three steps and returns the first path found, or null.
     * First comes a download-table row whose file still exists. Then, if getFromLocal is set, the
     * source id of an item uploaded from this phone. Then, for a logged-in user, a VideoProvider
     * row recorded as downloaded from "clo" plus the user id or "dev" plus the device id.
     */
    static String getPreviousDownloadPath(final MediaItem meCloud,
                                          final MediaInfo mePC,
                                          final DevicePingEntity device,
                                          boolean getFromLocal) {
        if (meCloud == null && mePC == null) {
            return null;
        }
        String rtnVal = null;

        /* 判断要下载的项目是否已经下载过了*/
        DownloadMIProvider provider = DownloadMIProvider.getInstance();
        if (null == provider) {
            return rtnVal;
        }

        Cursor cursor = null;
        // A PC item is used only together with its device, and in that case it wins over a cloud
        // item. A PC item without a device and without a cloud item returns null.
        if (mePC != null && device != null) {
            cursor = provider.queryMediaByPC(mePC.getId(), device.getInstanceId());
        } else if (null != meCloud) {
            cursor = provider.queryMediaByCloud(meCloud.getMediaId(), meCloud.getMediaOwnerId());
        } else {
            return rtnVal;
        }

        // Only the first row is read. If its mi_url file has been deleted, the result stays null
        // and the later steps still run.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String mi_url = cursor.getString(cursor.getColumnIndex("mi_url"));
            rtnVal = (new File(mi_url).exists()) ? mi_url : null;
        }

        // The cursor is closed on every path that opened it.
        cursor.close();

        /* 如果要下载的媒体是从本地上传的，直接使用本地地址即可 */
        if (getFromLocal && !StringUtil.isStringValid(rtnVal) && isUploadFromLocal(meCloud, mePC)) {
            /* use local media artifact instead of download */
            rtnVal = (mePC != null) ? mePC.getSourceId() : meCloud.getSourceId();
        }

        /* search media item from local, case: the download source from local */
        if (!StringUtil.isStringValid(rtnVal) && UserManager.getInstance().isLogin()) {
            // The source key mirrors the one the upload checks use, for example "clo42" for cloud
            // user 42 or "dev" plus the PC instance id.
            String source = null;
            String srcKey = null;
            if (meCloud != null) {
                source = "clo" + UserManager.getInstance().getUser().getId();
                srcKey = meCloud.getMediaId();
            } else if (mePC != null && device != null) {
                source = "dev" + device.getInstanceId();
                srcKey = mePC.getId();
            }
            // With no usable source key, for example a PC item without a device, the value found
            // so far is returned.
            if (!StringUtil.isStringValid(source) || !StringUtil.isStringValid(srcKey)) {
                return rtnVal;
            }

            VideoProvider videoProvider = VideoProvider.getInstance(null);
            // The _PATH of the first matching row is returned without checking that the file
            // exists, unlike the download-table step above.
            Cursor mediaInfocur = videoProvider.queryDownloadSource(source, srcKey);
            if (null != mediaInfocur) {
                if (1 <= mediaInfocur.getCount()) {
                    mediaInfocur.moveToFirst();
                    rtnVal = mediaInfocur.getString(mediaInfocur.getColumnIndex("_PATH"));
                }
                mediaInfocur.close();
            }
        }
        return rtnVal;
    }

    /**
     * Shares a media item, downloading it first if needed. It needs storage permission, but it
     * does no premium or duplicate checks. A local copy found by getPreviousDownloadPath,
     * including an uploaded-from-phone original, is shared at once.
     */
    public static void downloadShare(final MediaItem meCloud,
                                     final MediaInfo mePC,
                                     final DevicePingEntity device,
                                     final Activity activity, Listener listener) {
        if (!DeviceUtil.checkPermissions(activity)) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.grant_permission)
                    .setIcon(R.drawable.ic_checkmark_error)
                    .setMessage(R.string.download_no_permission)
                    .create()
                    .show();
            return;
        }

        /* 判断要下载的项目是否已经下载过了，如果已经下载，则直接分享本地url */
        String pathInLocal = getPreviousDownloadPath(meCloud, mePC, device, true);
        if (StringUtil.isStringValid(pathInLocal)) {
            Set<String> paths = new HashSet<>();
            paths.add(pathInLocal);
            ShareController.shareWithPath(paths, activity);
            return;
        }

        if (listener != null) {
            /* 下载并分享 */
            TransferCentre transferCentre = TransferCentre.getInstance(activity);
            // With a listener, the share task is created and handed over with -1 as its task id,
            // and the caller drives the download.
            listener.download(transferCentre.createDownloadShareTask(meCloud, mePC, device, null), -1L);
        } else {
            // Without a listener, a DownloadShareDialog runs the download itself. A cloud item is
            // preferred, and a PC item needs its device.
            final DownloadShareDialog mVideoShare = new DownloadShareDialog(activity);
            if (meCloud != null) {
                mVideoShare.setDataSource(null, null, meCloud);
            } else if (device != null && mePC != null) {
                mVideoShare.setDataSource(device, mePC, null);
            }

            mVideoShare.setDownloadRefresh(new DownloadShareDialog.OnDownloadNotification() {
                @Override
                public void onDownloadComplete(final String destPath) {
                    Set<String> paths = new HashSet<>();
                    paths.add(destPath);
                    ShareController.shareWithPath(paths, activity);
                    // The finished file is shared first and only then is the dialog closed.
                    mVideoShare.close();
                }

                @Override
                public void onDownloadFailure(boolean aborted) {
                    // A download the user aborted ends quietly. Any other failure shows a
                    // share-failed dialog.
                    if (aborted) {
                        return;
                    }
                    // The failure dialog is posted to the main queue so it is built on the UI
                    // thread.
                    DispatchQueue.Main.async(new Runnable() {
                        public void run() {

                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.share_failed_title)
                                    .setIcon(R.drawable.ic_checkmark_warning)
                                    .setMessage(R.string.share_failed)
                                    .create()
                                    .show();

                        }
                    });
                }
            });
            mVideoShare.show();
        }

    }


    /**
     * Copies the fields of whichever item matches type into one RealVideoInfo so a single
     * formatter builds the text. Only the item for that type is read, so the others may be null.
     * The dialog is returned already shown, with one OK button that dismisses it.
     */
    static RPAlertDialog showMediaInfo(RPSourceType type,
                                    RealVideoInfo meLocal, MediaInfo mePC, MediaItem meCloud, Activity activity) {
        RealVideoInfo modelItem = new RealVideoInfo();
        switch (type) {
            case PC:
                modelItem.setWidth(mePC.getWidth());
                modelItem.setHeight(mePC.getHeight());
                modelItem.setDuration(mePC.getDuration());
                modelItem.setClipName(mePC.getFileName());
                modelItem.setClipUrl(mePC.getFilePath());
                modelItem.setSize(mePC.getFileSize());
                modelItem.setFileFormat(mePC.getFileFormat());
                break;
            case LOCAL:
                modelItem.setWidth(meLocal.getWidth());
                modelItem.setHeight(meLocal.getHeight());
                modelItem.setDuration(meLocal.getDuration());
                modelItem.setClipName(meLocal.getClipName());
                modelItem.setClipUrl(meLocal.getClipUrl());
                modelItem.setSize(meLocal.getSize());
                modelItem.setFileFormat(meLocal.getFileFormat());
                break;
            case CLOUD:
                modelItem.setWidth(meCloud.getWidth());
                modelItem.setHeight(meCloud.getHeight());
                modelItem.setDuration(meCloud.getDuration());
                modelItem.setClipName(meCloud.getTitle());
                // Cloud items have no file path, so the location line shows a label string
                // instead.
                modelItem.setClipUrl(activity.getString(R.string.title_realplayer_cloud));
                modelItem.setSize(meCloud.getFileSize());
                modelItem.setFileFormat(meCloud.getFileFormat());
                break;
        }
        LogUtil.i(TAG,"me.getClipName(): "+ modelItem.getClipName());
        StringBuffer sb = new StringBuffer();
        sb.append(activity.getString(R.string.info_name)).append(" ").append(modelItem.getClipName()).append("\n");
        sb.append(activity.getString(R.string.info_mime)).append(" ");
        if(modelItem.getFileFormat()!=null) {
            sb.append(modelItem.getFileFormat());
        }
        sb.append("\n");
        // Width and height are joined as, for example, 1920x1080.
        sb.append(activity.getString(R.string.info_resolution)).append(" ").append(modelItem.getWidth() + "x" + modelItem.getHeight()).append("\n");
        // The duration is cast to int before it is formatted.
        sb.append(activity.getString(R.string.info_duration)).append(" ").append(StringUtil.formatTimeSignature((int) modelItem.getDuration())).append("\n");
        sb.append(activity.getString(R.string.info_size)).append(" ").append(FileUtil.formatFileSize(modelItem.getSize())).append("\n");
        sb.append(activity.getString(R.string.info_location)).append(" ").append(modelItem.getClipUrl()).append("\n");

        RPAlertDialog infoDlg = new RPAlertDialog(activity);
        infoDlg.setTitle(activity.getString(R.string.info_title));
        infoDlg.setMessage(sb.toString());
        infoDlg.setPositiveButton(activity.getResources().getString(R.string.ok), view -> infoDlg.dismiss());
        infoDlg.setNegativeButton(null, null);
        infoDlg.show();
        return infoDlg;
    }

    /**
     * Pauses playback through the listener, then asks for confirmation. Confirming a PC item only
     * shows a toast, and nothing is deleted. A local item is deleted on a background thread, and a
     * cloud item through a network request. Cancel and the close button both dismiss the dialog
     * and resume playback.
     */
    static void delete(final RPSourceType type, final RealVideoInfo info, final MediaItem cloudItem,
                       final Activity mActivity, final Listener mListener,
                       final ItemMoreOptionsMenu.OnProcessListener itemListener,
                       int position) {
        if (mListener != null) {
            mListener.pause();
        }
        final RPAlertDialog deleteDlg = new RPAlertDialog(mActivity);
        deleteDlg.setCancelButtonVisible(false);
        deleteDlg.setTitle(mActivity.getResources().getString(R.string.delete_title));
        switch (type) {
            case PC:
                deleteDlg.setMessage(mActivity.getString(R.string.delete_pc_tips));
                break;
            case LOCAL:
                deleteDlg.setMessage(mActivity.getString(R.string.delete_local_tips));
                break;
            case CLOUD:
                deleteDlg.setMessage(mActivity.getString(R.string.delete_cloud_tips));
                break;
        }
        deleteDlg.setPositiveButton(mActivity.getString(R.string.delete_button), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (type) {
                    case PC:
                        deleteDlg.dismiss();
                        Toast.makeText(mActivity, mActivity.getString(R.string.delete_pc_server), Toast.LENGTH_SHORT).show();
                        break;
                    case LOCAL:
                        LogUtil.d(TAG, "deleted RealMediaInfo " + info.toString());
                        // Local deletion touches the database, MediaStore and the file system, so
                        // it is run off the UI thread.
                        AsyncTask.execute(() -> {
                            doLocalContentDelete(info, mActivity, new TaskStatusListener() {
                                @Override
                                public void commit(long taskId) {
                                    if (mListener != null) {
                                        mListener.finish(true);
                                    }
                                    if (itemListener != null) {
                                        // Local results are keyed by the item's database id cast
                                        // to int, while cloud results use the list position passed
                                        // in.
                                        itemListener.actionFinished((int) info.getId(), RPActionType.PHONE_DELETE);
                                    }
                                }

                                @Override
                                public void fail() {

                                }

                                @Override
                                public void error() {

                                }

                            });
                            deleteDlg.dismiss();
                        });
                        break;
                    case CLOUD:
                        // On fail the dialog is dismissed and playback resumes. On commit the
                        // listener's finish(true) is called instead.
                        doCloudContentDelete(cloudItem, mActivity, new TaskStatusListener() {

                            @Override
                            public void commit(long taskId) {
                                deleteDlg.dismiss();
                                if (mListener != null) {
                                    mListener.finish(true);
                                }
                                if (itemListener != null) {
                                    itemListener.actionFinished(position, RPActionType.CLOUD_DELETE);
                                }
                            }

                            @Override
                            public void fail() {
                                deleteDlg.dismiss();
                                if (mListener != null) {
                                    mListener.play();
                                }
                            }

                            @Override
                            public void error() {

                            }
                        });
                        break;
                }

            }
        });
        // One listener serves both the cancel button and the close button, so both resume
        // playback.
        View.OnClickListener listener = view ->{
                deleteDlg.dismiss();
                if (mListener != null) {
                    mListener.play();
                }
        };
        deleteDlg.setNegativeButton(mActivity.getString(R.string.cancel), listener);
        deleteDlg.setOnCloseButtonListener(listener);
        deleteDlg.show();
    }

    /**
     * Deletes one local video in order: remove it from the default playlist, delete its app
     * database row, delete its MediaStore row, then delete the file. commit(0) is always called at
     * the end, even if the file could not be removed.
     */
    private static void doLocalContentDelete(RealVideoInfo me, Activity activity, TaskStatusListener listener) {
        MediaPlayerService.SourceContent.getInstance().tryToRemoveDefaultPlayList(me);
        VideoProvider.getInstance(activity).deleteByID(String.valueOf(me.getId()));
        // An ext id of -1 skips the MediaStore delete. Otherwise that row is removed by its _id.
        if (me.getExtID() != -1) {
            activity.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id=" + me.getExtID(), null);
        }
        try {
            File file = new File(me.getClipUrl());
            if (!file.getAbsoluteFile().delete()) {
                // If an immediate delete fails, deletion is retried when the JVM exits.
                file.deleteOnExit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.commit(0);
        }
    }

    /**
     * Sends an asynchronous delete request for the cloud item. Both outcomes are posted to the
     * main queue. Any response counts as success, whatever its code, and an error shows a toast
     * with the message and calls fail().
     */
    private static void doCloudContentDelete(MediaItem cloudItem, Activity activity, TaskStatusListener listener) {
        new MediaDeleteRequest(cloudItem)
                .fetchDataByDelete(new RPCoreRequest.Executor() {
                    @Override
                    public void response(String recvStr, int code) {
                        DispatchQueue.Main.async(() -> {
                            if (listener != null) {
                                listener.commit(0);
                            }
                        });

                    }

                    @Override
                    public void error(String e, int code) {
                        DispatchQueue.Main.async(() -> {
                            Toast.makeText(activity, "Error:(" + e + ")", Toast.LENGTH_SHORT).show();
                            if (listener != null) {
                                listener.fail();
                            }
                        });
                    }
                });
    }

    /**
     * Result callback for the actions above. commit carries a task id (0 where no single id
     * exists), and fail and error report that the action stopped.
     */
    public interface TaskStatusListener {
        void commit(long taskId);
        void fail();
        void error();
    }

    /**
     * 如果要删除的本地媒体或是云盘媒体，如果当前正在播放，则不允许删除
     */
    static boolean canDelete(RealVideoInfo me, MediaItem cloudItem, Activity activity) {
        if (MediaPlayerService.getMediaPlayer() == null) {
            return true;
        }

        boolean canDelete = true;
        MediaPlayerService.SourceContent source = MediaPlayerService.SourceContent.getInstance();
        RPSourceType sourceType = source.getCurrSourceType();
        // Each comparison runs only when the player's current source type matches the kind of item
        // being checked.
        if (me != null && sourceType == RPSourceType.LOCAL) {

            String mi_url = me.getClipUrl();
            canDelete = (!(mi_url.equalsIgnoreCase(MediaPlayerService.getSource())
                    || (CastKits.getInstance().isInPlayback() && VideoServer.getInstance().getPath().equalsIgnoreCase(mi_url))));

        } else if (cloudItem != null && sourceType == RPSourceType.CLOUD) {

            MediaItem currCloudItem = source.getCloudItem();
            canDelete = (!(cloudItem.getMediaId().equalsIgnoreCase(currCloudItem.getMediaId())));

        }

        //tip
        if (!canDelete) {
            // The warning is posted to the main queue because deleteContents calls this from a
            // background thread.
            DispatchQueue.Main.async(() -> DialogUtil.showDialogWarning(activity, activity.getString(R.string.delete_in_playing_video)));
        }

        return canDelete;
    }


    /**
     * Bulk delete after one confirmation. The local list takes precedence, and the cloud list is
     * used only when no local list is given. The work runs on a background thread and skips any
     * item that canDelete refuses. commit(0) follows the loop even if items were skipped, and for
     * cloud items it comes before the requests have answered.
     */
    public static void deleteContents(final List<RealVideoInfo> localVideoList,
                                       final List<MediaItem> cloudVideoList,
                                       final Activity activity, TaskStatusListener listener) {

        if (activity == null || (localVideoList == null && cloudVideoList == null)) {
            return;
        }

        final RPAlertDialog deleteDlg = new RPAlertDialog(activity);
        deleteDlg.setCancelButtonVisible(false);
        deleteDlg.setTitle(activity.getResources().getString(R.string.delete_title));

        int tipsID = 0;
        if (localVideoList != null) {
            // Exactly one item picks the single-item message, and any other size picks the
            // delete-all message. An empty list still shows the dialog, but confirming it deletes
            // nothing and calls no listener.
            tipsID = (1 == localVideoList.size()) ? R.string.delete_local_tips : R.string.delete_local_all_tips;
        } else {
            tipsID = (1 == cloudVideoList.size()) ? R.string.delete_cloud_tips : R.string.delete_cloud_all_tips;
        }
        deleteDlg.setMessage(activity.getString(tipsID));
        deleteDlg.setPositiveButton(activity.getString(R.string.delete_button), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDlg.dismiss();
                AsyncTask.execute(() -> {
                    if (localVideoList != null && !localVideoList.isEmpty()) {
                        EventTracker.getInstance().reportDelete(RPSourceType.LOCAL);
                        for (RealVideoInfo info : localVideoList) {
                            if (canDelete(info, null, activity)) {
                                // A null listener is passed, so per-item results are not reported.
                                // Only the single commit after the loop is.
                                doLocalContentDelete(info, activity, null);
                            }
                        }
                        if (listener != null) {
                            listener.commit(0);
                        }
                    } else if (cloudVideoList != null && !cloudVideoList.isEmpty()) {
                        EventTracker.getInstance().reportDelete(RPSourceType.CLOUD);
                        for (MediaItem item : cloudVideoList) {
                            if (canDelete(null, item, activity)) {
                                doCloudContentDelete(item, activity, null);
                            }
                        }
                        if (listener != null) {
                            listener.commit(0);
                        }
                    }
                });
            }
        });

        // Cancel and close only dismiss the dialog. This path does not pause or resume playback.
        View.OnClickListener cancelListener = view -> deleteDlg.dismiss();

        deleteDlg.setNegativeButton(activity.getString(R.string.cancel), cancelListener);
        deleteDlg.setOnCloseButtonListener(cancelListener);
        deleteDlg.show();
    }
}
