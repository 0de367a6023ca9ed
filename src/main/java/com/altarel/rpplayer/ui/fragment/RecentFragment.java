/*
 * Shows the recent transfer notification records held by DownloadMIProvider in a pull-to-refresh
 * list, or a login prompt when no user is signed in, or an empty view when there are no rows. A
 * login listener registered with UserManager switches between these views on the main thread.
 * updateData re-queries the provider and hands the new cursor to the adapter. Deleting a row
 * removes its record and cancels the matching live transfer by source. Tapping the title of a row
 * with status 2 finishes the host activity, returning a navigation id as the result code.
 */
package com.altarel.rpplayer.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.library.provider.DownloadMIProvider;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.transfer.Tag2DownloadManager;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.transfer.TransferManager;
import com.altarel.rpplayer.transfer.UploadTask;
import com.altarel.rpplayer.ui.activity.LoginActivity;
import com.altarel.rpplayer.ui.activity.NotificationActivity;
import com.altarel.rpplayer.ui.activity.SignUpActivity;
import com.altarel.rpplayer.ui.adapter.RecentNotificationAdapter;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.view.dialog.RPAlertDialog;
import com.altarel.rpplayer.view.xrecyclerview.XRecyclerView;

public class RecentFragment extends Fragment {
    private final static String TAG = "RecentFragment";
    private XRecyclerView mDownloadsRecyclerView;
    private RecentNotificationAdapter mRNAdapter;
    private View mLayoutRecyclerList, mEmptyView;
    /**
     * Latest provider query, shared with the adapter. deleteAction closes it, so every delete is
     * followed by updateData, which installs a fresh cursor before the adapter reads again.
     */
    private Cursor mCursor;
    private View mLoginView;
    private Button mLoginBtn;
    private TextView mCreateAccount;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_recent, container, false);
        mDownloadsRecyclerView = rootView.findViewById(R.id.recyclerlist);

        mLayoutRecyclerList = rootView.findViewById(R.id.layout_recycler_list);
        mEmptyView = rootView.findViewById(R.id.empty_layout);

        mLoginView = rootView.findViewById(R.id.login_layout);
        mLoginBtn = rootView.findViewById(R.id.btn_login);
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserManager instance = UserManager.getInstance();
                // A tap while already signed in does nothing.
                if (!instance.isLogin()) {
                    startActivity(new Intent(getContext(), LoginActivity.class));
                }
            }
        });
        mCreateAccount = rootView.findViewById(R.id.create_account);
        mCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SignUpActivity.class);
                startActivity(intent);
            }
        });

        // Registered under TAG. Both callbacks post to the main thread because they change views,
        // and a login reloads the records so the list matches the signed-in state.
        UserManager.getInstance().setLoginNotification(TAG, new UserManager.LoginNotification() {
            @Override
            public void loginSuccess() {
                DispatchQueue.Main.async(new Runnable() {
                    @Override
                    public void run() {
                        // The callback can arrive after the fragment is detached; updateData needs
                        // a context and the adapter, so it is skipped then.
                        if (!isAdded()) return;
                        updateData();
                        showListView();
                    }
                });
            }

            @Override
            public void logout() {
                // Logout only swaps in the login prompt; the cursor and adapter are left as they
                // are.
                DispatchQueue.Main.async(() -> showLoginView());
            }
        });

        mDownloadsRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // The query runs synchronously, so the refresh indicator can be stopped straight
                // after.
                updateData();
                mDownloadsRecyclerView.refreshComplete();
            }

            // Load-more is disabled in onViewCreated, so nothing is loaded here.
            @Override
            public void onLoadMore() {

            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Queried before the login check because showListView picks between the list and the empty
        // view from this cursor's row count.
        mCursor = DownloadMIProvider.getInstance(getContext()).queryByAll(-3);
        mCursor.moveToFirst();

        UserManager instance = UserManager.getInstance();
        if (!instance.isLogin()) {
            showLoginView();
        } else {
            showListView();
        }

        mDownloadsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mDownloadsRecyclerView.addItemDecoration(
                new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        // The adapter reads the same cursor; its callbacks handle deleting a row and tapping a
        // row's title.
        mRNAdapter = new RecentNotificationAdapter(getContext(), mCursor,
                new RecentNotificationAdapter.onItemClickListener() {
                    @Override
                    public void onDelete(int position, int status, final int source) {
                        // The six status codes below ask for confirmation whatever the row's
                        // source.
                        boolean showDialog = false;

                        // Records in these states need a confirmation before removal
                        switch (status) {
                            case 2000: {
                                showDialog = true;
                                break;
                            }
                            case 2001: {
                                showDialog = true;
                                break;
                            }
                            case 2002: {
                                showDialog = true;
                                break;
                            }
                            case 3000: {
                                showDialog = true;
                                break;
                            }
                            case 3001: {
                                showDialog = true;
                                break;
                            }
                            case 3002: {
                                showDialog = true;
                                break;
                            }
                        }

                        // Tag-to-download rows also ask when status is -2 or positive but not 2.
                        // Example: status 5 from that source opens the dialog; status 2 from it,
                        // or status 0 from a plain download, deletes at once.
                        if (showDialog || (RecentNotificationAdapter.SOURCE_TAG2DOWNLOAD == source &&
                                (-2 == status ||
                                        0 < status &&
                                                2 != status))) {
                            final RPAlertDialog builder = new RPAlertDialog(getActivity());
                            builder.setCancelButtonVisible(false);
                            builder.setMessage(getString(R.string.dialog_remove_record_text));
                            // On confirm, delete the row and its transfer, then re-query, because
                            // deleteAction closed the cursor.
                            builder.setPositiveButton(getString(R.string.yes), (v) -> {
                                deleteAction(position);
                                builder.dismiss();
                                updateData();
                            });
                            builder.setNegativeButton(getString(R.string.no), (v) -> {
                                builder.dismiss();
                            });
                            builder.show();
                        } else {
                            // No prompt needed: delete and re-query straight away.
                            deleteAction(position);
                            updateData();
                        }
                    }

                    @Override
                    public void onTitleClick(int position, int source, int status, boolean isPCUpload) {
                        // Only status 2 reacts to a title tap; tag-to-download rows fall through
                        // both branches and do nothing.
                        if (2 != status) return;
                        if (source == RecentNotificationAdapter.SOURCE_DOWNLOAD) {
                            // Returns the phone navigation id as the host activity's result code
                            // and closes it.
                            getActivity().setResult(R.id.navigation_phone);
                            getActivity().finish();
                        } else if (source == RecentNotificationAdapter.SOURCE_UPLOAD) {
                            // Uploads flagged as from the PC return the computer navigation id;
                            // other uploads return the cloud id.
                            getActivity().setResult(isPCUpload ? R.id.navigation_computer : R.id.navigation_cloud);
                            getActivity().finish();
                        }
                    }
                });
        mDownloadsRecyclerView.setAdapter(mRNAdapter);

        // The list offers pull-to-refresh only; paging is off.
        mDownloadsRecyclerView.setPullRefreshEnabled(true);
        mDownloadsRecyclerView.setLoadingMoreEnabled(false);
    }


    /**
     * Replaces the cursor, redraws every row, and then picks the login prompt, empty view or list
     * again from the login state and the new row count.
     */
    public void updateData() {
        mCursor = DownloadMIProvider.getInstance(getContext()).queryByAll(-3);
        mRNAdapter.setCursor(mCursor);
        mRNAdapter.notifyDataSetChanged();

        UserManager instance = UserManager.getInstance();
        if (!instance.isLogin()) {
            showLoginView();
        } else {
            showListView();
        }
    }

    /**
     * Removes the record at the adapter position and cancels whatever transfer it tracks, choosing
     * the manager by the row's source_id. It closes mCursor, so the caller must call updateData
     * afterwards.
     */
    private void deleteAction(int position) {
        // Every column is read before the row is deleted and the cursor closed, since a closed
        // cursor cannot be read.
        mCursor.moveToPosition(position);
        int source = mCursor.getInt(mCursor.getColumnIndex("source_id"));
        int notificationID = mCursor.getInt(mCursor.getColumnIndex("_ID"));
        String mi_url = mCursor.getString(mCursor.getColumnIndex("mi_url"));
        String mediaID = mCursor.getString(mCursor.getColumnIndex("media_id"));
        String instance_id = mCursor.getString(mCursor.getColumnIndex("instance_id"));
        String owner_id = mCursor.getString(mCursor.getColumnIndex("mediaowner_id"));
        String asset_id = mCursor.getString(mCursor.getColumnIndex("asset_id"));
        String object_id = mCursor.getString(mCursor.getColumnIndex("mi_id"));
        int task_id = mCursor.getInt(mCursor.getColumnIndex("task_id"));
        // The record is deleted by its _ID, passed as a string.
        DownloadMIProvider.getInstance(getContext()).deleteByID(String.valueOf(notificationID));
        mCursor.close();
        // Tag-to-download rows are cancelled by instance id and mi_id. Upload and download rows
        // drop their transfer entry by task_id and then cancel any live task found for them.
        if (source == RecentNotificationAdapter.SOURCE_TAG2DOWNLOAD) {
            Tag2DownloadManager.getInstance().cancelDownload(instance_id, object_id);
        } else {
            TransferManager manager = TransferManager.getInstance();
            if (source == RecentNotificationAdapter.SOURCE_UPLOAD) {
                TransferCentre.getInstance(getContext()).removeTransfer(task_id);
                // The live upload task is found by instance id and media URL; if none is found,
                // only the transfer entry is removed.
                UploadTask task = TransferCentre.getInstance().getUploadTask(instance_id, mi_url);
                if (task != null) {
                    task.cancelSkipDB();
                }
            } else if (source == RecentNotificationAdapter.SOURCE_DOWNLOAD) {
                TransferCentre.getInstance(getContext()).removeTransfer(task_id);
                DownloadTask task = null;
                // A media_id of "-1" marks a PC download, keyed by instance_id joined to asset_id
                // (instance "7" with asset "12" gives "712"); any other value looks up a cloud
                // task by the media id.
                if (mediaID.equals("-1")) {
                    task = manager.getPcDownloadTask(instance_id + asset_id);
                } else {
                    task = manager.getCloudDownloadTask(mediaID);
                }
                if (task != null) {
                    task.cancelSkipDB();
                }
            }
        }
    }

    /**
     * The login prompt, empty view and list are mutually exclusive; each show method sets all
     * three.
     */
    private void showLoginView() {
        mLoginView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        mLayoutRecyclerList.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        // When hosted by NotificationActivity, its action layout is hidden, since there are no
        // rows to act on.
        if (null != getActivity() && getActivity() instanceof NotificationActivity) {
            NotificationActivity activity = (NotificationActivity) getActivity();
            activity.setLayoutActionVisible(false);
        }
        mLoginView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
        mLayoutRecyclerList.setVisibility(View.GONE);
    }

    private void showListView() {
        // A null cursor or zero rows gives the empty view instead of an empty list.
        if (mCursor == null || mCursor.getCount() == 0) {
            showEmptyView();
        } else {
            mLoginView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
            mLayoutRecyclerList.setVisibility(View.VISIBLE);
        }
    }
}
