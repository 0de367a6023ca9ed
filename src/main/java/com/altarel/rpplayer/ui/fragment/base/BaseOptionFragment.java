/*
 * Base for the pages swapped inside a ChildFragment: most methods are empty hooks or false
 * defaults that subclasses override for folder, favorite, sort, search, refresh and item updates.
 * Once its view exists it decides whether the go-premium label is shown and posts that change to
 * the main queue, where it also wires the label to open the price plan screen.
 */
package com.altarel.rpplayer.ui.fragment.base;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.ui.activity.PricePlanActivity;
import com.altarel.rpplayer.ui.common.RPSortType;
import com.altarel.rpplayer.util.DispatchQueue;

public abstract class BaseOptionFragment extends BaseFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tryToVisibleGoPremium();
    }

    public String getFragmentName() {
        return "";
    }

    public boolean isFolderView() {
        return false;
    }

    public void switchToFolderMode() {
    }

    public void switchToVideoListMode() {
    }

    public void Option2Selected(RPSortType rpSortType) {

    }

    public void autoRefresh() {

    }

    public void setData(Object obj) {
    }

    public boolean isFavoriteView() {
        return false;
    }

    public void updateFavoriteView(boolean isFavorite) {
    }

    public void loadSearchKeyword(String key) {
    }

    public void search(String text) {
    }

    /**
     * The label is hidden only for a logged-in premium user; a guest or a logged-in non-premium
     * user sees it. Being public, this can be rerun after the login state changes.
     */
    public void tryToVisibleGoPremium() {
        boolean isVisible;
        if (UserManager.getInstance().isLogin() && UserManager.getInstance().getUser().isPremium()) {
            isVisible = false;
        } else {
            isVisible = true;
        }
        visibleGoPremium(isVisible);

    }

    public void updateItem(String serial, String fieldName) {

    }

    private void visibleGoPremium(final boolean visible) {
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                // The runnable runs later, so the view may be gone by then; a layout without a
                // go_premium view is skipped as well.
                if (getView() == null) {
                    return;
                }
                TextView goPremium = (TextView) getView().findViewById(R.id.go_premium);
                if (goPremium == null) {
                    return;
                }
                // The listener is set again on every call, replacing the earlier one; 2 is passed
                // to the price plan screen as is.
                goPremium.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PricePlanActivity.startActivity(getActivity(), 2);
                    }
                });

                if (visible) {
                    goPremium.setVisibility(View.VISIBLE);
                } else {
                    goPremium.setVisibility(View.GONE);
                }
            }
        });
    }
}
