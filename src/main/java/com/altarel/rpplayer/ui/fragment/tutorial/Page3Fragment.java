package com.altarel.rpplayer.ui.fragment.tutorial;

/**
 * Third tutorial page.
 */
public class Page3Fragment extends Page1Fragment {

    @Override
    protected int getPageIndex() {
        return 2;
    }
}
