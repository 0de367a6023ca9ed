/*
 * Gives the main phone screen one child tab: a PhoneFragment labelled with the videos tab string.
 */
package com.altarel.rpplayer.ui.fragment.phone;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.ui.fragment.base.ChildFragment;
import com.altarel.rpplayer.ui.fragment.base.MainFragment;

public class MainPhoneFragment extends MainFragment {

    @Override
    public ChildFragment[] onCreateFragment() {
        ChildFragment[] fragments = new ChildFragment[1];
        fragments[0] = new PhoneFragment(getString(R.string.tab_videos));
        return fragments;
    }
}
