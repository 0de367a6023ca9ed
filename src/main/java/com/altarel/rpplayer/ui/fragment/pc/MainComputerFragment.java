/*
 * Supplies the computer tab's only child page to the MainFragment base: a ComputerFragment titled
 * with the videos tab string.
 */
package com.altarel.rpplayer.ui.fragment.pc;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.ui.fragment.base.ChildFragment;
import com.altarel.rpplayer.ui.fragment.base.MainFragment;

public class MainComputerFragment extends MainFragment {

    @Override
    public ChildFragment[] onCreateFragment() {
        return new ChildFragment[]{
                new ComputerFragment(getString(R.string.tab_videos))
        };
    }
}
