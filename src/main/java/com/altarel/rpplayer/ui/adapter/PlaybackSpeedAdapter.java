/*
 * Shows a list of playback speed choices as single-choice radio rows and reports the row the user
 * picks. mSelectedItem is the one shared piece of state. onBindViewHolder checks the row whose
 * position equals it. A check on any row moves it, rebinds the old and new rows with
 * notifyItemChanged, then calls the listener with the new position. The RecyclerView reference,
 * held between onAttachedToRecyclerView and onDetachedFromRecyclerView, is used to detect a layout
 * pass and defer that work with post.
 */
package com.altarel.rpplayer.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobile.R;

import java.util.List;

public class PlaybackSpeedAdapter extends RecyclerView.Adapter<PlaybackSpeedAdapter.ViewHolder> {
    private Context mContext;
    private List<Choice> mList;
    /**
     * Starts at 0, Java's default for an int field, so the first row is checked until
     * setSelectedItem says otherwise.
     */
    private int mSelectedItem;
    private RecyclerView mRecyclerView;
    private onItemClickListener mListener;

    public PlaybackSpeedAdapter(Context context, List<Choice> list, onItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_list_playback_speed, parent, false));
    }

    /**
     * Only stores the position and rebinds no row, so call it before the list is bound or notify
     * the adapter afterwards.
     */
    public void setSelectedItem(int position) {
        mSelectedItem = position;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Choice choice = mList.get(position);
        final int pos = position;
        // The listener left on a recycled holder from an earlier bind is cleared before the checked
        // state is set, so it cannot fire here for its old position.
        holder.mRadioBtn.setOnCheckedChangeListener(null);
        holder.mRadioBtn.setChecked(mSelectedItem == position);
        holder.mName.setText(choice.title);

        // Tapping anywhere on the row just checks its radio button, which sends the selection
        // through the checked-change listener below.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.mRadioBtn.setChecked(true);
            }
        });
        // Only a change to checked acts; a row being unchecked is ignored, because its radio is
        // reset when notifyItemChanged rebinds it. Example: with row 1 selected and row 3 tapped,
        // row 1 is rebound unchecked, mSelectedItem becomes 3, row 3 is rebound checked and the
        // listener gets 3.
        holder.mRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean b) {
                // RecyclerView throws if notify calls are made during a layout pass, so the same
                // update is posted to run once the pass is over.
                if (mRecyclerView.isComputingLayout()) {
                    //cannot invoke notifyItemChanged
                    mRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (b) {
                                notifyItemChanged(mSelectedItem);
                                mSelectedItem = pos;
                                notifyItemChanged(mSelectedItem);
                                mListener.onClick(pos);
                            }
                        }
                    });
                } else {
                    if (b) {
                        notifyItemChanged(mSelectedItem);
                        mSelectedItem = pos;
                        notifyItemChanged(mSelectedItem);
                        mListener.onClick(pos);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    /**
     * Holds one speed option; this adapter reads only title, while value and res are just stored
     * with it.
     */
    public static class Choice {
        public Choice(float value, String title, int res) {
            this.value = value;
            this.title = title;
            this.res = res;
        }

        public int res;
        public float value;
        public String title;
    }

    public interface onItemClickListener {
        void onClick(int pos);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private RadioButton mRadioBtn;
        private TextView mName;

        public ViewHolder(View itemView) {
            super(itemView);
            mRadioBtn = itemView.findViewById(R.id.item_ckbtn);
            mName = itemView.findViewById(R.id.item_name);
        }
    }
}
