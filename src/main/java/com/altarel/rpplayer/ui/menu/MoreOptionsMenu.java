/*
 * Builds and drives a popup menu of actions for the media item held by the shared
 * MediaPlayerService.SourceContent instance. The constructor inflates the menu, forces item icons
 * on through reflection and decorates it once. show() then recomputes whether download and cloud
 * upload apply, decorates again and displays the menu. Clicks go to OptionMenuAction helpers or to
 * the Listener. CLOUD sources pass the cloud item, and PC sources pass the device item plus its
 * ping entity with the cloud item nulled. Local items are read from the default playlist at the
 * local play index.
 */
package com.altarel.rpplayer.ui.menu;

import android.app.Activity;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.CloudLibrary;
import com.altarel.rpplayer.library.entity.RealMediaInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.transfer.TransferManager;
import com.altarel.rpplayer.transfer.UploadTask;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.ui.common.RPSourceType;
import com.altarel.rpplayer.util.DeviceUtil;
import com.altarel.rpplayer.util.ShareController;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.dialog.RPAlertDialog;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class MoreOptionsMenu implements PopupMenu.OnMenuItemClickListener {
    private static final String TAG = MoreOptionsMenu.class.getSimpleName();
    private PopupMenu mPopupMenu      = null;
    private MediaPlayerService.SourceContent mSource         = null;
    private Activity mActivity             = null;
    private Listener mListener             = null;
    /**
     * Set by show() from hasDownloaded(); when true, decorateMenu hides the download item for PC
     * and CLOUD sources.
     */
    private boolean  mHideDownloadIcon     = false;
    /**
     * Holds the negation of canUpload2Cloud(), and is read only in the LOCAL branch of
     * decorateMenu.
     */
    private boolean  mHideUploadCloudIcon     = false;
    /**
     * Last dialog returned by showMediaInfo, kept so dismissDialogs can close it if it is still
     * showing.
     */
    private RPAlertDialog mInfoDlg           = null;
    /**
     * When true, shareItem hands a null listener to OptionMenuAction.downloadShare instead of
     * mListener.
     */
    private boolean mFromMiniView = false;

    public MoreOptionsMenu(Activity act, ImageView anchor) {
        this(act, anchor, false);
    }

    public MoreOptionsMenu(Activity act, ImageView anchor, boolean miniView) {
        mActivity = act;
        mFromMiniView = miniView;
        mPopupMenu = new PopupMenu(mActivity, anchor);

        MenuInflater inflater = mPopupMenu.getMenuInflater();
        inflater.inflate(R.menu.full_screen_more_options_menu, mPopupMenu.getMenu());

        mPopupMenu.setOnMenuItemClickListener(this);
        // The dismiss callback does nothing; it is registered only so a listener is set.
        mPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });

        // Force the popup to show item icons via its private helper
        try {
            // Reads PopupMenu's private field named mPopup; if the field is absent or
            // inaccessible, the exception is printed and the menu simply shows without forced
            // icons.
            Field mPopup = mPopupMenu.getClass().getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            MenuPopupHelper popupHelper = (MenuPopupHelper) mPopup.get(mPopupMenu);
            popupHelper.setForceShowIcon(true);
        } catch (IllegalAccessException |NoSuchFieldException e) {
            e.printStackTrace();
        }

        // mSource starts as null from its initializer, so the constructor always takes the shared
        // SourceContent instance here.
        if (null == mSource) {
            mSource = MediaPlayerService.SourceContent.getInstance();
        }

        // The first decoration runs with both hide flags false, so download stays visible for PC
        // and CLOUD until show() recomputes the flags.
        decorateMenu();
    }

    public void uninit() {}

    public void setListener(Listener l) {
        mListener = l;
    }

    /**
     * Upload is offered only for LOCAL sources with a signed-in user and a resolvable local item.
     * It is refused when the item's source equals "clo" plus the user id, ignoring case (user 42
     * matches "CLO42"), and its source id already exists in the cloud library. It is also refused
     * when the clip URL is already marked uploaded.
     */
    private boolean canUpload2Cloud() {
        if (mSource.getCurrSourceType() != RPSourceType.LOCAL) {
            return false;
        }

        UserEntity user = UserManager.getInstance().getUser();
        if (null == user) {
            return false;
        }

        RealVideoInfo rm = getLocalRealVideoInfo();
        if (null == rm) {
            return false;
        }

        String owner = rm.getSource();
        String sources = rm.getSourceId();
        if (StringUtil.isStringValid(owner) && owner.equalsIgnoreCase("clo" + user.getId())) {

            if (StringUtil.isStringValid(sources)
                    && CloudLibrary.getInstance().isExist(sources)) {
                return false;
            }
        }

        if(CloudLibrary.getInstance().isUploaded(rm.getClipUrl())) {

            return false;
        }
        return true;
    }

    /**
     * A PC source passes its device item and ping entity with a null cloud item, and any other
     * source passes the cloud item. The item counts as downloaded when a non-empty previous
     * download path comes back.
     */
    private boolean hasDownloaded() {
        CloudMediaInfo.MediaItem media = mSource.getCloudItem();
        DeviceMediaInfo.MediaInfo di = null;
        DevicePingEntity dpe = null;
        if (RPSourceType.PC == mSource.getCurrSourceType()) {
            di = mSource.getDeviceItem();
            dpe = mSource.getDevicePingEntity();
            media = null;
        }

        return StringUtil.isStringValid(OptionMenuAction.getPreviousDownloadPath(media, di, dpe, true));
    }

    /**
     * The flags must be computed before decorateMenu, because decoration only reads them.
     */
    public void show() {
        mHideDownloadIcon = hasDownloaded();
        mHideUploadCloudIcon = !canUpload2Cloud();
        decorateMenu();
        mPopupMenu.show();
    }

    public void dismissDialogs() {
        if (mInfoDlg != null && mInfoDlg.isShowing()) {
            mInfoDlg.dismiss();
        }
    }

    private void decorateMenu() {
        MenuItem dismiss = mPopupMenu.getMenu().findItem(R.id.dismissplayer);
        // Matches on the activity's simple class name, so a renamed or subclassed activity keeps
        // the dismiss item visible.
        if (mActivity.getClass().getSimpleName().equals("NativePlayerActivity")) {
            dismiss.setVisible(false);
        }

        MenuItem download = mPopupMenu.getMenu().findItem(R.id.download);
        MenuItem upload = mPopupMenu.getMenu().findItem(R.id.cloud_upload);
        MenuItem delete = mPopupMenu.getMenu().findItem(R.id.delete);
        MenuItem upload2PC = mPopupMenu.getMenu().findItem(R.id.pc_upload);
        MenuItem cast = mPopupMenu.getMenu().findItem(R.id.cast);

        // Each branch sets download, upload, PC upload and delete for one source type; cast is
        // handled after the switch.
        switch (mSource.getCurrSourceType()) {
            case PC:
                if (mHideDownloadIcon) {
                    download.setVisible(false);
                } else {
                    download.setTitle(mActivity.getResources().getString(R.string.syncfrompc));
                    download.setIcon(mActivity.getResources().getDrawable(R.drawable.ic_computer, null));
                    download.setVisible(true);
                }
                upload.setVisible(false);
                upload2PC.setVisible(false);
                delete.setVisible(false);
                break;
            case CLOUD:
                if (mHideDownloadIcon) {
                    download.setVisible(false);
                } else {
                    download.setTitle(mActivity.getResources().getString(R.string.syncfromcloud));
                    download.setIcon(mActivity.getResources().getDrawable(R.drawable.ic_download, mActivity.getTheme()));
                    download.setVisible(true);
                }
                upload.setVisible(false);
                upload2PC.setVisible(false);
                delete.setVisible(true);
                break;
            case LOCAL:
                download.setVisible(false);
                upload.setVisible(!mHideUploadCloudIcon);
                upload2PC.setVisible(true);
                // Delete is hidden on Android 11 and later
                delete.setVisible(!DeviceUtil.isGreater11OSVersion());
                break;
        }

        // Cast is hidden for every source type, whatever the switch above did.
        cast.setVisible(false);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        TransferManager.getInstance();

        switch (menuItem.getItemId()) {
            // Passes false to finish(), leaving it to the listener whether the activity itself
            // closes.
            case R.id.dismissplayer:
                if (null != mListener) {
                    mListener.finish(false);
                }
                break;
            case R.id.download: {
                // Local content has nothing to download, so the click returns without acting.
                if (RPSourceType.LOCAL == mSource.getCurrSourceType()) {
                    Log.w(TAG, "local content, nou support download");
                    return false;
                }

                CloudMediaInfo.MediaItem media = mSource.getCloudItem();
                DeviceMediaInfo.MediaInfo di = null;
                DevicePingEntity dpe = null;

                // For PC content the cloud item is dropped, so OptionMenuAction.download works
                // from the device item and ping entity alone.
                if (RPSourceType.PC == mSource.getCurrSourceType()) {
                    di = mSource.getDeviceItem();
                    dpe = mSource.getDevicePingEntity();
                    media = null;
                }

                OptionMenuAction.download(media, di, dpe, mActivity, mListener);
                break;
            }
            case R.id.cloud_upload: {
                RealVideoInfo rm = getLocalRealVideoInfo();
                if (null == rm) {
                    break;
                }

                OptionMenuAction.upload2cloud(rm, mActivity, mListener);
                break;
            }
            case R.id.delete: {
                deleteItem();
                break;
            }
            case R.id.share: {
                shareItem();
                break;
            }
            case R.id.info: {
                showMediaInfo();
                break;
            }
            case R.id.cast:
                toggleCast();
                break;
            case R.id.pc_upload:{

                RealVideoInfo rm = getLocalRealVideoInfo();
                if(rm == null){
                    break;
                }
                OptionMenuAction.upload2pc(rm,mActivity,mListener);
                break;
            }
            default:
                break;
        }

        // Every path returns false, so PopupMenu never treats the click as consumed by this
        // listener.
        return false;
    }

    private void toggleCast() {
        if(null != mListener) {
            mListener.cast();
        }
    }

    /**
     * For LOCAL, an unresolvable item aborts before the delete event is reported. Other types pass
     * a null video info along with the cloud item, and the event is reported before the delete
     * call.
     */
    private void deleteItem() {
        RPSourceType type = mSource.getCurrSourceType();
        RealVideoInfo rm = null;
        if (type == RPSourceType.LOCAL) {
           rm = getLocalRealVideoInfo();
           if(rm == null) return;
        }
        EventTracker.getInstance().reportDelete(type);

        OptionMenuAction.delete(type, rm, mSource.getCloudItem(),
                                mActivity, mListener, null, 0);
    }

    /**
     * Exactly one of rm, ci or di is filled, chosen by source type; a LOCAL item that cannot be
     * resolved shows no dialog and leaves mInfoDlg unchanged.
     */
    private void showMediaInfo() {
        RealVideoInfo rm = null;
        CloudMediaInfo.MediaItem ci = null;
        DeviceMediaInfo.MediaInfo di = null;

        switch (mSource.getCurrSourceType()) {
            case LOCAL:
                rm = getLocalRealVideoInfo();
                if(rm == null){
                    return;
                }
                break;
            case CLOUD:
                ci = mSource.getCloudItem();
                break;
            case PC:
                di = mSource.getDeviceItem();
                break;
        }

        mInfoDlg = OptionMenuAction.showMediaInfo(mSource.getCurrSourceType(), rm, di, ci, mActivity);
    }

    /**
     * An index beyond the playlist yields null instead of throwing. For example, with three
     * entries and play index 3, get throws and this returns null.
     */
    private RealVideoInfo getLocalRealVideoInfo(){
        try {
            return (RealVideoInfo) mSource.getDefaultPlayList().get(mSource.getLocalPlayIndex());
        }catch (IndexOutOfBoundsException ie){
            return null;
        }
    }

    /**
     * LOCAL shares the single resolved item through ShareController, while CLOUD and PC go through
     * downloadShare with the same item selection as download.
     */
    private void shareItem() {
        RPSourceType type = mSource.getCurrSourceType();

        switch (type) {
            case LOCAL:
                RealVideoInfo rm = getLocalRealVideoInfo();
                if(rm == null){
                   return;
                }
                Set<RealMediaInfo> sel = new HashSet<>();
                sel.add(rm);
                ShareController.share(sel, mActivity);
                break;
            case CLOUD:
            case PC:
                CloudMediaInfo.MediaItem ci = mSource.getCloudItem();
                DeviceMediaInfo.MediaInfo di = null;
                DevicePingEntity dpe = null;
                if (type == RPSourceType.PC) {
                    di = mSource.getDeviceItem();
                    dpe = mSource.getDevicePingEntity();
                    ci = null;
                }
                // From the mini view no listener is passed, so downloadShare gets no callbacks for
                // this share.
                OptionMenuAction.downloadShare(ci, di, dpe, mActivity, mFromMiniView ? null : mListener);
                break;
        }

        // The share event is reported after either branch, but not when a LOCAL item could not be
        // resolved, since that path returns early.
        EventTracker.getInstance().reportShare(type);
    }

    /**
     * finish(false) and cast() are called directly by this menu; the listener is also handed to
     * OptionMenuAction helpers for download, upload, delete and share.
     */
    public interface Listener {
        void pause();
        void play();
        void upload(UploadTask ut, long updateTime);
        void download(DownloadTask dt, long updateTime);
        void finish(boolean activityFinish);
        void cast();
    }
}
