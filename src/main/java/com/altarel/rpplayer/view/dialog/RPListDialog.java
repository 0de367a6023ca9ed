/*
 * Dialog that displays a vertical list from a caller-supplied adapter and closes on an outside
 * tap. loadAction binds the recycler view during construction, and setAdapter attaches the list
 * afterwards.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobile.R;

public class RPListDialog extends RPBaseDialog {

    private RecyclerView mRecyclerView;

    public RPListDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void loadAction() {
        mRecyclerView = findViewById(R.id.dialog_recycle_view);
    }

    /**
     * Every call installs a fresh vertical LinearLayoutManager along with the adapter, so calling
     * it again swaps both.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_list;
    }
}
