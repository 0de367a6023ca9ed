/*
 * Lets the user choose one of the saved PC devices to receive a shared web URL for download, then
 * confirms the choice with a check-mark dialog. The caller sets the URL, title and message before
 * the dialog is shown. onCreate applies the texts and loads the saved device list. It then shows
 * an empty view, goes straight to the only device, or lists the devices. Picking a device in
 * doTag2Download records a download entry through DownloadMIProvider, queues a confirmation
 * through showPostDialog and closes this dialog. triggerDownload is a second route: it first posts
 * the URL to the device over HTTP and records the entry from the device's reply.
 */
package com.altarel.rpplayer.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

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
import com.altarel.rpplayer.ui.adapter.ShareDeviceAdapter;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;

import java.util.ArrayList;

public class ShareDeviceDialog extends Dialog{
    private static String TAG = "ShareDeviceDialog";
    private View mView;
    private TextView  mMessage;
    private TextView  mTitle;
    private RecyclerView mShareRecyclerView;
    private ArrayList<PCDeviceInfo> mList = new ArrayList<>();
    private String title;
    private String message;
    private String mShareURL;
    private RPCheckMarkDialog rpAlert = null;

    protected ShareDeviceDialog( Context context) {
        super(context);
    }

    protected ShareDeviceDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Keeps the web form of the URL when StringUtil.getWebURL yields a valid string, and falls
     * back to the given URL otherwise.
     */
    public ShareDeviceDialog setmShareURL(String url){
        String shareURL = StringUtil.getWebURL(url);
        this.mShareURL = StringUtil.isStringValid(shareURL)? shareURL : url;
        return this;
    }

    public String getmShareURL() { return  mShareURL;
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
        mTitle = findViewById(R.id.share_title);
        mMessage = findViewById(R.id.share_message);
        mShareRecyclerView = findViewById(R.id.share_recycleview);
        mView = findViewById(R.id.share_non);
        if (!TextUtils.isEmpty(message)) {
            mMessage.setText(message);
        }
        if (!TextUtils.isEmpty(title)) {
            mTitle.setText(title);
        }
        mList.clear();
        // mList is reassigned to the saved list from PCDeviceAction; the adapter below is built on
        // that list, and doTag2Download and triggerDownload index into it.
        mList = PCDeviceAction.getInstance(getContext()).getSavedDeviceList();
        if (mList.size() == 0){
            mView.setVisibility(View.VISIBLE);
            mShareRecyclerView.setVisibility(View.GONE);
        } else if (1 == mList.size()){
            doTag2Download(0);
        } else {
            mView.setVisibility(View.GONE);
            mShareRecyclerView.setVisibility(View.VISIBLE);
        }
        // The adapter is attached in every case, including the empty and single-device ones;
        // tapping a row passes its position to doTag2Download.
        mShareRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ShareDeviceAdapter adapter = new ShareDeviceAdapter(getContext(),mList, position -> doTag2Download(position));
        mShareRecyclerView.setAdapter(adapter);
    }

    /**
     * Only shows a toast when no URL has been set; otherwise it reports the URL to the event
     * tracker, records the entry for the device at that position, queues the confirmation and
     * dismisses.
     */
    private void doTag2Download(int position) {
        if (mShareURL == null){
            Toast.makeText(getContext(), R.string.share_err_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        EventTracker.getInstance().reportTagtoDownload(mShareURL);
        PCDeviceInfo deviceEntiy = mList.get(position);
        saveWebDownload(deviceEntiy);
        showPostDialog(deviceEntiy);
        dismiss();
    }

    private void saveWebDownload(PCDeviceInfo pcDeviceInfo) {
        // The entry id is the current time in milliseconds as lowercase hex, so 255 ms gives "ff",
        // and two entries made in the same millisecond get the same id.
        String miid =  Long.toHexString(System.currentTimeMillis());
        String pcName = pcDeviceInfo.getInstanceName();
        // The id, device instance and name, and URL vary per call, while the first argument and
        // the status and quality values are fixed literals here.
        DownloadMIProvider.getInstance(getContext()).insertforSyncUp("1",miid,pcDeviceInfo.getInstanceID(),
                pcName,mShareURL,Integer.toString(8000),"best");
        Log.d(TAG,"insert for tagdownload miid:"+miid+" pc:"+pcName+" url:"+mShareURL+ " device details:"+pcDeviceInfo.toString());
    }

    /**
     * Posts the URL to the device at index and handles the reply in the request's callbacks; index
     * must be valid for mList, which onCreate fills.
     */
    public void triggerDownload( int index, String sharedURL){
        PCDeviceInfo pcDeviceInfo = mList.get(index);
        TriggerDownloadRequest request = new TriggerDownloadRequest(pcDeviceInfo, sharedURL);
        request.fetchDataByPost(new RPCoreRequest.Executor() {
            @Override
            public void response(final String response, int statusCode) {
                // Any status outside 200 to 299, for example 404 or 500, counts as a failure; the
                // body is then parsed as an ErrorEntity, whose code is shown in a toast.
                if (statusCode < 200 || statusCode >= 300){
                    ErrorEntity errorEntity = GsonUtil.fromJson(response,ErrorEntity.class);
                    DispatchQueue.Main.async(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Error:"+errorEntity.getCode(), Toast.LENGTH_SHORT).show();
                            dismiss();
                        }
                    });
                } else {
                    DeviceDownloadItemInfo pc_deviceItem = GsonUtil.fromJson(response,DeviceDownloadItemInfo.class);
                    Log.d("TAG","added by kmoss parser: id="+pc_deviceItem.getId()+" percent:"
                            +pc_deviceItem.getPercent()+" url:"+pc_deviceItem.getUrl()+" status: "+pc_deviceItem.getStatus());
                    // Unlike saveWebDownload, this entry uses the id, status and quality reported
                    // by the device.
                    DownloadMIProvider.getInstance(getContext()).insertforSyncUp("1",
                            String.valueOf(pc_deviceItem.getId()), pcDeviceInfo.getInstanceID(), pcDeviceInfo.getInstanceName(),
                            sharedURL, String.valueOf(pc_deviceItem.getStatus()), String.valueOf(pc_deviceItem.getDownloadQuality()));
                    showPostDialog(pcDeviceInfo);
                }
            }

            @Override
            public void error(final String msg, int statusCode) {
                DispatchQueue.Main.async(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("TAG","added by kmoss for error: "+msg);
                        Toast.makeText(getContext(), "Error:"+msg, Toast.LENGTH_LONG).show();
                        dismiss();
                    }
                });

            }
        });
    }

    /**
     * Builds and shows the confirmation on the main queue, so callers on any thread can use it;
     * the confirmation is kept in rpAlert so its own action handler can dismiss it.
     */
    private void showPostDialog(PCDeviceInfo pcDeviceInfo) {
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                rpAlert = new RPCheckMarkDialog(getContext(), 9);
                rpAlert.setMessage(getContext().getResources().getString(R.string.markedfordownload)+" "+pcDeviceInfo.getInstanceName());
                rpAlert.setCanceledOnTouchOutside(true);
                // The action opens NotificationActivity with the Download extra set to true, then
                // closes the confirmation.
                rpAlert.setActionText(getContext().getResources().getString(R.string.track_status), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(getContext(),NotificationActivity.class);
                        intent.putExtra("Download", true);
                        getContext().startActivity(intent);
                        rpAlert.dismiss();
                    }
                });
                rpAlert.show();
                // This dialog also dismisses here, so both doTag2Download and the network path end
                // with it closed.
                dismiss();
            }
        });
    }
}
