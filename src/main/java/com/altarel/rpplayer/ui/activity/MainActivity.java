/*
 * Hosts the app's main screen. A bottom navigation bar switches among phone, computer and cloud
 * fragments through a navigation graph built in code. A title bar takes its text, dropdown arrow
 * and folder-back icon from a per-tab NavHolder map. A multi-selection top and bottom bar is
 * driven by the fragments. Fragments reach the activity through the static getActivity, store
 * title state with setTitleHolder and then call refreshTitle, and bracket a selection with
 * enterMultiSelectionMode, setSelectedText and leaveMultiSelectionMode; onCreate runs launch-count
 * prompts and first-launch login and restores transfers, while onResume turns text shared into the
 * app into a share or login dialog.
 */
package com.altarel.rpplayer.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.NavGraphNavigator;
import androidx.navigation.NavigatorProvider;
import androidx.navigation.fragment.FragmentNavigator;
import androidx.navigation.fragment.NavHostFragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.cast.CastKits;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.http.core.NetworkManager;
import com.altarel.rpplayer.http.core.RPDispatcher;
import com.altarel.rpplayer.library.action.PCDeviceAction;
import com.altarel.rpplayer.manager.CloudStatusManager;
import com.altarel.rpplayer.manager.NavigatorManager;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.ui.activity.base.RPCompatActivity;
import com.altarel.rpplayer.ui.activity.settings.SettingsActivity;
import com.altarel.rpplayer.ui.fragment.cloud.MainCloudFragment;
import com.altarel.rpplayer.ui.fragment.pc.MainComputerFragment;
import com.altarel.rpplayer.ui.fragment.phone.MainPhoneFragment;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.util.ActivityUtil;
import com.altarel.rpplayer.util.DeviceUtil;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.FixFragmentNavigator;
import com.altarel.rpplayer.view.RPPopupMenu;
import com.altarel.rpplayer.view.dialog.MainShareDialog;
import com.altarel.rpplayer.view.dialog.RPDownloadURLDialog;
import com.altarel.rpplayer.view.dialog.RPLoginDialog;
import com.altarel.rpplayer.view.dialog.RPTextDialog;

import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class MainActivity extends RPCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell the login flow
     * apart from the notification centre.
     */
    private static final int LOGIN_RESULT = 0xfff0;
    private static final int CENTRE_RESULT = 0xffe0;

    private BottomNavigationView navView;
    private TextView mTitle;
    private ImageView mMenu;

    /**
     * Window in milliseconds within which a second back press exits; see onBackPressed.
     */
    private static final int TIME_EXIT = 2000;
    /**
     * Time of the last back press that only showed the exit hint. It is 0 until then, so the first
     * press can never exit.
     */
    private long mBackPressed;

    /**
     * Top and bottom halves of the multi-selection bar; onBackPressed checks the top one's
     * visibility to decide whether a back press cancels selection.
     */
    private View mSelectedLayoutTop;
    private View mSelectedLayoutBottom;
    private ImageButton mSelectedCancel;
    private TextView mSelectedText;

    /**
     * Action buttons of the bottom selection bar. The setMultiSelectedFor methods choose which are
     * visible for the current tab, and their click listeners exist only between
     * enterMultiSelectionMode and leaveMultiSelectionMode.
     */
    private View mUploadToCloudLayout;
    private View mUploadToPCLayout;
    private View mDownloadLayout;
    private View mShareLayout;
    private View mDeleteLayout;

    private ImageView mFolderBack;
    /**
     * Title state keyed by bottom-navigation item id. It must hold an entry for every tab id,
     * because tab selection and refreshTitle dereference the looked-up holder without a null
     * check.
     */
    private Map<Integer, NavHolder> mNavMap;

    /**
     * Most recently created instance, set in onCreate; getActivity hands it to code that has no
     * direct reference to the activity.
     */
    private static MainActivity mInstance;

    public static MainActivity getActivity() {
        return mInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = this;
        NetworkManager.open(this);
        setContentView(R.layout.activity_main);
        LogUtil.d(TAG, "onCreate");

        // Runs before the open counter below is incremented, so it sees this launch's stored
        // count. The survey opens on the first launch whose stored count is a multiple of 3 (count
        // 3, the third launch) and never again once doneSurvey is set.
        startSurvey();

        // Read before firstLaunchAPPDone below clears it, so the login redirect and the first-open
        // report both see the same value.
        boolean firstLaunch = UserManager.getInstance(this).isFirstLaunchAPP();
        if (!UserManager.getInstance().isLogin() && firstLaunch) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("Skip", true);
            intent.putExtra("FirstRun", firstLaunch);
            // onResume processes shared text only while this flag reads false, and
            // isFreshInLoginActivity treats an unset key as true.
            AppPref.setPref("is.frest.inlogin", true);
            startActivity(intent);
        }

        if (firstLaunch) {
            UserManager.getInstance(this).firstLaunchAPPDone();
            EventTracker.getInstance().reportFirstAppOpen();
        }

        // Launch counter defaulting to 1. The first launch stores 2; the second reads 2, opens the
        // takeover screen one second later and stores 3; later launches never match again.
        long reOpenTimes = AppPref.getPref("app.open.counts", 1L);
        if (reOpenTimes == 2) {
            DispatchQueue.Main.asyncAfter(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(MainActivity.this, Tag2DownloadTakeoverActivity.class));
                }
            }, 1000);
        }
        AppPref.setPref("app.open.counts", ++reOpenTimes);

        mTitle = findViewById(R.id.title);
        mMenu = findViewById(R.id.btn_menu);
        navView = findViewById(R.id.nav_view);

        // 多选bar相关view
        mSelectedLayoutTop = findViewById(R.id.layout_multi_select_top);
        mSelectedLayoutBottom = findViewById(R.id.layout_multi_select_bottom);
        mSelectedCancel = findViewById(R.id.selected_cancel);
        mSelectedText = findViewById(R.id.selected_text);

        mUploadToCloudLayout = findViewById(R.id.layout_action_upload_to_cloud);
        mUploadToPCLayout = findViewById(R.id.layout_action_upload_to_pc);
        mDownloadLayout = findViewById(R.id.layout_action_download);
        mShareLayout = findViewById(R.id.layout_action_share);
        mDeleteLayout = findViewById(R.id.layout_action_delete);

        // 页面内文件夹返回bar相关view
        mFolderBack = findViewById(R.id.folder_back);

        // Seeded before the navigation listener is installed, since that listener looks up a
        // holder for each tapped item id.
        mNavMap = new HashMap<>();
        setupNavHolder();

        // The custom navigator is registered with the controller's provider before the graph is
        // created and set, so the destinations it creates are navigated through it.
        final Fragment navHostFragment = getSupportFragmentManager().findFragmentById(
                R.id.nav_host_fragment
        );
        final NavController navController = NavHostFragment.findNavController(navHostFragment);

        final NavigatorProvider navigatorProvider = navController.getNavigatorProvider();
        final FixFragmentNavigator fragmentNavigator = new FixFragmentNavigator(
                this,
                navHostFragment.getChildFragmentManager(),
                navHostFragment.getId()
        );
        navigatorProvider.addNavigator(fragmentNavigator);
        NavGraph navGraph = initNavGraph(navigatorProvider, fragmentNavigator);
        navController.setGraph(navGraph);

        navView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {

                    // Previously selected tab, starting at the phone tab to match the graph's
                    // start destination; report compares against it.
                    int id = R.id.navigation_phone;

                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // This local id is the tapped item; the field this.id still holds the
                        // previous tab until report updates it.
                        int id = item.getItemId();

                        // The title bar is restored from the tab's holder first, then the
                        // selection bar is reconfigured for that tab.
                        NavHolder holder = mNavMap.get(id);
                        setTitleWithArrowAndListener(holder.title, holder.hasArrow,
                                holder.hasBackIcon, holder.listener, holder.backIconClickListener);

                        switch (id) {
                            case R.id.navigation_phone:
                                // phone
                                setMultiSelectedForPhone();
                                break;
                            case R.id.navigation_computer:
                                // RP
                                setMultiSelectedForPC();
                                break;
                            case R.id.navigation_cloud:
                                // cloud
                                setMultiSelectedForCloud();
                                break;
                            default:
                                setTitleWithArrowAndListener(getString(R.string.title_phone),
                                        false, false, null, null);
                                break;
                        }

                        // Reporting runs before navigation so that report still sees the previous
                        // tab in this.id.
                        report(id);
                        // Menu item ids double as destination ids in the graph from initNavGraph,
                        // so the item id navigates directly.
                        navController.navigate(id);
                        NavigatorManager.getInstance(MainActivity.this).clickNav(id);

                        return true;
                    }

                    // Emits usage begin/end events only on an actual tab change. Cloud to computer
                    // sends computerInUseBegin then cloudInUseEnd; computer to phone sends only
                    // computerInUseEnd; reselecting the same tab sends nothing.
                    void report(int id) {
                        if (this.id == id) {
                            return;
                        }

                        EventTracker tracker = EventTracker.getInstance();
                        if (id == R.id.navigation_computer) {
                            tracker.computerInUseBegin();
                            if (this.id == R.id.navigation_cloud) {
                                tracker.cloudInUseEnd();
                            }
                        } else if (id == R.id.navigation_cloud) {
                            tracker.cloudInUseBegin();
                            if (this.id == R.id.navigation_computer) {
                                tracker.computerInUseEnd();
                            }
                        } else {
                            if (this.id == R.id.navigation_computer) {
                                tracker.computerInUseEnd();
                            } else if (this.id == R.id.navigation_cloud) {
                                tracker.cloudInUseEnd();
                            }
                        }
                        this.id = id;
                    }
                }
        );

        mMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                RPPopupMenu menu = new RPPopupMenu(MainActivity.this, view, R.menu.appbar_menu);
                menu.setOnMenuItemClickListener(new RPPopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.menu_settings: {
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, SettingsActivity.class);
                                startActivity(intent);
                            }
                            break;
                            case R.id.menu_download_url: {
                                showDownloadURLDialog();
                            }
                            break;
                            case R.id.menu_activity_center: {
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, NotificationActivity.class);
                                // Opened for result; onActivityResult treats a non-cancelled
                                // result code as a tab item id and selects it.
                                startActivityForResult(intent, CENTRE_RESULT);
                            }
                            break;
                        }
                        return false;
                    }
                });
                menu.show();
            }
        });

        // Transfers are restored after navigation setup, and the selection bar is configured for
        // the phone tab, which is the graph's start destination.
        TransferCentre.getInstance(MainActivity.this).restore();
        setMultiSelectedForPhone();
    }

    /**
     * Initial holders have plain titles, no arrow and no title click listener; fragments replace
     * them through setTitleHolder.
     */
    private void setupNavHolder() {
        mNavMap.put(
                R.id.navigation_phone,
                new NavHolder(getString(R.string.title_phone), false, null)
        );
        mNavMap.put(
                R.id.navigation_computer,
                new NavHolder(getString(R.string.title_computer), false, null)
        );
        mNavMap.put(
                R.id.navigation_cloud,
                new NavHolder(getString(R.string.title_realplayer_cloud), false, null)
        );
    }

    /**
     * Callback a fragment passes for a selection or folder view. onExit runs when that view is
     * left, and action receives the bottom-bar code: 1 delete, 2 download, 3 share, 4 upload to
     * cloud, 5 upload to PC.
     */
    public interface ExitSelectionListener {
        void onExit();

        void action(int action);
    }

    /**
     * Title-bar state for one tab. The two constructors are exclusive: the first sets a title
     * click listener with no back icon; the second sets a folder-back icon and listener with no
     * title listener and, when built through setTitleHolder, no arrow.
     */
    private class NavHolder {

        NavHolder(String title, boolean hasArrow, View.OnClickListener listener) {
            this.title = title;
            this.hasArrow = hasArrow;
            this.hasBackIcon = false;
            this.listener = listener;
            this.backIconClickListener = null;
        }

        NavHolder(
                String title, boolean hasArrow,
                boolean hasBackIcon, ExitSelectionListener backIconClickListener
        ) {
            this.title = title;
            this.hasArrow = hasArrow;
            this.hasBackIcon = hasBackIcon;
            this.listener = null;
            this.backIconClickListener = backIconClickListener;
        }

        String title;
        boolean hasArrow;

        boolean hasBackIcon;
        View.OnClickListener listener;
        MainActivity.ExitSelectionListener backIconClickListener;
    }

    @Override
    public void onBackPressed() {
        // A visible selection bar takes the back press. Clicking cancel leaves selection mode and
        // notifies the fragment, and the press does not count toward exit.
        if (mSelectedLayoutTop.getVisibility() == View.VISIBLE) {
            mSelectedCancel.performClick();
        } else {
            // Exit needs two presses within TIME_EXIT. A press at 10000 ms stores 10000; a second
            // press at 11500 passes (12000 > 11500) and exits, while one at 12500 fails, shows the
            // hint again and restarts the window.
            if (mBackPressed + TIME_EXIT > System.currentTimeMillis()) {
                // The shared player is cleared from MediaPlayerService before it is released; then
                // the service is told to stop and the activity finishes.
                IMediaPlayer mediaPlayer = MediaPlayerService.getMediaPlayer();
                if (mediaPlayer != null) {
                    MediaPlayerService.setMediaPlayer(null);
                    mediaPlayer.release();
                }
                MediaPlayerService.intentToStop(this);
                finish();
            } else {
                Toast.makeText(this, R.string.tip_back_pressed, Toast.LENGTH_SHORT).show();
                mBackPressed = System.currentTimeMillis();
            }
        }
    }

    private boolean isFreshInLoginActivity() {
        return AppPref.getPref("is.frest.inlogin", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
        // Reads the intent kept by onNewIntent, so shares that arrive while the activity already
        // exists are handled here too.
        Intent intent = getIntent();
        if (intent != null && !isFreshInLoginActivity()) {
            String action = intent.getAction();
            String type = intent.getType();
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            // Only ACTION_SEND with a type and non-empty EXTRA_TEXT is handled. Plain text becomes
            // a share, and any other type gets an error toast.
            boolean textEnable = (text != null && text.length() > 0);

            if (Intent.ACTION_SEND.equals(action) && type != null && textEnable) {
                LogUtil.w(
                        TAG, action + " add2RealPlayer type: " + type +
                                " intent: " + intent.toString()
                );
                if ("text/plain".equals(type)) {
                    add2Realplayer(title, text);
                    // Stripping the extras and switching the action to ACTION_VIEW marks the
                    // intent as handled, so the next onResume on the same intent does not open the
                    // dialog again.
                    intent.removeExtra(Intent.EXTRA_TEXT);
                    intent.removeExtra(Intent.EXTRA_SUBJECT);
                    intent.setAction(Intent.ACTION_VIEW);
                } else {
                    Toast.makeText(this, R.string.share_err_content, Toast.LENGTH_LONG).show();
                }
            }
        }
        if (intent != null) {
            // openIndex 1, set by startNewActivity, selects the phone tab once. The extra is
            // removed so later resumes keep the user's tab.
            int index = intent.getIntExtra("openIndex", 0);
            if (index == 1) {
                navView.setSelectedItemId(R.id.navigation_phone);
                intent.removeExtra("openIndex");
            }
        }
    }

    /**
     * When signed out, a shared or pasted URL leads to a login dialog instead. The login result
     * only shows a retry hint, so the user has to share again; when signed in, the share dialog
     * gets the title (null from the URL dialog) and the URL.
     */
    private void add2Realplayer(String title, String url) {
        if (!UserManager.getInstance().isLogin()) {
            final RPLoginDialog dialog = new RPLoginDialog(this, LOGIN_RESULT);
            dialog.setPositiveButton(
                    getString(R.string.login), v -> {
                        Intent it = new Intent(this, LoginActivity.class);
                        startActivityForResult(it, LOGIN_RESULT);
                        dialog.dismiss();
                    }
            );
            dialog.updateTagText();
            dialog.show();
        } else {
            if (PCDeviceAction.getInstance(this).getSavedDeviceList().size() >= 0) {
                MainShareDialog dialog = new MainShareDialog(this);
                dialog.setTitle(title);
                dialog.setShareURL(url);
                dialog.show();
            } else {
                RPTextDialog dialog = new RPTextDialog(this);
                dialog.setMessage(R.string.tag_login_in_dialog);
                dialog.setLinkClickListener(view -> {
                    ActivityUtil.showTag2DownloadLearnMore(this);
                    dialog.dismiss();
                });
                dialog.show();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that onResume, which runs after this, acts on the new
        // share or openIndex.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The cast session listener is detached while paused; onActivityResult re-attaches it for
        // unrelated results.
        if (CastKits.getInstance() != null) {
            CastKits.getInstance().removeSessionListener();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases app-wide singletons and cancels pending dispatcher requests, tying their
        // lifetime to this activity.
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        TransferCentre.release();
        CloudStatusManager.getInstance(this).release();
        RPDispatcher.getInstance().getDispatcher().cancelAll();
        UserManager.getInstance().release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOGIN_RESULT) {
            if (UserManager.getInstance().isLogin()) {
                Toast.makeText(this, R.string.login_share_try_again, Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == CENTRE_RESULT && resultCode != RESULT_CANCELED) {
            navView.setSelectedItemId(resultCode);
        } else {
            if (CastKits.getInstance() != null) {
                CastKits.getInstance().addSessionListener();
            }
        }
    }

    /**
     * Builds the three-tab graph with destination ids equal to the bottom-nav menu ids, each bound
     * to its fragment by canonical class name; the phone tab is the start destination.
     */
    private NavGraph initNavGraph(
            NavigatorProvider navigatorProvider,
            FixFragmentNavigator fragmentNavigator
    ) {
        NavGraph navGraph = new NavGraph(new NavGraphNavigator(navigatorProvider));
        FragmentNavigator.Destination phoneDestination =
                fragmentNavigator.createDestination();
        phoneDestination.setId(R.id.navigation_phone);
        phoneDestination.setLabel(getString(R.string.title_phone));
        phoneDestination.setClassName(MainPhoneFragment.class.getCanonicalName());
        navGraph.addDestination(phoneDestination);
        FragmentNavigator.Destination rpDestination =
                fragmentNavigator.createDestination();
        rpDestination.setId(R.id.navigation_computer);
        rpDestination.setLabel(getString(R.string.title_computer));
        rpDestination.setClassName(MainComputerFragment.class.getCanonicalName());
        navGraph.addDestination(rpDestination);
        FragmentNavigator.Destination cloudDestination =
                fragmentNavigator.createDestination();
        cloudDestination.setId(R.id.navigation_cloud);
        cloudDestination.setLabel(getString(R.string.title_cloud));
        cloudDestination.setClassName(MainCloudFragment.class.getCanonicalName());
        navGraph.addDestination(cloudDestination);
        navGraph.setStartDestination(phoneDestination.getId());
        return navGraph;
    }

    /**
     * Opens the main screen from any context. NEW_TASK allows non-activity contexts, and openIndex
     * 1 makes onResume select the phone tab.
     */
    public static void startNewActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("openIndex", 1);
        context.startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtil.d(TAG, "onSaveInstanceState");
    }

    private void startSurvey() {
        boolean doneSurvey = AppPref.getPref("doneSurvey", false);
        long openTimes = AppPref.getPref("app.open.counts", 1L);
        if (!doneSurvey && openTimes % 3 == 0) {
            startActivity(new Intent(this, UserSurveyActivity.class));
            AppPref.setPref("doneSurvey", true);
        }
    }

    /**
     * Hides both bars and drops the action listeners; the cancel button's listener stays. This
     * does not call the fragment's onExit, whereas clicking cancel does both.
     */
    public void leaveMultiSelectionMode() {
        multiSelectedVisible(false);
        mDeleteLayout.setOnClickListener(null);
        mDownloadLayout.setOnClickListener(null);
        mShareLayout.setOnClickListener(null);
        mUploadToCloudLayout.setOnClickListener(null);
        mUploadToPCLayout.setOnClickListener(null);
    }

    /**
     * Shows the bars with share disabled until setSelectedText sees exactly one item, and wires
     * each button to the given listener. Every action except delete then clicks cancel, which
     * leaves the mode and calls onExit; delete leaves the mode open for the fragment to end.
     */
    public void enterMultiSelectionMode(ExitSelectionListener listener) {
        multiSelectedVisible(true);
        enableMultiSelectedShareFunction(false);
        mSelectedCancel.setOnClickListener(
                view -> {
                    leaveMultiSelectionMode();
                    listener.onExit();
                }
        );

        mDownloadLayout.setOnClickListener(
                view -> {
                    listener.action(2);
                    mSelectedCancel.performClick();
                }
        );

        mDeleteLayout.setOnClickListener(
                view -> {
                    listener.action(1);
                }
        );

        mShareLayout.setOnClickListener(
                view -> {
                    listener.action(3);
                    mSelectedCancel.performClick();
                }
        );

        mUploadToCloudLayout.setOnClickListener(
                view -> {
                    listener.action(4);
                    mSelectedCancel.performClick();
                }
        );

        mUploadToPCLayout.setOnClickListener(
                view -> {
                    listener.action(5);
                    mSelectedCancel.performClick();
                }
        );
    }

    /**
     * A count of 1 enables share with the singular string, and 2 or more disable it with the
     * plural string. A count of 0 or less disables share and clicks cancel, so deselecting the
     * last item leaves the mode.
     */
    public void setSelectedText(int selectedCount) {
        String selectedText;
        if (selectedCount == 1) {
            selectedText = getString(R.string.item_selected, String.valueOf(selectedCount));
            enableMultiSelectedShareFunction(true);
        } else if (selectedCount > 1) {
            selectedText = getString(R.string.items_selected, String.valueOf(selectedCount));
            enableMultiSelectedShareFunction(false);
        } else {
            selectedText = getString(R.string.item_selected, String.valueOf(selectedCount));
            enableMultiSelectedShareFunction(false);
            mSelectedCancel.performClick();
        }
        mSelectedText.setText(selectedText);
    }

    /**
     * Only the share button depends on the selection size; the other actions stay enabled.
     */
    public void enableMultiSelectedShareFunction(boolean multiSelectedShare) {
        mShareLayout.setEnabled(multiSelectedShare);
    }

    public TextView getTitleTextView() {
        return mTitle;
    }

    /**
     * Stores title state for a tab without redrawing it; it shows on the next refreshTitle or tab
     * selection.
     */
    public void setTitleHolder(
            int navId, String title, boolean hasArrow, View.OnClickListener listener) {
        mNavMap.put(navId, new NavHolder(title, hasArrow, listener));
    }

    public void setTitleHolder(
            int navId, String title, boolean hasFolderBack, ExitSelectionListener backIconListener) {
        mNavMap.put(navId, new NavHolder(title, false, hasFolderBack, backIconListener));
    }

    /**
     * Redraws the title bar from the stored holder, and throws if the id has no entry.
     */
    public void refreshTitle(int id) {
        NavHolder holder = mNavMap.get(id);
        setTitleWithArrowAndListener(
                holder.title, holder.hasArrow, holder.hasBackIcon,
                holder.listener, holder.backIconClickListener
        );
    }

    public int getCurrentNavId() {
        return navView.getSelectedItemId();
    }

    private void setTitleWithArrowAndListener(
            String title,
            boolean hasArrow,
            boolean hasFolderBack,
            View.OnClickListener listener,
            ExitSelectionListener folderBackClickListener
    ) {
        // A title that StringUtil rejects leaves the current text, while the arrow and listeners
        // are still updated.
        if (StringUtil.isStringValid(title)) {
            mTitle.setText(title);
        }
        if (hasArrow) {
            // setCompoundDrawables uses the drawable's own bounds, so they are set to its minimum
            // size first; the padding is 30 pixels.
            Drawable drawable = getDrawable(R.drawable.ic_dropdown);
            drawable.setBounds(
                    0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()
            );
            mTitle.setCompoundDrawablePadding(30);
            mTitle.setCompoundDrawables(null, null, drawable, null);
        } else {
            mTitle.setCompoundDrawables(null, null, null, null);
        }
        // Folder-back and title click are exclusive. With the back icon shown the title is not
        // clickable; without it the title gets the tab's listener, which may be null.
        if (hasFolderBack) {
            mFolderBack.setVisibility(View.VISIBLE);
            mFolderBack.setOnClickListener(
                    view -> {
                        if (folderBackClickListener != null) {
                            folderBackClickListener.onExit();
                        }
                        mFolderBack.setVisibility(View.GONE);
                    }
            );
            mTitle.setOnClickListener(null);
        } else {
            mFolderBack.setVisibility(View.GONE);
            mFolderBack.setOnClickListener(null);
            mTitle.setOnClickListener(listener);
        }
    }

    private void multiSelectedVisible(boolean visible) {
        // The counter resets to 0 on both show and hide. The slide animations play only when
        // showing, so hiding is immediate.
        mSelectedText.setText(getString(R.string.item_selected, "0"));
        if (visible) {
            YoYo.with(Techniques.SlideInDown).duration(500L).playOn(mSelectedLayoutTop);
            YoYo.with(Techniques.SlideInUp).duration(500L).playOn(mSelectedLayoutBottom);
        }
        mSelectedLayoutTop.setVisibility(visible ? View.VISIBLE : View.GONE);
        mSelectedLayoutBottom.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * On the phone tab, uploads are shown and download is hidden; delete is hidden when
     * DeviceUtil.isGreater11OSVersion() returns true.
     */
    private void setMultiSelectedForPhone() {
        mSelectedText.setText(getString(R.string.item_selected, "0"));
        enableMultiSelectedShareFunction(true);
        mUploadToCloudLayout.setVisibility(View.VISIBLE);
        mUploadToPCLayout.setVisibility(View.VISIBLE);
        mDownloadLayout.setVisibility(View.GONE);
        if (DeviceUtil.isGreater11OSVersion()) {
            mDeleteLayout.setVisibility(View.GONE);
        } else {
            mDeleteLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On the computer tab, only download and share are available.
     */
    private void setMultiSelectedForPC() {
        mSelectedText.setText(getString(R.string.item_selected, "0"));
        enableMultiSelectedShareFunction(true);
        mUploadToCloudLayout.setVisibility(View.GONE);
        mUploadToPCLayout.setVisibility(View.GONE);
        mDownloadLayout.setVisibility(View.VISIBLE);
        mDeleteLayout.setVisibility(View.GONE);
    }

    /**
     * On the cloud tab, download, delete and share are available.
     */
    private void setMultiSelectedForCloud() {
        mSelectedText.setText(getString(R.string.item_selected, "0"));
        enableMultiSelectedShareFunction(true);
        mUploadToCloudLayout.setVisibility(View.GONE);
        mUploadToPCLayout.setVisibility(View.GONE);
        mDownloadLayout.setVisibility(View.VISIBLE);
        mDeleteLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the folder-back icon and sets the title directly without updating mNavMap, so the next
     * refreshTitle or tab switch restores the stored holder.
     */
    public void showFolderBack(String title, ExitSelectionListener listener) {
        mFolderBack.setVisibility(View.VISIBLE);
        mFolderBack.setOnClickListener(
                view -> {
                    if (listener != null) {
                        listener.onExit();
                    }
                    mFolderBack.setVisibility(View.GONE);
                }
        );
        mTitle.setText(title);
    }

    /**
     * Reads the input after dismissing, then sends the URL through the same login-or-share path as
     * shared text, with no title.
     */
    private void showDownloadURLDialog() {
        final RPDownloadURLDialog dialog = new RPDownloadURLDialog(MainActivity.this);
        dialog.setMessage(getString(R.string.download_video_from_url));
        dialog.setInputHint(getString(R.string.paste_video_link_here));
        dialog.setPositiveButton(
                getString(R.string.save), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        String downloadURL = dialog.getInputText();
                        add2Realplayer(null, downloadURL);
                    }
                }
        );
        dialog.show();
    }
}
