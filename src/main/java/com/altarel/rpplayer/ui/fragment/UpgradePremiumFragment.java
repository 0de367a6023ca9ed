/*
 * Offers a premium upgrade through a single buy button with an HTML-styled label. On a click the
 * current user is fetched from UserManager: a premium user gets a toast, and anyone else is sent
 * to PricePlanActivity.
 */
package com.altarel.rpplayer.ui.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.ui.activity.PricePlanActivity;
import com.altarel.rpplayer.ui.fragment.base.BaseOptionFragment;

public class UpgradePremiumFragment extends BaseOptionFragment implements View.OnClickListener {
    private static final String TAG = "UpgradePremiumFragment";
    private Button mBuyBtn;

    @Override
    public String getIdentifier() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_upgrade_premium, null);
        mBuyBtn = root.findViewById(R.id.btn_buy);
        // The string resource holds HTML markup, which is rendered into styled text for the button
        // label.
        mBuyBtn.setText(Html.fromHtml(getString(R.string.get_premium)));
        mBuyBtn.setOnClickListener(this);

        return root;
    }

    @Override
    public void onClick(View view) {
        // The user is read at click time, so the premium check reflects the current account.
        UserManager instance = UserManager.getInstance(getContext());
        UserEntity user = instance.getUser();
        switch (view.getId()) {
            case R.id.btn_buy: {
                // Premium users see a toast and return before the price-plan screen opens.
                if (user.isPremium()) {
                    Toast.makeText(getContext(), R.string.already_has_premium, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                PricePlanActivity.startActivity(getActivity(),4);
                break;
            }
            default:
                break;
        }
    }
}
