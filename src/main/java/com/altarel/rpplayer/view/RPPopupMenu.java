/*
 * Wraps an androidx PopupMenu anchored to a view and inflated from a menu resource. The
 * constructor builds the popup at once but does not display it; show() does that, and getMenu lets
 * callers change items beforehand. Item clicks are forwarded to an optional
 * OnMenuItemClickListener that can be set at any time.
 */
package com.altarel.rpplayer.view;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import java.lang.reflect.Field;

public class RPPopupMenu {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private PopupMenu mPopupMenu;
    private Context mContext;
    private View mView;
    private int mMenuRes;
    private OnMenuItemClickListener mListener;

    public RPPopupMenu(Context context, View view, int menuRes) {
        mContext = context;
        mMenuRes = menuRes;
        mView = view;
        init();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mListener = listener;
    }

    public void show() {
        mPopupMenu.show();
    }

    public Menu getMenu() {
        return mPopupMenu.getMenu();
    }

    private void init() {
        // Despite its name, showPopupMenu only builds and configures the popup; nothing is
        // displayed until show().
        mPopupMenu = showPopupMenu(mMenuRes, mView);
    }

    private PopupMenu showPopupMenu(int menuRes, View anchorView) {
        PopupMenu popupMenu = new PopupMenu(mContext, anchorView);
        popupMenu.getMenuInflater().inflate(menuRes, popupMenu.getMenu());
        try {
            // The private field mPopup is read by reflection to reach the MenuPopupHelper and
            // force icons beside item titles. If the field is absent or inaccessible, the
            // exception is printed and the menu still works without forced icons.
            Field mPopup = popupMenu.getClass().getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            MenuPopupHelper mHelper = (MenuPopupHelper) mPopup.get(popupMenu);
            mHelper.setForceShowIcon(true);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // mListener is read at click time, so a listener set after construction still gets
                // clicks. With none set, returning false reports the click as unhandled.
                if (mListener != null) {
                    return mListener.onMenuItemClick(item);
                }
                return false;

            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });
        return popupMenu;
    }
}
