/*
 * Queues batch downloads of cloud media items or PC media items one after another rather than all
 * at once. start or startForPC stores the list, resets the index, asks the shared
 * BatchTransferMonitor to track the batch and queues the first item. Each item's listener then
 * queues the next one on commit or fail, so one call walks the whole list. Cloud and PC runs keep
 * separate lists and indexes.
 */
package com.altarel.rpplayer.transfer;

import android.app.Activity;

import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.ui.menu.OptionMenuAction;
import com.altarel.rpplayer.ui.common.RPSourceType;

import java.util.List;

/**
 * The class intends to trigger batch download for cloud or device
 */
public class BatchDownload {

	private List<CloudMediaInfo.MediaItem> mCloudDownloads = null;
	private List<DeviceMediaInfo.MediaInfo> mPCDownloads = null;
	private DevicePingEntity mPCDevice = null;
	private Activity mActivity;
	private int mCurrentIndex = 0;
	private int mPCCurrentIndex = 0;
	private BatchTransferMonitor monitor;

	public BatchDownload(Activity activity) {
		mActivity = activity;
		monitor = BatchTransferMonitor.getInstance();
	}

	public void start(List<CloudMediaInfo.MediaItem> downloads) {
		if (null == downloads || downloads.isEmpty()) {
			return;
		}

		mCloudDownloads = downloads;
		mCurrentIndex = 0;
		monitor.trackCloudDownloads(mCloudDownloads);
		triggerCloudDownload();
		EventTracker.getInstance().reportDownload(RPSourceType.CLOUD);
	}

	private void triggerCloudDownload() {
		// Post-increment, then a bound check: with 3 items, calls see index 0, 1 and 2 and queue
		// downloads; the fourth call sees 3, 3 + 1 > 3, and the chain ends.
		int index = mCurrentIndex ++;
		if (index + 1 > mCloudDownloads.size()) {
			return;
		}
		final CloudMediaInfo.MediaItem item = mCloudDownloads.get(index);
		OptionMenuAction.addDownload(item, null, null, mActivity, new OptionMenuAction.TaskStatusListener() {
			@Override
			public void commit(long taskId) {
				triggerCloudDownload();
			}

			@Override
			public void fail() {
				// A failed item still moves on to the next one. It is reported to the monitor as
				// unsuccessful so its batch can still finish.
				triggerCloudDownload();
				monitor.downloadUpdate(BatchTransferMonitor.CLOUD_ID, item.getMediaId(), false);
			}

			@Override
			public void error() {
				// No next item is queued here, so the rest of the list is never started. The
				// monitor also drops the batch that holds this item.
				monitor.cancelDownloadsTrack(BatchTransferMonitor.CLOUD_ID, item.getMediaId());
			}
		});
	}

	public void startForPC(DevicePingEntity pc, List<DeviceMediaInfo.MediaInfo> downloads) {
		if (null == downloads || downloads.isEmpty() || null == pc) {
			return;
		}

		mPCDevice = pc;
		mPCDownloads = downloads;
		mPCCurrentIndex = 0;
		monitor.trackPcDownloads(pc.getInstanceId(), downloads);
		triggerPcDownload();
		EventTracker.getInstance().reportDownload(RPSourceType.PC);
	}

	private void triggerPcDownload() {
		int index = mPCCurrentIndex ++;
		if (index + 1 > mPCDownloads.size()) {
			return;
		}
		final DeviceMediaInfo.MediaInfo item = mPCDownloads.get(index);
		OptionMenuAction.addDownload(null, item, mPCDevice, mActivity, new OptionMenuAction.TaskStatusListener() {
			@Override
			public void commit(long taskId) {
				triggerPcDownload();
			}

			@Override
			public void fail() {
				triggerPcDownload();
				monitor.downloadUpdate(mPCDevice.getInstanceId(), item.getId(), false);
			}

			@Override
			public void error() {
				monitor.cancelDownloadsTrack(mPCDevice.getInstanceId(), item.getId());
			}
		});
	}
}
