/*
 * Shows an empty-state layout whose link text opens WebBrowserActivity at a fixed web address,
 * with the page titled by the link's own text.
 */
package com.altarel.rpplayer.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.ui.activity.WebBrowserActivity;
import com.altarel.rpplayer.ui.fragment.base.BaseFragment;

public class VideoPCEmptyFragment extends BaseFragment {

    private static final String TAG = "VideoPCEmptyFragment";
    private TextView mRealComTV;

    @Override
    public String getIdentifier() {
        return TAG;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pc_empty, null);
        mRealComTV = root.findViewById(R.id.real_com);
        mRealComTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), WebBrowserActivity.class);
                // The browser title is copied from the link text, so it matches what the user
                // tapped.
                intent.putExtra("title", mRealComTV.getText().toString());
                // The address is fixed and passed as the intent's data URI for the browser
                // activity to load.
                intent.setData(Uri.parse("https://www.mediaplayer.example"));
                startActivity(intent);
            }
        });
        return root;
    }
}
