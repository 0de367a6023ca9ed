/*
 * Starts batch uploads of local videos to the cloud or to a PC and tracks each batch in the shared
 * BatchTransferMonitor. Cloud uploads are queued one at a time: each item's listener queues the
 * next on commit or fail, and an error ends the chain and drops the batch. PC uploads are all
 * handed to TransferCentre in one loop.
 */
package com.altarel.rpplayer.transfer;

import android.app.Activity;

import com.altarel.rpplayer.library.entity.PCDeviceInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.ui.menu.OptionMenuAction;
import com.altarel.rpplayer.ui.common.RPSourceType;

import java.util.List;

/**
 * The class intends to trigger batch upload for cloud or device
 */
public class BatchUpload {

	private List<RealVideoInfo> mVideoList;
	private Activity mActivity;
	private int mCurrentIndex;
	private final BatchTransferMonitor monitor;

	public BatchUpload(Activity activity) {
		mActivity = activity;
		monitor = BatchTransferMonitor.getInstance();
	}

	public void run(List<RealVideoInfo> infoList) {
		if (null == infoList || infoList.isEmpty()) {
			return;
		}
		mVideoList = infoList;
		mCurrentIndex = 0;
		monitor.trackCloudUploads(infoList);
		uploadToCloud();

		EventTracker.getInstance().reportUpload(RPSourceType.CLOUD);
	}

	void uploadToCloud() {
		// Stops once the index reaches the list size, as in BatchDownload.
		int index = mCurrentIndex ++;
		if (index + 1 > mVideoList.size()) {
			return;
		}
		final RealVideoInfo info = mVideoList.get(index);
		OptionMenuAction.doCloudUpload(info, mActivity, new OptionMenuAction.TaskStatusListener() {
			@Override
			public void commit(long taskId) {
				uploadToCloud();
			}

			@Override
			public void fail() {
				uploadToCloud();
				monitor.uploadUpdate(BatchTransferMonitor.CLOUD_ID,
						String.valueOf(info.getId()), false);
			}

			@Override
			public void error() {
				monitor.cancelUploadsTrack(BatchTransferMonitor.CLOUD_ID,
						String.valueOf(info.getId()));
			}
		});
	}

	public void run4Pc(PCDeviceInfo pc, List<RealVideoInfo> infoList) {
		if (null == infoList || infoList.isEmpty() || pc == null) {
			return;
		}

		// run4Pc does not use mVideoList or mCurrentIndex.
		String instance = pc.getInstanceID();
		monitor.trackPcUploads(instance, infoList);

		EventTracker.getInstance().reportUpload(RPSourceType.PC);

		for (RealVideoInfo info : infoList) {
			// A video that cannot be uploaded is reported as failed at once, so the tracked batch
			// still empties and can finish.
			if (OptionMenuAction.canUpload2pc(info, pc, mActivity, true)) {
				TransferCentre.getInstance(mActivity).addPCUpload(info, pc);
			} else {
				monitor.uploadUpdate(instance, String.valueOf(info.getId()), false);
			}
		}
	}
}
