/*
 * Shows text in one shared toast whose custom view is inflated once, at least five sixths of the
 * screen wide. getNewInstance must run before either show method, because both read the static
 * view and toast it creates. Each show call rewrites the text in that view, sets the duration and
 * shows the same toast.
 */
package com.altarel.rpplayer.view.toast;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.altarel.RealPlayerMobile.R;

import java.util.Objects;

public class RPToast extends Toast {
    private static View mShow;
    private static RPToast mToast;
    private static Context mContext;

    /**
     * 获得单例实例
     */
    public synchronized static void getNewInstance(Context context) {
        // Only the first call builds the toast; a context passed on later calls is ignored.
        if (mToast == null) {
            mContext = context;
            mToast = new RPToast(mContext);
        }
    }

    private RPToast(Context context) {
        super(context);
        initView();
    }

    /**
     * 获得视图
     */
    private void initView() {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        // 获得R文件中的布局文件
        mShow = LayoutInflater.from(mContext).inflate(R.layout.view_toast_text, null);
        // Integer division, so a 1080-pixel-wide screen gives 1080 - 180 = 900 pixels minimum
        // width.
        mShow.setMinimumWidth(w_screen - w_screen / 6);
        setView(mShow);
    }

    public static void show(int res, int time) {
        // Throws a NullPointerException with this message if getNewInstance has not been called
        // yet.
        Objects.requireNonNull(mShow, "CustomToast is Null");
        TextView textView = mShow.findViewById(R.id.item_text);
        textView.setText(res);
        mToast.setDuration(time);
        mToast.show();
    }

    public static void show(String msg, int time) {
        Objects.requireNonNull(mShow, "CustomToast is Null");
        TextView textView = mShow.findViewById(R.id.item_text);
        textView.setText(msg);
        mToast.setDuration(time);
        mToast.show();
    }
}
