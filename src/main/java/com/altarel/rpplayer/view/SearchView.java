/*
 * Controller for an activity's search bar: a search button, a back button, a text field and the
 * layout holding them. init looks the views up in the activity and hides the search layout. The
 * search button reveals it with focus and the soft keyboard; the back button hides the keyboard,
 * clears the text and hides the layout again. Every text change is stored in keyword and forwarded
 * to the registered listener. onResume and exit reset the bar the way the back button does.
 */
package com.altarel.rpplayer.view;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.altarel.RealPlayerMobile.R;

public class SearchView {
    private ImageView mSearch;
    private View mSearchLayout;
    private ImageView mSearchBack;

    private EditText mSearchET;

    private Activity mActivity;

    private String keyword;

    public interface OnTextChangeListener{
        void onTextChanged(String text);
    }

    private OnTextChangeListener mListener;

    public SearchView(Activity activity) {
        mActivity = activity;
        init();
    }

    private void init() {
        // The activity's content view must already be set and contain these ids; the views are
        // looked up only once, here.
        mSearch = (ImageView) mActivity.findViewById(R.id.btn_search);
        mSearchBack = (ImageView) mActivity.findViewById(R.id.search_back);
        mSearchET = (EditText) mActivity.findViewById(R.id.search_input);

        mSearchLayout = mActivity.findViewById(R.id.layout_search);
        //初始默认为隐藏
        mSearchLayout.setVisibility(View.GONE);

        //弹出输出法并请求焦点
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchLayout.setVisibility(View.VISIBLE);
                mSearchET.requestFocus();
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mSearchET, 0);
            }
        });

        mSearchBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchET.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Clearing the field reaches the text watcher below, so the listener receives an
                // empty string when search closes.
                mSearchET.setText(null);
                mSearchLayout.setVisibility(View.GONE);
            }
        });

        mSearchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The keyword is passed on raw: each query escapes it for its own SQL.
                keyword = s.toString();
                // The listener field is read on each change, so one registered later still
                // receives updates.
                if (mListener != null) {
                    mListener.onTextChanged(keyword);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        mListener = listener;
    }

    /**
     * Repeats the back button's reset directly rather than through a click, collapsing the bar and
     * clearing the query whenever the activity resumes.
     */
    public void onResume() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchET.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        mSearchET.setText(null);
        mSearchLayout.setVisibility(View.GONE);
    }

    public void setHint(int resId) {
        if (mSearchET != null) {
            mSearchET.setHint(resId);
            // invalidate asks the field to redraw so the new hint appears.
            mSearchET.invalidate();
        }
    }

    public void exit() {
        // Reuses the back button's listener, so leaving search always takes the same path.
        mSearchBack.performClick();
    }

}
