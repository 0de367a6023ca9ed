/*
 * Builds and shows a "more options" list dialog for one video from the phone, a PC or the cloud,
 * and routes the chosen option to play, cast, upload, share, info, delete or download actions. The
 * constructor fixes the source type and builds the option list and dialog once. setData must then
 * supply the selected position and the objects for that source type before the dialog is shown and
 * an option is clicked. A click is matched by the option's icon resource and sent to a private
 * action method, which reads the stored objects through typed getters; the dialog is then
 * dismissed. The actions pass the selected item on to OptionMenuAction, NativePlayerActivity or
 * ShareController.
 */
package com.altarel.rpplayer.ui.menu;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.entity.RealMediaInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.ui.activity.LoginActivity;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.ui.adapter.ItemMoreAdapter;
import com.altarel.rpplayer.ui.fragment.cloud.CloudVideoListFragment;
import com.altarel.rpplayer.ui.fragment.pc.PCVideoListFragment;
import com.altarel.rpplayer.ui.fragment.phone.PhoneVideoListFragment;
import com.altarel.rpplayer.ui.common.RPActionType;
import com.altarel.rpplayer.ui.common.RPSourceType;
import com.altarel.rpplayer.util.DeviceUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.ShareController;
import com.altarel.rpplayer.view.dialog.RPListDialog;
import com.altarel.rpplayer.viewmodel.MoreModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The constructor registers this class as the adapter's click listener, so onItemClick is the only
 * entry point from the dialog.
 */
public class ItemMoreOptionsMenu implements ItemMoreAdapter.OnItemClickListener
{
    private static final String TAG = "ItemMoreOptionsMenu";
    /**
     * Set only by the matching fragment constructor and left null when the Activity constructor is
     * used. The LOCAL and CLOUD play and cast actions pass these fields on, so they get null in
     * that case.
     */
    CloudVideoListFragment mCloudFragment = null;
    PhoneVideoListFragment mPhoneFragment = null;
    private Activity mActivity;
    /**
     * Chosen once at construction; it selects both the option list and which slots of mObjects
     * each action reads.
     */
    private RPSourceType mType;
    private List<MoreModel> mList;
    private RPListDialog mDialog;
    /**
     * Row index of the selected item. It moves the local cursor and is passed on to the player,
     * cast and delete actions.
     */
    private int mPosition;
    /**
     * Layout depends on mType. LOCAL expects a Cursor at index 0, and CLOUD a
     * CloudMediaInfo.MediaItem at index 0. PC expects a DevicePingEntity at 0, a
     * DeviceMediaInfo.MediaInfo at 1 and a PCVideoListFragment at 2. Any other layout fails in the
     * getters with ClassCastException or ArrayIndexOutOfBoundsException.
     */
    private Object[] mObjects;
    /**
     * May stay null; only delete() forwards it.
     */
    private OnProcessListener mListener;

    /**
     * Constructor
     *
     * @param activity The activity.
     * @param type     RPSourceType
     */
    public ItemMoreOptionsMenu(Activity activity, RPSourceType type)
    {
        // Kept for starting LoginActivity and for the share, info, upload and download actions.
        this.mActivity = activity;
        mType = type;

        // PC and CLOUD get their own lists; LOCAL and any other type fall through to the phone
        // list.
        switch (type)
        {
            case PC:
                mList = createPCList();
                break;

            case CLOUD:
                mList = createCloudList();
                break;

            default:
                mList = createPhoneList();
                break;
        }

        // The adapter and dialog are built once here, so the option list cannot change after
        // construction.
        mDialog = new RPListDialog(mActivity);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setTitle(activity.getString(R.string.title_more_options));
        ItemMoreAdapter adapter = new ItemMoreAdapter(mList);
        adapter.setOnItemClickListener(this);
        mDialog.setAdapter(adapter);
    }


    /**
     * Constructor
     *
     * @param fragment The fragment.
     * @param type     RPSourceType
     */
    public ItemMoreOptionsMenu(CloudVideoListFragment fragment, RPSourceType type)
    {
        // The delegated constructor runs first and builds the dialog, and only then is the
        // fragment stored. Nothing in that constructor reads the fragment, so the order is
        // harmless.
        this(fragment.getActivity(), type);
        mCloudFragment = fragment;
    }

    /**
     * Constructor
     *
     * @param fragment The fragment.
     * @param type     RPSourceType
     */
    public ItemMoreOptionsMenu(PhoneVideoListFragment fragment, RPSourceType type)
    {
        this(fragment.getActivity(), type);
        mPhoneFragment = fragment;
    }

    /**
     * set data
     *
     * @param objects
     */
    public void setData(int position, Object... objects)
    {
        // Must be called before an option is clicked; until then mObjects is null and any action
        // that reads it throws NullPointerException. The varargs array is kept as given.
        this.mPosition = position;
        mObjects = objects;
    }

    /**
     * Set On Process Listener
     */
    public void setOnProcessListener(OnProcessListener listener)
    {
        mListener = listener;
    }

    /**
     * show list dialog
     */
    public void show()
    {
        mDialog.show();
    }

    @Override
    public void onItemClick(int position)
    {
        // Dispatch is by the clicked option's icon resource, not its position, so lists of
        // different lengths share one switch. For example, position 1 in both the cloud and the PC
        // list carries ic_download, so both reach download() despite different labels. An icon
        // with no case does nothing.
        switch (mList.get(position).getResImage())
        {
            case R.drawable.ic_item_play:
                playVideo();
                break;

            case R.drawable.ic_upload_to_pc:
                uploadContentToPC();
                break;

            case R.drawable.ic_download:
                download();
                break;

            case R.drawable.ic_upload:
                uploadContentToCloud();
                break;

            case R.drawable.ic_share_24_black:
                share();
                break;

            case R.drawable.ic_info_24_white:
                showMetadata();
                break;

            case R.drawable.ic_cast_24_black:
                castPlay();
                break;

            case R.drawable.ic_delete_24:
                delete();
                break;

        }
        // Dismissed after every click, including clicks that matched no case.
        mDialog.dismiss();
    }

    // get the seleted local cursor item data
    private RealVideoInfo getSelectedLocalItem()
    {
        // Moves the shared cursor to mPosition before parsing, so the cursor stays on this row
        // afterwards.
        Cursor cursor = (Cursor) mObjects[0];
        cursor.moveToPosition(mPosition);
        return RealVideoInfo.parseFromCursor(cursor);
    }

    //get the selected pc ping entity
    private DevicePingEntity getSelectedPCPingEntity()
    {
        return (DevicePingEntity) mObjects[0];
    }

    // get the selcted pc media item
    private DeviceMediaInfo.MediaInfo getSelectedPCItem()
    {
        return (DeviceMediaInfo.MediaInfo) mObjects[1];
    }

    // get the PC fragment
    private PCVideoListFragment getPCListFragment()
    {
        return (PCVideoListFragment) mObjects[2];
    }

    // get the selected cloud item
    private CloudMediaInfo.MediaItem getSelectedCloudItem()
    {
        return (CloudMediaInfo.MediaItem) mObjects[0];
    }

    /**
     * the Phone list contains the options [Play,Upload to PC,To Cloud]---[Cast,Share,Info]
     * if the OS version is not greater than 11, the Delete option is added.
     */
    private List<MoreModel> createPhoneList()
    {
        final List<MoreModel> list = new ArrayList<>();
        list.add(MoreModel.create(R.drawable.ic_item_play, R.string.menu_more_options_play));
        list.add(MoreModel.create(R.drawable.ic_upload_to_pc, R.string.menu_more_options_uploadtopc));
        list.add(MoreModel.create(R.drawable.ic_upload, R.string.menu_more_options_uploadtocloud));
        list.add(MoreModel.create(R.drawable.ic_cast_24_black, R.string.menu_more_options_cast));
        list.add(MoreModel.create(R.drawable.ic_share_24_black, R.string.menu_more_options_share));
        list.add(MoreModel.create(R.drawable.ic_info_24_white, R.string.menu_more_options_info));

        // Delete is appended last. Where this branch runs the list has seven entries, with delete
        // at position 6; otherwise it has six and offers no delete.
        if (!DeviceUtil.isGreater11OSVersion())
        {
            list.add(MoreModel.create(R.drawable.ic_delete_24, R.string.menu_more_options_delete));
        }

        return list;
    }

    /**
     * the PC list contain Five option [Play,download,castplay,share,info]
     */
    private List<MoreModel> createPCList()
    {
        final List<MoreModel> list = new ArrayList<>();
        list.add(MoreModel.create(R.drawable.ic_item_play, R.string.menu_more_options_play));
        list.add(MoreModel.create(R.drawable.ic_download, R.string.menu_more_options_sync_from_computer));
        list.add(MoreModel.create(R.drawable.ic_cast_24_black, R.string.menu_more_options_cast));
        list.add(MoreModel.create(R.drawable.ic_share_24_black, R.string.menu_more_options_share));
        list.add(MoreModel.create(R.drawable.ic_info_24_white, R.string.menu_more_options_info));

        return list;
    }

    /**
     * the Cloud list contain Six option [Play,download,castplay,share,metadata(info),delete]
     */
    private List<MoreModel> createCloudList()
    {
        final List<MoreModel> list = new ArrayList<>();
        list.add(MoreModel.create(R.drawable.ic_item_play, R.string.menu_more_options_play));
        list.add(MoreModel.create(R.drawable.ic_download, R.string.menu_more_options_download));
        list.add(MoreModel.create(R.drawable.ic_cast_24_black, R.string.menu_more_options_cast));
        list.add(MoreModel.create(R.drawable.ic_share_24_black, R.string.menu_more_options_share));
        list.add(MoreModel.create(R.drawable.ic_info_24_white, R.string.menu_more_options_info));
        list.add(MoreModel.create(R.drawable.ic_delete_24, R.string.menu_more_options_delete));
        return list;
    }

    /**
     * play video
     */
    private void playVideo()
    {
        // 4097 is passed as the request code for every source; types other than these three start
        // nothing.
        switch (mType)
        {
            case LOCAL:
                // This is the same object that getSelectedLocalItem repositions next, so the
                // player receives a cursor already moved to mPosition.
                Cursor cursor = (Cursor) mObjects[0];
                RealVideoInfo videoInfo = getSelectedLocalItem();
                NativePlayerActivity.startLocalVideoPlayer(mPhoneFragment, videoInfo.getClipUrl(), mPosition, (int) videoInfo.getId(),
                        4097, cursor);
                break;

            case CLOUD:
                CloudMediaInfo.MediaItem item = getSelectedCloudItem();
                NativePlayerActivity.startCloudVideoPlayer(mCloudFragment, item,
                        4097);
                break;

            case PC:
                DevicePingEntity entity = getSelectedPCPingEntity();
                DeviceMediaInfo.MediaInfo info = getSelectedPCItem();
                NativePlayerActivity.startPCVideoPlayer(getPCListFragment(), entity, info,
                        4097);
                break;
        }
    }

    /**
     * upload to pc
     */
    private void uploadContentToPC()
    {
        // Without a login the user is sent to LoginActivity and nothing is uploaded.
        if (!UserManager.getInstance().isLogin())
        {
            mActivity.startActivity(new Intent(mActivity, LoginActivity.class));
            return;
        }

        // Only LOCAL items are uploaded; for other types a logged-in click does nothing.
        if (RPSourceType.LOCAL == mType)
        {
            Cursor cursor = (Cursor) mObjects[0];
            cursor.moveToPosition(mPosition);
            OptionMenuAction.upload2pc(RealVideoInfo.parseFromCursor(cursor), mActivity, null);
        }
    }

    /**
     * upload to cloud
     */
    private void uploadContentToCloud()
    {
        if (!UserManager.getInstance().isLogin())
        {
            mActivity.startActivity(new Intent(mActivity, LoginActivity.class));
            return;
        }

        if (RPSourceType.LOCAL == mType)
        {
            Cursor cursor = (Cursor) mObjects[0];
            cursor.moveToPosition(mPosition);
            OptionMenuAction.upload2cloud(RealVideoInfo.parseFromCursor(cursor), mActivity, null);
        }
    }

    /**
     * start cast play
     */
    private void castPlay()
    {
        // Mirrors playVideo with the same request code, but starts casting instead of local
        // playback.
        switch (mType)
        {
            case LOCAL:
                Cursor cursor = (Cursor) mObjects[0];
                RealVideoInfo videoInfo = getSelectedLocalItem();
                NativePlayerActivity.startLocalCast(mPhoneFragment, videoInfo.getClipUrl(), mPosition, (int) videoInfo.getId(),
                        4097, cursor);
                break;

            case CLOUD:
                CloudMediaInfo.MediaItem item = getSelectedCloudItem();
                NativePlayerActivity.startCloudCast(mCloudFragment, item,
                        4097);
                break;

            case PC:
                DevicePingEntity entity = getSelectedPCPingEntity();
                DeviceMediaInfo.MediaInfo info = getSelectedPCItem();
                // PC cast takes the activity rather than a fragment, unlike the LOCAL and CLOUD
                // branches.
                NativePlayerActivity.startPcCast(mActivity, entity, info, 4097);
                break;
        }
    }

    /**
     * share
     */
    private void share()
    {
        switch (mType)
        {
            case LOCAL:
                RealVideoInfo info = getSelectedLocalItem();
                // ShareController takes a set, so the single local item is wrapped in a
                // one-element set.
                Set<RealMediaInfo> set = new HashSet<RealMediaInfo>();
                set.add(info);
                ShareController.share(set, mActivity);
                break;

            case CLOUD:
                runCloudShare();
                break;

            case PC:
                runPCShare();
                break;
        }

        // Reported after the switch, so it runs for every type, including types that matched no
        // case.
        EventTracker.getInstance().reportShare(mType);
    }

    /**
     * share pc video
     */
    private void runPCShare()
    {
        DevicePingEntity entity = getSelectedPCPingEntity();
        DeviceMediaInfo.MediaInfo info = getSelectedPCItem();
        // Both remote share paths use downloadShare and leave null the arguments of the other
        // source. PC passes no cloud item, and cloud passes no PC info or ping entity.
        OptionMenuAction.downloadShare(null, info, entity, mActivity, null);
    }

    /**
     * share cloud video
     */
    private void runCloudShare()
    {
        CloudMediaInfo.MediaItem item = getSelectedCloudItem();
        OptionMenuAction.downloadShare(item, null, null, mActivity, null);
    }

    /**
     * show metadata
     */
    private void showMetadata()
    {
        RealVideoInfo videoInfo = null;
        CloudMediaInfo.MediaItem item = null;
        DeviceMediaInfo.MediaInfo info = null;

        // Exactly one of the three item variables is filled for LOCAL, CLOUD or PC. For any other
        // type all stay null and showMediaInfo receives only the type.
        switch (mType)
        {
            case LOCAL:
                videoInfo = getSelectedLocalItem();
                break;

            case CLOUD:
                item = getSelectedCloudItem();
                break;

            case PC:
                info = getSelectedPCItem();
                break;
        }
        OptionMenuAction.showMediaInfo(mType, videoInfo, info, item, mActivity);
    }

    /**
     * delete video
     */
    private void delete()
    {
        RealVideoInfo videoInfo = null;
        CloudMediaInfo.MediaItem item = null;

        // PC has no case, so for PC both items stay null. Delete appears only in the phone and
        // cloud lists.
        switch (mType)
        {
            case LOCAL:
                videoInfo = getSelectedLocalItem();
                break;

            case CLOUD:
                item = getSelectedCloudItem();
                break;
        }

        // The delete event is reported before the delete action starts.
        EventTracker.getInstance().reportDelete(mType);
        // The listener, which may be null, and the row position are forwarded with the selected
        // item.
        OptionMenuAction.delete(mType, videoInfo, item, mActivity, null, mListener, mPosition);
    }

    /**
     * download video
     */
    private void download()
    {
        // The phone list has no download option; a LOCAL call returns without any action.
        if (mType == RPSourceType.LOCAL)
            return;

        CloudMediaInfo.MediaItem cloudMediaItem = null;
        DevicePingEntity pingEntity = null;
        DeviceMediaInfo.MediaInfo mediaInfo = null;

        if (mType == RPSourceType.CLOUD)
        {
            cloudMediaItem = getSelectedCloudItem();
        } else if (mType == RPSourceType.PC)
        {
            pingEntity = getSelectedPCPingEntity();
            mediaInfo = getSelectedPCItem();
        }

        // Both are null when the type is neither CLOUD nor PC, or when the stored item is itself
        // null. The ping entity is not checked here.
        if (cloudMediaItem == null && mediaInfo == null)
        {
            LogUtil.w(TAG, "all download param is null");
            return;
        }
        OptionMenuAction.download(cloudMediaItem, mediaInfo, pingEntity, mActivity, null);
    }


    private void doSearch()
    {
    }

    /**
     * Interface definition for a callback to be invoked when this task is finish.
     */
    public interface OnProcessListener
    {
        /**
         * Set through setOnProcessListener and forwarded only by delete(); action and type
         * describe the finished work.
         */
        void actionFinished(int action, RPActionType type);
    }

}
