/*
 * Builds the entries of a fast-scroll index, either the first letters of titles or years with
 * their months, and each entry remembers the list position where its section starts. putByTitle
 * and putByDate append entries in call order and use mMap to skip keys already seen, so after
 * clearData they are expected to be called in ascending position order. setRecyclerIndex turns a
 * scrolled position into the highlighted entry, and startManualClickAction and
 * endManualClickAction suspend that while a tap is handled. getView draws years in bold blue and
 * highlights only a selected non-year row.
 */
package com.altarel.rpplayer.view.fastscroll;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.util.DateUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class FastScrollerAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * -1 means no entry is selected, so getView highlights nothing.
     */
    private int selectedIndex = -1;
    private boolean isManualClickAction;
    private int blueColor;
    private int whiteColor;
    /**
     * Maps each key to its entry and is used only to detect duplicates; both modes share it, so
     * title keys and date keys are not mixed without a clearData in between.
     */
    private Map<String, FastScrollerModel> mMap;
    private LinkedList<FastScrollerModel> mList;

    public FastScrollerAdapter(Context context) {
        this.mContext = context;
        mList = new LinkedList<>();
        mMap = new HashMap<>();
        blueColor = ContextCompat.getColor(context, R.color.RealBlue);
        whiteColor = ContextCompat.getColor(context, R.color.white);
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_fast_scroller, null);
        }
        FastScrollerModel model = mList.get(i);
        TextView mItem = convertView.findViewById(R.id.item_text);
        View mLayout = convertView.findViewById(R.id.item_layout);

        // 年份项加粗并用蓝色显示
        if (model.isYear()) {
            mItem.setTextColor(blueColor);
            mItem.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            mItem.setTextColor(whiteColor);
            mItem.setTypeface(Typeface.DEFAULT);
        }

        // Year rows never get the highlight background, even when selected.
        if (selectedIndex == i && !model.isYear()) {
            mLayout.setBackgroundResource(R.drawable.shape_layout_corner_blue);
        } else {
            mLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        mItem.setText(model.getDisplayText());
        return convertView;
    }


    public void initialSelectedIndex() {
        selectedIndex = -1;
    }

    // Click 标记点击的index
    public void startManualClickAction(int position) {
        selectedIndex = position;
        isManualClickAction = true;
    }

    // RecycleView 标记结束的index
    public void endManualClickAction() {
        isManualClickAction = false;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setRecyclerIndex(int realPosition) {
        // 点击的时候不需要查取位置了
        if (isManualClickAction) return;

        // With sections at positions 0, 5 and 12, position 7 is neither 0 nor between 0 and 5,
        // then falls strictly between 5 and 12 and gives index 1. Position 20, or a position below
        // the first section, reaches the last entry and gives 2. With an empty list selectedIndex
        // is unchanged.
        for (int i = 0; i < mList.size(); i++) {
            FastScrollerModel model = mList.get(i);
            if (realPosition == model.getPosition()) {
                selectedIndex = i;
                break;
            } else if (i == mList.size() - 1) {
                // 最后一个
                selectedIndex = i;
                break;
            } else if (realPosition > model.getPosition() && realPosition < mList.get(i + 1).getPosition()) {
                selectedIndex = i;
                break;
            }
        }
    }

    public void clearData() {
        mMap.clear();
        mList.clear();
    }

    public void putByTitle(String title, int position) {
        String firstLetter;
        if (StringUtil.isStringValid(title)) {
            int charCount = title.offsetByCodePoints(0, 1);
            if (charCount == 2 && title.startsWith("\uD83C") && title.length() > 2) {
                charCount = title.offsetByCodePoints(0, 2);
            }
            firstLetter = title.substring(0, charCount).toUpperCase(Locale.ROOT);
        } else {
            // Titles that fail StringUtil.isStringValid all share the empty key.
            firstLetter = "";
        }

        // Only the first title with a given key records a position, so later titles with the same
        // letter keep that section start.
        if (mMap.get(firstLetter) == null) {
            FastScrollerModel model = new FastScrollerModel();
            model.setKey(firstLetter);
            model.setDisplayText(firstLetter);
            model.setPosition(position);

            mMap.put(firstLetter, model);
            mList.add(model);
        }
    }

    public void putByDate(long addTime, int position) {
        Calendar calendar = DateUtil.getCalender(addTime);
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        // SHORT, which Android also uses for ALL_STYLES here; the JVM refuses ALL_STYLES.
        String month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        // The month key includes the year, as in "2023/Mar", so the same month in different years
        // gives separate entries, while the entry shows only the month name.
        String key = year + "/" + month;

        // A new year adds its year entry first, and the month entry added just after it gets the
        // same position.
        if (mMap.get(year) == null) {
            FastScrollerModel model = new FastScrollerModel();
            model.setKey(year);
            model.setDisplayText(year);
            model.setPosition(position);
            model.setYear(true);

            mMap.put(model.getKey(), model);
            mList.add(model);
        }

        if (mMap.get(key) == null) {
            FastScrollerModel model = new FastScrollerModel();
            model.setKey(key);
            model.setDisplayText(month);
            model.setPosition(position);
            model.setYear(false);


            mMap.put(key, model);
            mList.add(model);
        }
    }

}
