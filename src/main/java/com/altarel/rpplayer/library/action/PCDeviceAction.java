/*
 * Loads the saved PC device records through PCDeviceProvider and turns each row into a
 * PCDeviceInfo, in the order the cursor returns them. The instance is created lazily on first
 * request and keeps the context from that first call. The result is a new LinkedList on every
 * call, and an empty table yields an empty list rather than null.
 */
package com.altarel.rpplayer.library.action;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.altarel.rpplayer.library.entity.PCDeviceInfo;
import com.altarel.rpplayer.library.provider.PCDeviceProvider;

import java.util.LinkedList;

public class PCDeviceAction {
    private Context mContext;
    private PCDeviceProvider mPCDeviceProvider;

    private static PCDeviceAction instance;

    private PCDeviceAction(Context context){
        mContext = context;
        mPCDeviceProvider = PCDeviceProvider.getInstance(mContext);
    }

    /**
     * Creates the instance on the first call only; later context arguments are ignored.
     */
    public static PCDeviceAction getInstance(Context context){
        if (instance == null){
            synchronized (AudioAction.class){
                if (instance == null){
                    instance = new PCDeviceAction(context);
                }
            }
        }
        return instance;
    }

    public LinkedList<PCDeviceInfo> getSavedDeviceList(){
        LinkedList<PCDeviceInfo> mList = new LinkedList<>();

        Cursor cursor = PCDeviceProvider.getInstance(mContext).queryByAll();
        cursor.moveToFirst();
        // The do-while is entered only when there are rows, so an empty cursor reads nothing.
        if (cursor.getCount() > 0){
            do {
                PCDeviceInfo pcDeviceInfo = new PCDeviceInfo();
                pcDeviceInfo.setInstanceID(cursor.getString(cursor.getColumnIndex("instance_id")));
                pcDeviceInfo.setInstanceName(cursor.getString(cursor.getColumnIndex("instance_name")));
                pcDeviceInfo.setVersion(cursor.getString(cursor.getColumnIndex("version")));
                pcDeviceInfo.setBaseURL(cursor.getString(cursor.getColumnIndex("base_url")));
                pcDeviceInfo.setInterIP(cursor.getString(cursor.getColumnIndex("internal_IP")));

                // The external IP is set only when the column is non-null, so for a null value
                // PCDeviceInfo keeps its own default.
                String exterIP = cursor.getString(cursor.getColumnIndex("external_IP"));
                if (exterIP!= null) {
                    pcDeviceInfo.setExterIP(exterIP);
                }

                mList.add(pcDeviceInfo);

            }while (cursor.moveToNext());

        }

        cursor.close();

        // Logs how many devices were loaded.
        Log.d("TAG", "verify query pcInfo " + mList.size());
        return mList;
    }
}
