package com.altarel.rpplayer.ui.activity.settings;

/**
 * One row of a settings choice list: a title, an optional subtitle, whether it is the current
 * choice, and a tag holding the value the row stands for.
 */
public class Choice {

    private final String mTitle;
    private final String mSubtitle;
    private final boolean mChecked;
    /**
     * The tag is not set by the constructor and reads 0 until setTag is called.
     */
    private int mTag;

    public Choice(String title, String subtitle, boolean checked) {
        mTitle = title;
        mSubtitle = subtitle;
        mChecked = checked;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public int getTag() {
        return mTag;
    }

    public void setTag(int tag) {
        mTag = tag;
    }
}
