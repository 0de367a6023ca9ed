package com.altarel.rpplayer.util;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.ui.activity.WebBrowserActivity;
import com.altarel.rpplayer.ui.common.URL;

import java.lang.ref.WeakReference;

public class ActivityUtil {

    private static final String TAG = ActivityUtil.class.getSimpleName();

    // Placeholder pages for the help topics that have no address in the app.
    private static final String HELP_BASE_URL = "https://" + CloudUtil.REALNETWORKS_HOST;
    private static final String MY_COMPUTER_LEARN_MORE_URL = HELP_BASE_URL + "/help/my-computer";
    private static final String TAG2DOWNLOAD_LEARN_MORE_URL = HELP_BASE_URL + "/help/save-web-videos";
    private static final String USER_SURVEY_URL = HELP_BASE_URL + "/survey";
    private static final String STORE_DETAILS_URL = "https://play.google.com/store/apps/details?id=";

    private static WeakReference<Activity> sCurrentActivity = new WeakReference<>(null);

    /**
     * Starts tracking the resumed activity for getCurrentActivity(); called once by the
     * Application.
     */
    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                sCurrentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                sCurrentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (sCurrentActivity.get() == activity) {
                    sCurrentActivity.clear();
                }
            }
        });
    }

    /**
     * The activity last resumed, or null when there is none (or it is finishing).
     */
    public static Activity getCurrentActivity() {
        Activity activity = sCurrentActivity.get();
        return activity == null || activity.isFinishing() ? null : activity;
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showForgetPasswordWebPage(Context context) {
        showWebPage(context, CloudUtil.getLocalizedExternalApplicationURL(CloudUtil.INFO_FORGOT_PASSWORD_URL), null);
    }

    public static void showPrivacy(Context context) {
        showWebPage(context, CloudUtil.getLocalizedExternalApplicationURL(CloudUtil.INFO_PRIVACY_URL),
                context.getString(R.string.privacy_policy));
    }

    public static void showTermsOfService(Context context) {
        showWebPage(context, CloudUtil.getLocalizedExternalApplicationURL(CloudUtil.INFO_TERMS_OF_SERVICE_URL),
                context.getString(R.string.terms_of_service));
    }

    /**
     * The cloud account page that lists the user's devices, where one can be removed.
     */
    public static void showMaxDeviceLearnMore(Context context) {
        showWebPage(context, CloudUtil.getURLForCloudInfo(CloudUtil.ACCOUNT_DEVICES_LIMIT), null);
    }

    public static void showMyComputerLearnMore(Context context) {
        showWebPage(context, MY_COMPUTER_LEARN_MORE_URL, null);
    }

    public static void showTag2DownloadLearnMore(Context context) {
        showWebPage(context, TAG2DOWNLOAD_LEARN_MORE_URL, null);
    }

    public static void showUserSurveyWebPage(Context context) {
        showWebPage(context, USER_SURVEY_URL, null);
    }

    /**
     * The app's store page in a browser, for devices without a store app.
     */
    public static void showAppGoogleStoreWebPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_DETAILS_URL + context.getPackageName()));
        startActivity(context, intent);
    }

    private static void showWebPage(Context context, URL url, String title) {
        if (url == null) {
            LogUtil.e(TAG, "no page to show");
            return;
        }
        showWebPage(context, url.toString(), title);
    }

    private static void showWebPage(Context context, String url, String title) {
        Intent intent = new Intent(context, WebBrowserActivity.class);
        intent.setData(Uri.parse(url));
        if (title != null) {
            intent.putExtra("title", title);
        }
        startActivity(context, intent);
    }

    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.e(TAG, "cannot open " + intent.getDataString() + ": " + e);
        }
    }
}
