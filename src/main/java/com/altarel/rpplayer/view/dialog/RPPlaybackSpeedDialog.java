/*
 * Dialog offering five fixed playback speeds in a vertical list that closes on an outside tap.
 * Construction builds the choice list in createResView and loadAction. setup then creates the
 * adapter, marks the entry matching the current speed and attaches it. setSelectedChoice works
 * only after setup, and the getChoice overloads look entries up by value or position.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.ui.adapter.PlaybackSpeedAdapter;

import java.util.ArrayList;
import java.util.List;

public class RPPlaybackSpeedDialog extends RPBaseDialog {

    private RecyclerView                        mRecyclerView;
    private PlaybackSpeedAdapter                mAdapter;
    /**
     * Ordered 0.5, 0.75, 1, 1.5 and 2; several methods rely on index 2 being the normal 1x entry.
     */
    private List<PlaybackSpeedAdapter.Choice>   mList;

    public RPPlaybackSpeedDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public int createResView() {
        // Called from the base constructor before field initializers run
        mList = new ArrayList<>();
        return R.layout.view_dialog_playback_speed;
    }

    @Override
    public void loadAction() {
        mRecyclerView = findViewById(R.id.dialog_recycle_view);

        // Runs during the base constructor, after createResView has created the list, so the five
        // entries exist before any public method is called.
        mList.add(new PlaybackSpeedAdapter.Choice(.5f, "0.5x", R.drawable.ic_playback_speed_05x));
        mList.add(new PlaybackSpeedAdapter.Choice(.75f, "0.75x", R.drawable.ic_playback_speed_075x));
        mList.add(new PlaybackSpeedAdapter.Choice(1f, "1x (" + getContext().getString(R.string.playback_speed_normal) + ")", R.drawable.ic_playback_speed_normal));
        mList.add(new PlaybackSpeedAdapter.Choice(1.5f, "1.5x", R.drawable.ic_playback_speed_15x));
        mList.add(new PlaybackSpeedAdapter.Choice(2f, "2x", R.drawable.ic_playback_speed_2x));
    }

    /**
     * Uses exact float equality, so 1.25f or 1.0000001f finds no match.
     */
    public PlaybackSpeedAdapter.Choice getChoice(float value) {
        for (PlaybackSpeedAdapter.Choice choice : mList) {
            if (choice.value == value)
                return choice;
        }
        // Falls back to index 2, the 1x entry; for example 1.25f returns the normal speed choice.
        return mList.get(2);
    }

    /**
     * Throws IndexOutOfBoundsException for positions outside 0 to 4.
     */
    public PlaybackSpeedAdapter.Choice getChoice(int position) {
        return mList.get(position);
    }

    /**
     * Needs setup to have run first, since mAdapter is created only there.
     */
    public void setSelectedChoice(int position) {
        mAdapter.setSelectedItem(position);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Each call replaces the adapter and layout manager with new ones bound to the same list.
     */
    public void setup(float value, PlaybackSpeedAdapter.onItemClickListener listener) {
        mAdapter = new PlaybackSpeedAdapter(getContext(), mList, listener);

        // A value of 1.5f selects index 3. A value of 0 selects the 1x entry at index 2. Any other
        // unmatched value selects nothing here, leaving the adapter's own default.
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).value == value) {
                mAdapter.setSelectedItem(i);
            } else if (value == 0 && i == 2) {
                mAdapter.setSelectedItem(i);
            }
        }

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(mAdapter);
    }
}
