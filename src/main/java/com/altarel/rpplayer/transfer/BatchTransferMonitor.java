/*
 * Keeps count of upload and download batches of several items so that one summary snackbar can
 * replace a note per file. Batch starters register a batch's media ids under a source key, which
 * is CLOUD_ID or a PC instance id. The transfer code then reports each finished task through
 * downloadComplete or uploadComplete, which strike its id off the batch. When the last id is
 * struck off, the record is dropped and a summary shows if any item succeeded. A task outside
 * every tracked batch gets its own note if it completed. Each map is guarded by locking on itself.
 */
package com.altarel.rpplayer.transfer;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.ui.activity.MainActivity;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.snackbar.RPSnackBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keep track of batch download/upload, and show notify if needed.
 */
class BatchTransferMonitor {

	private final static String TAG = "BatchTransferMonitor";
	private static BatchTransferMonitor INSTANCE;

	public final static String CLOUD_ID = "CLD";
	public final static String UPLOAD_COMPLETE_NOTE = "upload.status.note";
	public final static String DOWNLOAD_COMPLETE_NOTE = "download.status.note";
	public final static String ATTR_TITLE = "title";
	public final static String ATTR_BATCH =  "batch";

	/**
	 * Maps a source key to the open batches from that source. Several batches can be open under
	 * one key at once, with one record each.
	 */
	HashMap<String, List<TransferRecord>> mUploadMap = new HashMap<>();
	HashMap<String, List<TransferRecord>> mDownloadMap = new HashMap<>();

	public static BatchTransferMonitor getInstance() {
		if (null == INSTANCE) {
			synchronized (TAG) {
				if (null == INSTANCE) {
					INSTANCE = new BatchTransferMonitor();
				}
			}
		}
		return INSTANCE;
	}

	private BatchTransferMonitor() {

	}

	/**
	 * One batch: the ids still pending and how many of its items finished successfully. The ids
	 * are kept in a set, so duplicate ids in the input count once and the batch ends after the
	 * first report for that id.
	 */
	class TransferRecord {
		Set<String> mediaSet = new HashSet<>();
		int succCount = 0;

		TransferRecord(List<DeviceMediaInfo.MediaInfo> list) {
			for (DeviceMediaInfo.MediaInfo task : list) {
				mediaSet.add(task.getId());
			}
		}

		/**
		 * The int and boolean parameters only tell the constructors apart; their values are never
		 * read.
		 */
		TransferRecord(List<RealVideoInfo> list, int unused) {
			for (RealVideoInfo item : list) {
				mediaSet.add(String.valueOf(item.getId()));
			}
		}

		TransferRecord(List<CloudMediaInfo.MediaItem> list, boolean download) {
			for (CloudMediaInfo.MediaItem task : list) {
				mediaSet.add(task.getMediaId());
			}
		}
	}

	private void addDownloadTrack(String id, TransferRecord record) {
		synchronized (mDownloadMap) {
			List<TransferRecord> list = mDownloadMap.get(id);
			if (null == list) {
				list = new ArrayList<>();
				mDownloadMap.put(id, list);
			}
			list.add(record);
		}
	}

	public void trackPcDownloads(String pcId, List<DeviceMediaInfo.MediaInfo> downloads) {
		// Batches of fewer than two items are not tracked, so a single download gets the per-task
		// note from downloadComplete instead.
		if (StringUtil.isStringValid(pcId) &&
				null != downloads && downloads.size() >= 2) {
			addDownloadTrack(pcId, new TransferRecord(downloads));
		}
	}

	public void trackCloudDownloads(List<CloudMediaInfo.MediaItem> downloads) {
		if (null != downloads && downloads.size() >= 2) {
			addDownloadTrack(BatchTransferMonitor.CLOUD_ID, new TransferRecord(downloads, true));
		}
	}

	/**
	 * Downloading complete, will show notification if needed.
	 * @param task complete download task
	 */
	void downloadComplete(DownloadTask task, boolean complete) {
		// Paused and share downloads neither advance a batch nor show a note.
		if (null == task || task.isPaused() || task.isForShare()) {
			return;
		}

		String sourceId;
		String mediaId;
		if (task.isCloudDownload()) {
			sourceId = BatchTransferMonitor.CLOUD_ID;
			mediaId = task.getCloudMediaItem().getMediaId();
		} else {
			sourceId = task.getDownloadInstance();
			mediaId = task.getPcMediaInfo().getId();
		}
		// A task in a tracked batch is handled entirely by downloadUpdate, including any summary
		// note, so the single-file note below is skipped.
		if (downloadUpdate(sourceId, mediaId, complete)) {
			return;
		}

		if (complete) notifyDownload(task);
	}

	/**
	 * Returns true when the media id belonged to an open batch under this source, and false for
	 * invalid ids or untracked media. Only the first record holding the id is updated. Example:
	 * batch {a, b, c}; a completes (succ 1, {b, c}), b fails ({c}), c completes (succ 2, empty),
	 * so the record is removed and one summary note shows. Had all three failed, succ would be 0
	 * and no note would show.
	 */
	public boolean downloadUpdate(String id, String media, boolean complete) {
		if (!(StringUtil.isStringValid(id) && StringUtil.isStringValid(media))) {
			return  false;
		}

		synchronized (mDownloadMap) {
			List<TransferRecord> list = mDownloadMap.get(id);
			if (null != list) {
				for (TransferRecord tr : list) {
					Set<String> set = tr.mediaSet;
					if (set.contains(media)) {
						if (complete) tr.succCount ++;
						set.remove(media);
						if (set.isEmpty()) {
							int i = tr.succCount;
							// Removing inside the for-each is followed at once by return, so the
							// iterator never advances again after the list changes.
							list.remove(tr);
							Log.i(TAG, "batch download complete, succ=" + i);
							if (i > 0) notifyDownload(null);
						}
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Drops the whole batch holding this id, without a note. Later reports for its other ids find
	 * no record, so each completed one then gets its own note.
	 */
	public void cancelDownloadsTrack(String id, String media) {
		if (!(StringUtil.isStringValid(id) && StringUtil.isStringValid(media))) {
			return;
		}

		synchronized (mDownloadMap) {
			List<TransferRecord> list = mDownloadMap.get(id);
			if (null != list) {
				for (TransferRecord tr : list) {
					if (tr.mediaSet.contains(media)) {
						list.remove(tr);
						Log.i(TAG, "cancel batch download track");
						return;
					}
				}
			}
		}
	}

	/**
	 * Follows the same flow as downloadComplete, for uploads. Share tasks are not filtered out,
	 * and a PC source key comes from the device's instance id.
	 */
	void uploadComplete(UploadTask task, boolean complete) {
		if (null == task || task.isPaused()) {
			return;
		}

		String media = String.valueOf(task.getVideoInfo().getId());
		String instance;

		if (task.isCloudUpload()) {
			instance = CLOUD_ID;
		} else {
			instance = task.getPCDevice().getInstanceID();
		}

		if (uploadUpdate(instance, media, complete)) {
			return;
		}

		if (complete) notifyUpload(task, instance);
	}

	/**
	 * Mirrors downloadUpdate on mUploadMap; the summary note is chosen by the source key, cloud or
	 * PC.
	 */
	public boolean uploadUpdate(String id, String media, boolean complete) {
		if (!(StringUtil.isStringValid(id) && StringUtil.isStringValid(media))) {
			return  false;
		}

		synchronized (mUploadMap) {
			List<TransferRecord> list = mUploadMap.get(id);
			if (null != list) {
				for (TransferRecord tr : list) {
					Set<String> set = tr.mediaSet;
					if (set.contains(media)) {
						if (complete) tr.succCount ++;
						set.remove(media);
						if (set.isEmpty()) {
							int i = tr.succCount;
							list.remove(tr);
							Log.e(TAG, "batch upload complete, succ=" + i);
							if (i > 0) notifyUpload(null, id);
						}
						return true;
					}
				}
			}
			return false;
		}
	}

	public void cancelUploadsTrack(String id, String media) {
		if (!(StringUtil.isStringValid(id) && StringUtil.isStringValid(media))) {
			return;
		}

		synchronized (mUploadMap) {
			List<TransferRecord> list = mUploadMap.get(id);
			if (null != list) {
				for (TransferRecord tr : list) {
					if (tr.mediaSet.contains(media)) {
						list.remove(tr);
						Log.e(TAG, "cancel batch upload track");
						return;
					}
				}
			}
		}
	}

	private void addUploadTrack(String key, TransferRecord tr) {
		synchronized (mUploadMap) {
			List<TransferRecord> list = mUploadMap.get(key);
			if (null == list) {
				list = new ArrayList<>();
				mUploadMap.put(key, list);
			}
			list.add(tr);
		}
	}

	public void trackCloudUploads(List<RealVideoInfo> uploads) {
		if (null != uploads && uploads.size() >= 2) {
			addUploadTrack(CLOUD_ID, new TransferRecord(uploads, 0));
		}
	}

	public void trackPcUploads(String instance, List<RealVideoInfo> uploads) {
		if (null != uploads && uploads.size() >= 2 &&
				StringUtil.isStringValid(instance)) {
			addUploadTrack(instance, new TransferRecord(uploads, 0));
		}
	}

	/**
	 * Show note when a download complete.
	 * @param task download complete task
	 */

	private void notifyDownload(DownloadTask task) {
		final Context context = MyApplication.getInstance();
		String text;			// note text
		final String title;		// video title
		final RPSnackBar bar = RPSnackBar.make(0);
		// No snackbar could be made, so nothing is shown.
		if (null == bar) {
			return;
		}

		bar.setLabelImage(R.drawable.ic_download_white);
		// With a task, the note names the file by its title, falling back to the file name when
		// the title is not valid, and offers to play the downloaded path. With null, it shows the
		// generic batch text and opens the main screen.
		if (null != task) {
			String fileName;
			if (task.isCloudDownload()) {
				CloudMediaInfo.MediaItem item = task.getCloudMediaItem();
				title = item.getTitle();
				fileName = item.getFileName();
			} else {
				DeviceMediaInfo.MediaInfo item = task.getPcMediaInfo();
				title = item.getTitle();
				fileName = item.getFileName();
			}
			String res = StringUtil.isStringValid(title) ? title : fileName;
			text = context.getString(R.string.notify_download, res);
			bar.setButtonAction(context.getString(R.string.watch_text), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NativePlayerActivity.startLocalVideoPlayer(context, task.getDownloadPath(), title);
				}
			});
		} else {
			text = context.getString(R.string.notify_downloads);
			bar.setButtonAction(context.getString(R.string.show_me_text), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.startNewActivity(context);
					bar.dismiss();
				}
			});
		}
		bar.setText(text);
		bar.show();
	}

	/**
	 * Show note when a upload complete.
	 * @param task upload complete task
	 * @param instance CLOUD_ID if is for cloud, 'pcId' for pc
	 */
	private void notifyUpload(UploadTask task, String instance) {
		final Context context = MyApplication.getInstance();
		String text;
		boolean forCloud;
		final RPSnackBar bar = RPSnackBar.make(0);
		if (null == bar) {
			return;
		}

		if (null != task) {
			forCloud = task.isCloudUpload();
		} else {
			// Summary notes have no task, so cloud or PC is read from the source key.
			forCloud = CLOUD_ID.equals(instance);
		}
		bar.setLabelImage(forCloud ?
				R.drawable.ic_upload_white : R.drawable.ic_upload_to_pc_white);
		if (forCloud) {
			text = null != task ? context.getString
					(R.string.notify_upload_cloud, task.getVideoTitle())
					: context.getString(R.string.notify_uploads_cloud);
		} else {
			text = null != task ? context.getString
					(R.string.notify_upload_pc, task.getVideoTitle())
					: context.getString(R.string.notify_uploads_pc);
		}
		bar.setText(text);
		bar.setCancelAction(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bar.dismiss();
			}
		});
		bar.show();
	}

}
