package com.altarel.rpplayer.ui.fragment.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.config.AppConfig;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.ui.activity.OnBoardingActivity;

/**
 * Last tutorial page: "Get started" records that onboarding is done, so OnBoardingActivity moves
 * on to the main screen and the launcher skips the tutorial from then on.
 */
public class Page4Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_finish, container, false);
        view.findViewById(R.id.tutorial_finish).setOnClickListener(v -> {
            AppPref.setPref(AppConfig.PREF_USER_ONBOARDING_PASSED, true);
            // This is the last page, so nextPage() finishes the activity.
            ((OnBoardingActivity) requireActivity()).nextPage();
        });
        return view;
    }
}
