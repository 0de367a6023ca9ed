/*
 * Lists PCDeviceInfo entries by their instance name and reports a tapped row's position to the
 * listener. That position indexes the same list the adapter was given, so the receiver can map it
 * back to a device.
 */
package com.altarel.rpplayer.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.library.entity.PCDeviceInfo;

import java.util.List;

/**
 * Adapter for the list of devices to share with.
 */

public class ShareDeviceAdapter extends RecyclerView.Adapter<ShareDeviceAdapter.ShareViewHolder> {
    private Context mContext;
    /**
     * Held by reference from the constructor; changes to it appear only after the adapter is
     * notified.
     */
    private List<PCDeviceInfo> mList;
    private onItemClickListener mListener;

    public ShareDeviceAdapter(Context context, List<PCDeviceInfo> list, onItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mList = list;
    }

    @Override
    public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ShareViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_share_device, parent, false));
    }

    @Override
    public void onBindViewHolder(ShareViewHolder holder, final int position) {
        holder.mDeviceName.setText(mList.get(position).getInstanceName());
        // The listener is called without a null check, so a non-null one has to be passed to the
        // constructor.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    class ShareViewHolder extends RecyclerView.ViewHolder {
        /**
         * Only the name view is set during binding; the icon stays as the layout inflates it.
         */
        private ImageView mDeviceIcon;
        private TextView mDeviceName;

        public ShareViewHolder(View itemView) {
            super(itemView);
            mDeviceIcon = itemView.findViewById(R.id.device_icon);
            mDeviceName = itemView.findViewById(R.id.device_name);

        }
    }

    public interface onItemClickListener {
        void onClick(int pos);
    }
}
