/*
 * Asks the user which active PC to use and hands the chosen PCDeviceInfo to a
 * DeviceSelectionListener. The list is built in onCreate from PCDeviceSyncHandler's active PCs, so
 * it exists only after show() has called super.show(). show() then picks the only device itself,
 * or swaps the dialog for a help prompt when none are found. With several devices, a row tap calls
 * the listener and dismisses.
 */
package com.altarel.rpplayer.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.entity.PCDeviceInfo;
import com.altarel.rpplayer.sync.PCDeviceSyncHandler;
import com.altarel.rpplayer.ui.adapter.ShareDeviceAdapter;
import com.altarel.rpplayer.util.ActivityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 *  分享推送到哪一台pc 仅有一台刚接，直接分享
 */
public class UploadDeviceDialog extends Dialog {

    private TextView mTitle;
    private TextView mMessage;
    private String title, message;
    private RecyclerView mShareRecyclerView;
    /**
     * Filled in onCreate, which runs on the first show; later shows keep the list built then.
     */
    private List<PCDeviceInfo> mList = new ArrayList<>();
    /**
     * May be null, in which case selectDevice does nothing.
     */
    private DeviceSelectionListener mSelectedListener = null;   // 选中设备回调

    public UploadDeviceDialog(@NonNull Context context) {
        super(context);
    }

    protected UploadDeviceDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public UploadDeviceDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public UploadDeviceDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public void setDeviceSelectionListener(DeviceSelectionListener listener) {
        this.mSelectedListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upload_devices);
        mTitle = (TextView) findViewById(R.id.share_title);
        mMessage = (TextView) findViewById(R.id.share_message);
        mShareRecyclerView = findViewById(R.id.share_recycleview);

        if (!TextUtils.isEmpty(message)) {
            mMessage.setText(message);
        }

        if (!TextUtils.isEmpty(title)) {
            mTitle.setText(title);
        }

        /**
         * 初始化
         */
        List<DevicePingEntity> listPc = PCDeviceSyncHandler.getInstance(getContext()).getActivePCList();
        // Cleared before refilling, so the list holds exactly the current active PCs, each wrapped
        // in a PCDeviceInfo.
        mList.clear();
        for (DevicePingEntity entry : listPc) {
            mList.add(new PCDeviceInfo(entry));
        }

        mShareRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        ShareDeviceAdapter shareDeviceAdapter = new ShareDeviceAdapter(getContext(), mList, index -> {
            // The listener runs before dismiss and gets the tapped row's device.
            selectDevice(index);
            dismiss();
        });
        mShareRecyclerView.setAdapter(shareDeviceAdapter);
    }

    // 回调选中的pc设备
    private void selectDevice(int index) {
        // The index comes from an adapter row, or is 0 when show() picks the only device.
        PCDeviceInfo entry = mList.get(index);

        if (null != mSelectedListener) {
            mSelectedListener.onDevice(entry);
        }
    }


    @Override
    public void show() {
        // show() 触发 onCreate，加载设备列表
        super.show();
        // 一台PC 直接选中，关闭对话框
        if (1 == mList.size()) {
            // The dialog closes before the listener gets the single device, the reverse of the
            // order on the tap path.
            dismiss();
            selectDevice(0);
        } else {
            // With no active PCs the user gets a text dialog whose link opens the learn-more
            // screen, this dialog closes at once, and the listener is never called.
            if (mList.isEmpty()) {
                RPTextDialog textDialog = new RPTextDialog(getContext());
                textDialog.setMessage(R.string.no_device_list_found_in_dialog);
                textDialog.setLinkClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityUtil.showMyComputerLearnMore(getContext());
                        textDialog.dismiss();
                    }
                });
                textDialog.show();
                dismiss();
            }
        }
    }

    public interface DeviceSelectionListener{

        void onDevice(PCDeviceInfo deviceInfo);
    }
}
