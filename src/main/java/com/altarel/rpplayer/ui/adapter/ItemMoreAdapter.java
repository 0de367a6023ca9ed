/*
 * Lists MoreModel entries, each drawn as an image resource beside a text resource, and reports a
 * tapped row by its position to a single listener. A null list shows no rows.
 */
package com.altarel.rpplayer.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.viewmodel.MoreModel;

import java.util.List;

/**
 * Rows of the per-item "more options" dialog: an icon and a label each.
 */
public class ItemMoreAdapter extends RecyclerView.Adapter<ItemMoreAdapter.ViewHolder> {

    private final List<MoreModel> mList;
    private OnItemClickListener mListener;

    public ItemMoreAdapter(List<MoreModel> list) {
        mList = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_more_option, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MoreModel model = mList.get(position);
        // getResImage and getResText give resource ids, not a drawable and a string.
        holder.image.setImageResource(model.getResImage());
        holder.text.setText(model.getResText());
        holder.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                // The position is read at tap time rather than bind time, so it matches the row
                // even after the list has shifted. If the row is being removed it can be
                // RecyclerView.NO_POSITION (-1), which the listener receives as it is.
                mListener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives 0 rows.
        return mList == null ? 0 : mList.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Looks up the icon and label views once per inflated row, so binding does not search the view
     * tree.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.item_image);
            text = itemView.findViewById(R.id.item_text);
        }
    }
}
