/*
 * Supplies MainFragment with the cloud tab's single child, a CloudFragment titled with the videos
 * tab string.
 */
package com.altarel.rpplayer.ui.fragment.cloud;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.ui.fragment.base.ChildFragment;
import com.altarel.rpplayer.ui.fragment.base.MainFragment;

public class MainCloudFragment extends MainFragment {

  @Override
  public ChildFragment[] onCreateFragment() {
    return new ChildFragment[] {
      new CloudFragment(getString(R.string.tab_videos))
    };
  }
}
