package com.altarel.rpplayer.ui.fragment.tutorial;

/**
 * Second tutorial page.
 */
public class Page2Fragment extends Page1Fragment {

    @Override
    protected int getPageIndex() {
        return 1;
    }
}
