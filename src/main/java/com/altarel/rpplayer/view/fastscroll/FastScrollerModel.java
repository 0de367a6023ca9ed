/*
 * Holds one fast-scroll index entry: its deduplication key, the text shown, the list position
 * where its section starts, and whether it is a year heading. isYear makes FastScrollerAdapter
 * draw the entry in bold blue and keeps the selection highlight off it.
 */
package com.altarel.rpplayer.view.fastscroll;

public class FastScrollerModel {
    private String key;
    private String displayText;
    /**
     * Position in the scrolled list of the first item of this section; setRecyclerIndex compares
     * scrolled positions against it.
     */
    private int position;
    private boolean isYear;
    public boolean isYear() {
        return isYear;
    }

    public void setYear(boolean year) {
        isYear = year;
    }

    private int highlightTextColor;
    private boolean isSelected;

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getHighlightTextColor() {
        return highlightTextColor;
    }

    public void setHighlightTextColor(int highlightTextColor) {
        this.highlightTextColor = highlightTextColor;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
