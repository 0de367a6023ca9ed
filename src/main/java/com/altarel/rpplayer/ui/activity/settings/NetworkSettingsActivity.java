/*
 * Shows and edits network preferences stored through AppPref: four on-cellular transfer switches,
 * the maximum number of concurrent transfers, streaming quality for cloud and PC sources, the
 * tag-to-download quality and the default tag action. onCreate binds every view, routes row clicks
 * to onClick and fills each summary from the stored preference. Each change is written to AppPref
 * first, and then the matching summary is refreshed. Quality lists are built by createChoiceItems
 * from one of the three value arrays. getTitleForTag and getSubtitleForTagDefault supply the
 * labels, and the list is shown in an RPListDialog held in mListDlg.
 */
package com.altarel.rpplayer.ui.activity.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.ui.activity.PricePlanActivity;
import com.altarel.rpplayer.ui.adapter.VideoQualityChoiceAdapter;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.dialog.MainShareDialog;
import com.altarel.rpplayer.view.dialog.RPListDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Network related settings: on-cellular behaviour, video quality, tag actions.
 */
public final class NetworkSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Stored values offered for cloud streaming quality. Every entry needs a case in both
     * getTitleForTag and getSubtitleForTagDefault, or createChoiceItems throws
     * IllegalArgumentException.
     */
    private static final int[] QUALITY_CLOUD_BITRATES = { 800, 2300, 4900 };

    /**
     * PC streaming values, ascending, with -1 last. getBitrateIndex relies on that order and falls
     * back to the last slot, so the -1 entry (titled highest, subtitled up to source) catches both
     * negative and too-large stored values.
     */
    private static final int[] QUALITY_PC_BITRATES = { 900, 1500, 2500, -1 };

    /**
     * Tag-to-download levels listed from 3 down to 0. List position matters because the dialog
     * treats positions above 1 (tags 1 and 0) as premium-only. The tags themselves are what get
     * stored and what getTagDownloadIndex matches exactly.
     */
    private static final int[] QUALITY_TAGTODOWNLOAD_BITRATES = { 3, 2, 1, 0 };

    private Toolbar mToolbar;

    // on-cellular updw
    private SwitchCompat mPromptWhenonCellularUPDWSwitch;
    private SwitchCompat mTransferInBackgroundSwitch;
    private SwitchCompat mNotifyWhenInterruptedSwitch;

    // on-cellular vds
    private SwitchCompat mPromptWhenonCellularVDSSwitch;

    // video quality
    private View mQualityCloudItem;
    private TextView mQualityCloudTip;

    private View mQualityPCItem;
    private TextView mQualityPCTip;


    private View mTagtoDownloadQualityItem;
    private TextView mTagtoDownloadQualityTip;

    private View mTagToAction;
    private TextView mTagToActionTip;

    /**
     * Holds whichever quality dialog was opened last. Item and OK listeners dismiss through this
     * field, so they act on the dialog that is current at click time.
     */
    private RPListDialog mListDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_network_page);

        // initialize toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.preferences);
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back, null));
        setSupportActionBar(mToolbar);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // on-cellular prompt for updw
        findViewById(R.id.updw_prompt_when_on_cellular_row).setOnClickListener(this);
        mPromptWhenonCellularUPDWSwitch = (SwitchCompat) findViewById(
                R.id.updw_switch_promptoncellular_button);
        // Each switch writes its own key and then re-reads all four switches.
        // CompoundButton.setChecked with an unchanged value does not notify again, so this
        // listener does not loop.
        mPromptWhenonCellularUPDWSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppPref.setPref("UPDW_PROMPT_WHEN_ON_CELLULAR", isChecked);
                        updateTransferManagerUI();
                    }
                });


        // on-cellular transfer in background
        findViewById(R.id.transfer_in_background_row).setOnClickListener(this);
        mTransferInBackgroundSwitch = (SwitchCompat) findViewById(R.id.switch_transfer_button);
        mTransferInBackgroundSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppPref.setPref("UPDW_TRANSFER_IN_BACKGROUND", isChecked);
                        updateTransferManagerUI();
                    }
                });


        // on-cellular notify when interrupted
        findViewById(R.id.notify_when_interrupted_row).setOnClickListener(this);
        mNotifyWhenInterruptedSwitch = (SwitchCompat) findViewById(R.id.switch_notify_button);
        mNotifyWhenInterruptedSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppPref.setPref("UPDW_NOTIFY_WHEN_INTERRUPTTED", isChecked);
                        updateTransferManagerUI();
                    }
                });


        // on-cellular prompt for vds
        findViewById(R.id.vds_prompt_when_on_cellular_row).setOnClickListener(this);
        mPromptWhenonCellularVDSSwitch = (SwitchCompat) findViewById(
                R.id.vds_switch_promptoncellular_button);
        mPromptWhenonCellularVDSSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppPref.setPref("VDS_PROMPT_WHEN_ON_CELLULAR", isChecked);
                        updateTransferManagerUI();
                    }
                });

        // update the UI on view creation
        updateTransferManagerUI();

        // video quality for cloud
        mQualityCloudItem = findViewById(R.id.settings_video_quality_cloud);
        mQualityCloudItem.setOnClickListener(this);
        mQualityCloudTip = (TextView) findViewById(R.id.video_quality_cloud_textview);
        // video quality for pc
        mQualityPCItem = findViewById(R.id.settings_video_quality_pc);
        mQualityPCItem.setOnClickListener(this);
        mQualityPCTip = (TextView) findViewById(R.id.video_quality_pc_textview);

        // download quality for tag to download

        mTagtoDownloadQualityItem = findViewById(R.id.settings_tagtodownload);
        mTagtoDownloadQualityItem.setOnClickListener(this);
        mTagtoDownloadQualityTip =(TextView) findViewById(R.id.tag_to_download_textview);


        mTagToAction = findViewById(R.id.settings_tag_action);
        mTagToAction.setOnClickListener(this);
        mTagToActionTip = (TextView) findViewById(R.id.settings_tag_action_tip);
        // Must run after mTagToActionTip is bound, since updateTagToAction writes into it.
        updateTagToAction();

        Spinner taskLimitSpinner = (Spinner) findViewById(R.id.max_task_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                new String[] { "  1  ", "  2  ", "  3  ", "  4  " });
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        taskLimitSpinner.setAdapter(adapter);
        // Stored as a long with default 2. Spinner positions 0 to 3 stand for limits 1 to 4, so a
        // limit of 2 selects position 1.
        int taskLimit = (int) AppPref.getPref("UPDW_MAX_TASK_LIMIT", 2L);
        taskLimitSpinner.setSelection(taskLimit - 1);
        taskLimitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Converts back from position: position 3 gives limit 4. The limit is both stored
                // and passed to the TransferCentre instance straight away.
                int taskLimit = position + 1;

                AppPref.setPref("UPDW_MAX_TASK_LIMIT", taskLimit);

                TransferCentre transferCentre = TransferCentre
                        .getInstance(NetworkSettingsActivity.this);
                transferCentre.setMaxTaskLimit(taskLimit);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // for set the pc quality mode
        long qualityMode = AppPref.getPref("VQ_STREAMING_FROM_PC", 900L);
        // Default PC value is 900. getBitrateIndex picks the first slot whose value is at least
        // the stored one: 900 maps to index 0, 1000 to index 1 (1500), and 3000 or any negative
        // value to index 3 (-1). That slot's title becomes the summary.
        int index = getBitrateIndex((int) qualityMode, QUALITY_PC_BITRATES);
        List<Choice> choices = createChoiceItems(QUALITY_PC_BITRATES, index);
        mQualityPCTip.setText(choices.get(index).getTitle());
        // The list is only needed for one title, so it is emptied right away, and the cloud block
        // below reuses the variable.
        choices.clear();

        // for set the cloud quality mode
        long cloudMode = AppPref.getPref("VQ_STREAMING_FROM_CLOUD", 800L);
        // Same range lookup for cloud, default 800. A stored 2000 lands on 2300 (index 1), while
        // 5000 exceeds every entry and falls to the last index, 2.
        index = getBitrateIndex((int) cloudMode, QUALITY_CLOUD_BITRATES);
        choices = createChoiceItems(QUALITY_CLOUD_BITRATES, index);
        mQualityCloudTip.setText(choices.get(index).getTitle());
        choices.clear();

        //for set the tag to download
        long tagtodownloadMode = AppPref.getPref("VQ_FROM_TAG_TO_DOWNLOAD", 1L);
        // Tag-to-download values are matched exactly rather than by range. The default 1 sits at
        // index 2 of {3, 2, 1, 0}, and an unknown value falls back to index 0.
        int tagtodownloageIndex = getTagDownloadIndex((int) tagtodownloadMode, QUALITY_TAGTODOWNLOAD_BITRATES);
        choices = createChoiceItems(QUALITY_TAGTODOWNLOAD_BITRATES, (int) tagtodownloadMode);
        // Shows title and subtitle together, unlike the streaming summaries, which show only the
        // title.
        setTagtoDownloadQualityTip(choices.get(tagtodownloageIndex));
    }

    @Override
    public void onClick(View v) {
        // A click on a whole switch row forwards to that switch via performClick, which toggles it
        // and fires its change listener, so row taps and switch taps share one save path. The
        // quality rows and the tag-action row open their dialogs instead.
        int id = v.getId();
        if (id == R.id.updw_prompt_when_on_cellular_row) {
            mPromptWhenonCellularUPDWSwitch.performClick();
        } else if (id == R.id.transfer_in_background_row) {
            mTransferInBackgroundSwitch.performClick();
        } else if (id == R.id.notify_when_interrupted_row) {
            mNotifyWhenInterruptedSwitch.performClick();
        } else if (id == R.id.vds_prompt_when_on_cellular_row) {
            mPromptWhenonCellularVDSSwitch.performClick();
        } else if (id == R.id.settings_tagtodownload) {
            showQualityTagtoDownloadDialog();
        } else if (id == R.id.settings_video_quality_cloud) {
            showQualityCloudDialog();
        } else if (id == R.id.settings_video_quality_pc) {
            showQualityPCDialog();
        } else if (id ==  R.id.settings_tag_action) {
            showTagToActionDialog();
        }
    }

    /**
     * update up/down switches UI state
     */
    private void updateTransferManagerUI() {
        // Each switch shows its stored value, defaulting to true when the key is unset. The null
        // checks let the method run before a switch has been looked up.
        if (mPromptWhenonCellularUPDWSwitch != null) {
            mPromptWhenonCellularUPDWSwitch.setChecked(
                    AppPref.getPref("UPDW_PROMPT_WHEN_ON_CELLULAR", true));
        }

        if (mTransferInBackgroundSwitch != null) {
            mTransferInBackgroundSwitch
                    .setChecked(AppPref.getPref("UPDW_TRANSFER_IN_BACKGROUND", true));
        }

        if (mNotifyWhenInterruptedSwitch != null) {
            mNotifyWhenInterruptedSwitch
                    .setChecked(AppPref.getPref("UPDW_NOTIFY_WHEN_INTERRUPTTED", true));
        }

        if (mPromptWhenonCellularVDSSwitch != null) {
            mPromptWhenonCellularVDSSwitch.setChecked(
                    AppPref.getPref("VDS_PROMPT_WHEN_ON_CELLULAR", true));
        }
    }

    /**
     * Builds one Choice per array value, in array order, using the value as the tag and as the key
     * for title and subtitle. A choice is marked checked when its value equals checkedIndex, so a
     * caller passing the stored preference gets that value checked: stored tag 2 checks the second
     * tag-to-download row.
     */
    private List<Choice> createChoiceItems(int[] bitrates, int checkedIndex) {
        ArrayList<Choice> list = new ArrayList<>();

        for (int i = 0; i < bitrates.length; i++) {
            Choice choice = new Choice(getTitleForTag(bitrates[i]),
                    getSubtitleForTagDefault(bitrates[i]), bitrates[i] == checkedIndex);
            choice.setTag(bitrates[i]);
            list.add(choice);
        }

        return list;
    }

    /**
     * Maps a value to its secondary label through string resources that take a numeric argument.
     * Several values share a label through fall-through, and tag 3 gets an empty subtitle. Any
     * value not listed throws IllegalArgumentException, so every entry of the three arrays needs a
     * case here.
     */
    private String getSubtitleForTagDefault(int tag) {
        String subtitle;
        switch (tag) {
            case -1: {
                subtitle = getString(R.string.setting_video_quality_upto_source);
                break;
            }

            case 0: {
                subtitle = getString(R.string.setting_video_quality_up_4k);
                break;
            }

            case 1: {
                subtitle = getString(R.string.setting_video_quality_up_1080);
                break;
            }

            case 2: {
                subtitle = getString(R.string.setting_video_quality_up_720);
                break;
            }
            case 3: {
                subtitle = "";
                break;
            }

            case 900: {
                subtitle = getString(R.string.setting_video_quality_upto_kbps, 900);
                break;
            }

            case 800: {
                subtitle = getString(R.string.setting_video_quality_upto_kbps, 500);
                break;
            }

            case 1500: // fall through
            case 2300: {
                subtitle = getString(R.string.setting_video_quality_upto_mbps, 1.5f);
                break;
            }

            case 2500: {
                subtitle = getString(R.string.setting_video_quality_upto_mbps, 2.5f);
                break;
            }

            case 4900: {
                subtitle = getString(R.string.setting_video_quality_upto_mbps, 4.5f);
                break;
            }

            default: {
                throw new IllegalArgumentException("getSubtitleForTag: illegal tag: " + tag);
            }
        }

        return subtitle;
    }

    /**
     * Groups values into tiers: -1 is highest, 3 is fastest and 0 is ultra HD. Tags 1 and 2 are
     * high quality, 800 and 900 are low, 1500 and 2300 are medium, and 2500 and 4900 are high.
     * Unknown values throw.
     */
    private String getTitleForTag(int tag) {
        int strId;
        switch (tag) {
            case -1: {
                strId = R.string.setting_video_quality_highest;
                break;
            }
            case 3:{
                strId = R.string.setting_video_quality_fastest;
                break;
            }

            case 0: {
                strId = R.string.setting_video_quality_ultra_hd;
                break;
            }

            case 1:
                //fall through
            case 2: {
                strId = R.string.setting_video_quality_high_quality;
                break;
            }

            case 900: // fall through
            case 800: {
                strId = R.string.setting_video_quality_low;
                break;
            }

            case 1500: // fall through
            case 2300: {
                strId = R.string.setting_video_quality_medium;
                break;
            }

            case 2500: // fall through
            case 4900: {
                strId = R.string.setting_video_quality_high;
                break;
            }

            default: {
                throw new IllegalArgumentException("getTitleForTag: illegal tag: " + tag);
            }
        }

        return getString(strId);
    }


    /**
     * Opens the cloud quality list with the stored value checked. Choosing a row saves that row's
     * tag, updates the summary and closes the dialog, while OK only closes it without saving
     * anything.
     */
    private void showQualityCloudDialog() {
        long mode = AppPref.getPref("VQ_STREAMING_FROM_CLOUD", 800L);
        final List<Choice> choices = createChoiceItems(QUALITY_CLOUD_BITRATES, (int) mode);

        mListDlg = new RPListDialog(this);
        mListDlg.setTitle(getResources().getString(R.string.setting_video_quality_streaming_cloud_title));
        mListDlg.loadAction();
        VideoQualityChoiceAdapter adapter = new VideoQualityChoiceAdapter(this,choices, new VideoQualityChoiceAdapter.onItemClickListener() {
            @Override
            public void onClick(int index) {
                AppPref.setPref("VQ_STREAMING_FROM_CLOUD", choices.get(index).getTag());
                setCloudQualityTip(choices.get(index).getTitle());
                mListDlg.dismiss();
            }
        });
        mListDlg.setAdapter(adapter);
        mListDlg.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mListDlg.dismiss();
            }
        });
        mListDlg.show();
    }

    /**
     * Same flow as the cloud dialog, but bound to the PC key, the PC array and the PC summary,
     * with default 900.
     */
    private void showQualityPCDialog() {
        long mode = AppPref.getPref("VQ_STREAMING_FROM_PC", 900L);
        final List<Choice> choices = createChoiceItems(QUALITY_PC_BITRATES, (int) mode);

        mListDlg = new RPListDialog(this);
        mListDlg.setTitle(getResources().getString(R.string.setting_video_quality_streaming_pc_title));
        mListDlg.loadAction();
        VideoQualityChoiceAdapter adapter = new VideoQualityChoiceAdapter(this, choices, new VideoQualityChoiceAdapter.onItemClickListener() {
            @Override
            public void onClick(int index) {
                AppPref.setPref("VQ_STREAMING_FROM_PC", choices.get(index).getTag());
                setPCQualityTip(choices.get(index).getTitle());
                mListDlg.dismiss();
            }
        });
        mListDlg.setAdapter(adapter);
        mListDlg.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mListDlg.dismiss();
            }
        });
        mListDlg.show();
    }

    private void showQualityTagtoDownloadDialog() {

        // A signed-in user is required just to open the list. Without one, a toast is shown and no
        // dialog opens.
        UserEntity userEntity= UserManager.getInstance(this).getUser();

        if(userEntity==null){
            Toast.makeText(this, getString(R.string.sign_in_change_video_quality), Toast.LENGTH_LONG).show();
            return;
        }

        long mode = AppPref.getPref("VQ_FROM_TAG_TO_DOWNLOAD", 1L);
        final List<Choice> choices = createChoiceItems(QUALITY_TAGTODOWNLOAD_BITRATES, (int) mode);

        mListDlg = new RPListDialog(this);
        mListDlg.setTitle(getResources().getString(R.string.tagtodownload_message));
        mListDlg.loadAction();
        VideoQualityChoiceAdapter adapter = new VideoQualityChoiceAdapter(this, choices, new VideoQualityChoiceAdapter.onItemClickListener() {
            @Override
            public void onClick(int index) {
                // the higher qualities require a premium account
                if(index>1){
                    // Rows at positions 2 and 3 (tags 1 and 0) need a premium account. The user is
                    // fetched again at click time rather than reusing the one checked when the
                    // dialog opened.
                    UserEntity userEntity= UserManager.getInstance(NetworkSettingsActivity.this).getUser();
                    if(userEntity == null){
                        Toast.makeText(NetworkSettingsActivity.this, "please sign up to change download quality", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A non-premium user is sent to PricePlanActivity with argument 3. The
                    // following check then returns, so the choice is not saved and the dialog
                    // stays open. A user who is premium passes both checks.
                    if(!userEntity.isPremium()){
                        PricePlanActivity.startActivity(NetworkSettingsActivity.this, 3);
                    }
                    if(!userEntity.isPremium()){
                        return;
                    }
                }
                // Reached for positions 0 and 1, or by premium users. The tag is stored, not the
                // position.
                AppPref.setPref("VQ_FROM_TAG_TO_DOWNLOAD", choices.get(index).getTag());
                setTagtoDownloadQualityTip(choices.get(index));
                mListDlg.dismiss();
            }
        });
        mListDlg.setAdapter(adapter);
        mListDlg.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mListDlg.dismiss();
            }
        });
        mListDlg.show();
    }


    /**
     * Scans in order and returns the first index whose entry is at least bitrate, so the array
     * must be ascending apart from the final slot. Negative values and values above every entry
     * both yield the last index. For PC {900, 1500, 2500, -1}, 1200 gives 1, 2500 gives 2 and 2600
     * gives 3.
     */
    private int getBitrateIndex(int bitrate, int[] array) {
        int index;

        if (bitrate < 0) {
            index = array.length - 1;
        } else {
            index = array.length - 1;
            for (int i = 0; i < array.length; i++) {
                if (bitrate <= array[i]) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Linear exact match that returns the first equal position, or 0 when nothing matches. With
     * {3, 2, 1, 0}, 3 gives 0, 0 gives 3 and 7 gives 0.
     */
    private int getTagDownloadIndex(int bitrate, int[] array) {
        int index;
        index=0;
        for (int i = 0; i < array.length; i++) {
            if (bitrate == array[i]) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * The summary reads the title alone, or "title (subtitle)" when StringUtil.isStringValid
     * accepts the subtitle.
     */
    private void setTagtoDownloadQualityTip(Choice choice){
        String title=choice.getTitle();
        String subTitle=choice.getSubtitle();
        if(StringUtil.isStringValid(subTitle)){
            title=title+" (";
            title=title+subTitle;
            title=title+")";
        }
        mTagtoDownloadQualityTip.setText(title);
    }

    private void setCloudQualityTip(String value) {
        mQualityCloudTip.setText(value);
    }

    private void setPCQualityTip(String value) {
        mQualityPCTip.setText(value);
    }

    /**
     * Opens the tag-action dialog in settings mode. The summary is refreshed whenever that dialog
     * is dismissed, so it reflects whatever the dialog left in the preference.
     */
    private void showTagToActionDialog() {
        MainShareDialog dialog = new MainShareDialog(this);
        dialog.setFromSettings(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                updateTagToAction();
            }
        });
        dialog.show();
    }

    /**
     * The preference is compared against view ids. A value of radio_1 shows the my_pc string and
     * radio_2 shows my_phone, while the default -1 or any other value clears the text.
     */
    private void updateTagToAction() {
        long defaultMode = AppPref.getPref("share.default.action", -1L);
        if (defaultMode == R.id.radio_1) {
            mTagToActionTip.setText(R.string.my_pc);
        } else if (defaultMode == R.id.radio_2) {
            mTagToActionTip.setText(R.string.my_phone);
        }  else {
            mTagToActionTip.setText(null);
        }
    }
}
