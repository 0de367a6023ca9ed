/*
 * Lists the PCs that PCDeviceSyncHandler currently reports as active and hands the one the user
 * picks to a DeviceSelectionListener. On the first show, Dialog's own show runs onCreate, which
 * wraps each ping entity in a PCDeviceInfo and binds the list. Tapping a row notifies the listener
 * and dismisses the dialog. show then checks the list size. With one device it dismisses the
 * dialog and selects that device at once. With none it dismisses the dialog and opens a text
 * dialog whose link calls ActivityUtil.showMyComputerLearnMore.
 */
package com.altarel.rpplayer.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.entity.PCDeviceInfo;
import com.altarel.rpplayer.sync.PCDeviceSyncHandler;
import com.altarel.rpplayer.ui.adapter.ShareDeviceAdapter;
import com.altarel.rpplayer.util.ActivityUtil;
import com.altarel.rpplayer.view.dialog.RPTextDialog;

import java.util.ArrayList;
import java.util.List;

public class UploadDeviceDialog extends Dialog {
    public interface DeviceSelectionListener {
        void onDevice(PCDeviceInfo deviceInfo);
    }

    private TextView mMessage;
    private TextView mTitle;
    private RecyclerView mShareRecyclerView;
    private List<PCDeviceInfo> mList = new ArrayList<>();
    private String title;
    private String message;

    /**
     * Optional; when it is null, a selection still dismisses the dialog but reaches no one.
     */
    private DeviceSelectionListener mSelectedListener = null;

    public UploadDeviceDialog(Context context) {
        super(context);
    }

    protected UploadDeviceDialog(Context context, int themeResId) {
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

    public void setDeviceSelectionListener(DeviceSelectionListener listener){
        mSelectedListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upload_devices);
        mTitle = findViewById(R.id.share_title);
        mMessage = findViewById(R.id.share_message);
        mShareRecyclerView = findViewById(R.id.share_recycleview);
        if (!TextUtils.isEmpty(message)) {
            mMessage.setText(message);
        }
        if (!TextUtils.isEmpty(title)) {
            mTitle.setText(title);
        }
        // The list is rebuilt from the active PC list each time the dialog is created, and each
        // DevicePingEntity is wrapped in a PCDeviceInfo.
        List<DevicePingEntity> deviceList = PCDeviceSyncHandler.getInstance(getContext()).getActivePCList();
        mList.clear();
        for (DevicePingEntity ping : deviceList){
            mList.add(new PCDeviceInfo(ping));
        }
            mShareRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ShareDeviceAdapter adapter = new ShareDeviceAdapter(getContext(),mList, position ->{
            selectDevice(position);
            dismiss();
        });
        mShareRecyclerView.setAdapter(adapter);
    }

    private void selectDevice(int position) {
        PCDeviceInfo deviceInfo = mList.get(position);
        if (mSelectedListener != null){
            mSelectedListener.onDevice(deviceInfo);
        }
    }

    @Override
    public void show() {
        // super.show runs onCreate on the first show, so mList is filled before the checks below
        // read it.
        super.show();
        // The single device is chosen without user input, with the dialog dismissed before the
        // listener is called; with two or more devices the dialog simply stays open.
        if (1 == mList.size()) {
            dismiss();
            selectDevice(0);
        } else if (mList.isEmpty()){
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
