package com.altarel.rpplayer.ui.fragment.tutorial;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.ui.activity.OnBoardingActivity;

/**
 * First tutorial page. Pages 2 and 3 are the same page with the next picture and the next entry of
 * the tutorial_title / tutorial_description arrays; "Next" moves the onboarding on.
 */
public class Page1Fragment extends Fragment {

    private static final int[] IMAGES = {R.drawable.tutorial_1, R.drawable.tutorial_2, R.drawable.tutorial_3};

    /**
     * Index of this page's picture and texts.
     */
    protected int getPageIndex() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_page, container, false);
        int index = getPageIndex();
        String[] titles = getResources().getStringArray(R.array.tutorial_title);
        String[] descriptions = getResources().getStringArray(R.array.tutorial_description);
        ((ImageView) view.findViewById(R.id.item_image)).setImageResource(IMAGES[index]);
        ((TextView) view.findViewById(R.id.item_title)).setText(Html.fromHtml(titles[index]));
        ((TextView) view.findViewById(R.id.item_description)).setText(Html.fromHtml(descriptions[index]));
        view.findViewById(R.id.tutorial_next).setOnClickListener(
                v -> ((OnBoardingActivity) requireActivity()).nextPage());
        return view;
    }
}
