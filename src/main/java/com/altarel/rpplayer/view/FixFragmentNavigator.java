package com.altarel.rpplayer.view;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavDestination;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigator;
import androidx.navigation.fragment.FragmentNavigator;

import com.altarel.rpplayer.util.LogUtil;

/**
 * FragmentNavigator for the bottom navigation tabs: each destination's fragment is created once
 * and then hidden and shown, instead of being replaced and recreated on every tab switch. Tabs
 * are not stacked, so navigate() adds nothing to the back stack and Back is left to the activity.
 */
@Navigator.Name("fixFragment")
public class FixFragmentNavigator extends FragmentNavigator {
    private static final String TAG = FixFragmentNavigator.class.getSimpleName();

    private final Context mContext;
    private final FragmentManager mManager;
    private final int mContainerId;

    public FixFragmentNavigator(Context context, FragmentManager manager, int containerId) {
        super(context, manager, containerId);
        mContext = context;
        mManager = manager;
        mContainerId = containerId;
    }

    @Override
    public NavDestination navigate(Destination destination, Bundle args, NavOptions navOptions,
                                   Navigator.Extras navigatorExtras) {
        if (mManager.isStateSaved()) {
            LogUtil.i(TAG, "Ignoring navigate() call: FragmentManager has already saved its state");
            return null;
        }
        // The destination id is the tag, so a tab's fragment is found again on later visits.
        String tag = String.valueOf(destination.getId());
        FragmentTransaction ft = mManager.beginTransaction();
        Fragment current = mManager.getPrimaryNavigationFragment();
        Fragment fragment = mManager.findFragmentByTag(tag);
        if (current != null && current != fragment) {
            ft.hide(current);
        }
        if (fragment == null) {
            fragment = mManager.getFragmentFactory().instantiate(mContext.getClassLoader(),
                    destination.getClassName());
            fragment.setArguments(args);
            ft.add(mContainerId, fragment, tag);
        } else {
            ft.show(fragment);
        }
        ft.setPrimaryNavigationFragment(fragment);
        ft.setReorderingAllowed(true);
        ft.commit();
        return null;
    }
}
