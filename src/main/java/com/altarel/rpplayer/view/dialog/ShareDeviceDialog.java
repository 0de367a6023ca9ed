/*
 * Lets the user send a web link to one of the saved PC devices, records it locally as a download
 * to sync, and then offers a shortcut to the notification screen. The device list is read once in
 * the constructor, so callers chain setShareURL, setTitle and setMessage and then call show().
 * show() either opens the picker or, with exactly one device, goes straight to doTag2Download, and
 * a tap in the adapter also ends there. doTag2Download reports the event, saves the record, queues
 * the prompt dialog and dismisses. triggerDownload is a separate path that asks the device over
 * HTTP to start the download and stores the item it returns.
 */
package com.altarel.rpplayer.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.http.action.device.webdownload.TriggerDownloadRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.ErrorEntity;
import com.altarel.rpplayer.http.pojo.pc.DeviceDownloadItemInfo;
import com.altarel.rpplayer.library.action.PCDeviceAction;
import com.altarel.rpplayer.library.entity.PCDeviceInfo;
import com.altarel.rpplayer.library.provider.DownloadMIProvider;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.ui.activity.NotificationActivity;
import com.altarel.rpplayer.ui.adapter.ShareDeviceAdapter;
import com.altarel.rpplayer.ui.common.RPSourceType;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.util.LinkedList;

/**
 *  分享推送到哪一台pc 仅有一台刚接，直接分享
 */
public class ShareDeviceDialog extends Dialog {

    private static String TAG = ShareDeviceDialog.class.getSimpleName();
    private TextView mTitle;
    private TextView mMessage;
    private String title, message;
    private RecyclerView mShareRecyclerView;
    private View mView;
    private String mShareURL;
    /**
     * Saved devices shown by the adapter and indexed by the row positions it passes back; it is
     * replaced in the constructor, so later changes to the saved list are not seen by this dialog.
     */
    private LinkedList<PCDeviceInfo> mList = new LinkedList<>();
    private RPCheckMarkDialog rpAlert = null;

    public ShareDeviceDialog(@NonNull Context context) {
        super(context);
        // Runs before any setter, so the one-device shortcut in show() is decided from this
        // snapshot.
        mList = PCDeviceAction.getInstance(context).getSavedDeviceList();
    }

    public ShareDeviceDialog setShareURL(String shareURL) {
        // Uses the result of StringUtil.getWebURL when it passes StringUtil.isStringValid, and
        // otherwise keeps the argument unchanged.
        String webURL = StringUtil.getWebURL(shareURL);
        mShareURL = StringUtil.isStringValid(webURL) ? webURL : shareURL;
        return this;
    }

    public String getShareURL() {
        return mShareURL;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public ShareDeviceDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareDeviceDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share_devices);
        mTitle = (TextView) findViewById(R.id.share_title);
        mMessage = (TextView) findViewById(R.id.share_message);
        mShareRecyclerView = findViewById(R.id.share_recycleview);
        mView = findViewById(R.id.share_non);

        if (!TextUtils.isEmpty(message)) {
            mMessage.setText(message);
        }

        if (!TextUtils.isEmpty(title)) {
            mTitle.setText(title);
        }

        // With no saved devices the placeholder view replaces the list; the adapter is still
        // attached below, with the empty list.
        if (0 == mList.size()) {
            mView.setVisibility(View.VISIBLE);
            mShareRecyclerView.setVisibility(View.GONE);
        } else {
            mView.setVisibility(View.GONE);
            mShareRecyclerView.setVisibility(View.VISIBLE);
        }
        mShareRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter reports the tapped row's index into mList, and doTag2Download uses that
        // index directly.
        ShareDeviceAdapter shareDeviceAdapter = new ShareDeviceAdapter(getContext(), mList, index -> {
            doTag2Download(index);
        });
        mShareRecyclerView.setAdapter(shareDeviceAdapter);
    }

    @Override
    public void show() {
        // 一台PC 不弹出对话框
        if (1 == mList.size()) {
            // The dialog is never shown on this path, so onCreate does not run and no views are
            // inflated; doTag2Download touches none of them.
            doTag2Download(0);
        } else {
            super.show();
    }
    }

    private void doTag2Download(int index) {
        // mShareURL stays null until setShareURL is called; returning here also skips the tracking
        // event and the saved record.
        if (mShareURL == null) {
            Toast.makeText(getContext(), R.string.share_err_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        /**
         * 添加Analytics统计
         */
        EventTracker.getInstance().reportTagToDownload(mShareURL, RPSourceType.PC);

        // The index comes either from show(), which passes 0 with one device, or from an adapter
        // row.
        PCDeviceInfo entry = mList.get(index);

            saveWebDownload(entry);
        // The prompt is queued through DispatchQueue.Main before this dialog is dismissed, and it
        // is built with this dialog's context.
        showPostDialog(entry);
        dismiss();

    }

    private void saveWebDownload(PCDeviceInfo entry) {

        // The record id is the current time in hex, so 1700000000000 ms gives "18bcfe56800"; two
        // saves in the same millisecond get the same id.
        String miid = Long.toHexString(System.currentTimeMillis());
        String instanceName = entry.getInstanceName();
        // Stores the device's instance ID and name with the share URL, along with the fixed
        // arguments "1", "8000" and "best"; unlike triggerDownload, none of these values comes
        // from a server reply.
        DownloadMIProvider.getInstance(getContext()).insertforSyncUp(
                "1",
                miid,
                entry.getInstanceID(),
                instanceName,
                mShareURL,
                Integer.toString(8000),
                "best",
                null
        );
        Log.d(TAG, "insert for tagdownload"
                + " miid:"+ miid
                + " device:" + instanceName
                + " url:" + mShareURL
                + " device details:" + entry.toString()
        );
    }


    /**
     * 触发 Server 端 开始下载文件
     * @param pos
     * @param url
     */
    public void triggerDownload(int pos, String url) {

        // pos indexes mList the same way the adapter rows do.
        PCDeviceInfo entry = mList.get(pos);

        // Posts the device entry and URL; the Executor callbacks below handle both the reply and a
        // failed request.
        TriggerDownloadRequest req = new TriggerDownloadRequest(entry, url);
        req.fetchDataByPost(new RPCoreRequest.Executor() {
            @Override
            public void response(String msg, int code) {
                // Any 2xx status counts as success, and msg is then parsed as a
                // DeviceDownloadItemInfo.
                if ((code >= 200) && (code < 300)) {
                    DeviceDownloadItemInfo info = GsonUtil.fromJson(msg, DeviceDownloadItemInfo.class);

                    Log.d("TAG", "added by dana"
                            + " parser: id="+ info.getId()
                            + " percent:" + info.getPercent()
                            + " url:" + info.getUrl()
                            +" status: " + info.getStatus()
                    );

                    // insert to mi for sync up
                    DownloadMIProvider.getInstance(getContext()).insertforSyncUp(
                            "1",
                            String.valueOf(info.getId()),
                            entry.getInstanceID(),
                            entry.getInstanceName(),
                            url,
                            String.valueOf(info.getStatus()),
                            String.valueOf(info.getDownloadQuality()),
                            null
                    );
                    // On success the server's id, status and download quality are stored in place
                    // of the local values that saveWebDownload uses, and this dialog is left open;
                    // only the failure paths dismiss it.
                    showPostDialog(entry);

                } else {
                    // On a non-2xx reply the body is read as an ErrorEntity, and only its code is
                    // shown; the toast and dismiss are posted through DispatchQueue.Main.
                    ErrorEntity errorEntity = GsonUtil.fromJson(msg, ErrorEntity.class);
                    DispatchQueue.Main.async(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Error:" + errorEntity.getCode(), Toast.LENGTH_SHORT).show();
                            dismiss();
                        }
                    });
                }
            }

            @Override
            public void error(String msg, int code) {
                // Shows the raw message in a long toast, then dismisses.
                DispatchQueue.Main.async(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("TAG", "added by dana for error: " +msg);
                        Toast.makeText(getContext(), "Error:" + msg, Toast.LENGTH_LONG).show();
                        dismiss();
                    }
                });
            }
        });
    }

    private void showPostDialog(PCDeviceInfo entry) {
        // Both doTag2Download and the success reply in triggerDownload reach the prompt through
        // this one DispatchQueue.Main post.
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                RPPromptCenterDialog rpPromptCenterDialog = new RPPromptCenterDialog(getContext());
                // The only button opens NotificationActivity from this dialog's context and then
                // closes the prompt.
                rpPromptCenterDialog.setPositiveButton(getContext().getString(R.string.go_to_activity_center), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(getContext(), NotificationActivity.class);
                        getContext().startActivity(intent);
                        rpPromptCenterDialog.dismiss();
                    }
                });
                rpPromptCenterDialog.show();
            }
        });
    }

}
