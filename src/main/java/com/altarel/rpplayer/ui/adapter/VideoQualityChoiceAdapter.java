/*
 * Shows settings Choice items as rows with a checkmark, a title and an optional subtitle, and
 * reports the tapped position to the listener. Selection is read from each Choice's isChecked on
 * every bind, so the adapter keeps no selection of its own. A row changes only after the caller
 * updates the Choice objects in the list and notifies the adapter.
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
import com.altarel.rpplayer.ui.activity.settings.Choice;
import com.altarel.rpplayer.util.StringUtil;

import java.util.List;

/**
 * Video quality choice adapter.
 */
public class VideoQualityChoiceAdapter extends RecyclerView.Adapter<VideoQualityChoiceAdapter.ShareViewHolder> {
    private Context mContext;
    /**
     * Held by reference, so a Choice updated in this list is picked up on the next bind.
     */
    private List<Choice> mList;
    private onItemClickListener mListener;

    public VideoQualityChoiceAdapter(Context context, List<Choice> list, onItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mList = list;
    }

    @Override
    public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ShareViewHolder(LayoutInflater.from(mContext).inflate(R.layout.setting_video_quality_view, parent, false));
    }

    @Override
    public void onBindViewHolder(ShareViewHolder holder, final int position) {
        Choice choice = mList.get(position);
        boolean isSelected = choice.isChecked();
        // INVISIBLE keeps the checkmark's space, so the row is laid out the same checked or not.
        int visibility = isSelected ? View.VISIBLE : View.INVISIBLE;
        holder.mVQChecked.setVisibility(visibility);
        holder.mVQName.setText(choice.getTitle());
        String description = choice.getSubtitle();
        // A subtitle that StringUtil.isStringValid rejects hides its view with GONE, removing its
        // space; both branches set visibility, so a recycled row never keeps the old state.
        if (StringUtil.isStringValid(description)) {
            holder.mVQDescription.setText(description);
            holder.mVQDescription.setVisibility(View.VISIBLE);
        } else {
            holder.mVQDescription.setVisibility(View.GONE);
        }
        // The position captured at bind time is the one passed to onClick, and the listener is
        // called without a null check.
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
        private ImageView mVQChecked;
        private TextView mVQName;
        private TextView mVQDescription;

        public ShareViewHolder(View itemView) {
            super(itemView);
            mVQChecked = itemView.findViewById(R.id.videoquality_ckbtn);
            mVQName = itemView.findViewById(R.id.videoquality_name);
            mVQDescription = itemView.findViewById(R.id.videoquality_description);
        }
    }

    public interface onItemClickListener {
        void onClick(int pos);
    }
}
