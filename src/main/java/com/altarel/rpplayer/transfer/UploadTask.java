/*
 * Uploads one local video file on its own thread, either to the cloud service or, when a
 * PCDeviceInfo is given, to a PC device. run() first creates a server-side upload item, or in
 * resume mode asks the server for the stored offset. It then streams the file in chunks that end
 * on chunk-size boundaries, and after each failed chunk it resynchronizes the offset with the
 * server; the thumbnail and a commit request follow. pause(), cancel() and cancelSkipDB() set
 * flags from another thread, and the stages check them between requests; cancelByCaller() and
 * errorCancel() then delete the server item and write the final status to the local database.
 * Progress, errors and completion go to one StatusListener, and database rows are addressed by the
 * record id looked up at construction.
 */
package com.altarel.rpplayer.transfer;

import com.google.gson.JsonSyntaxException;
import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.config.AppProperties;
import com.altarel.rpplayer.http.action.cloud.UploadChunkRequest;
import com.altarel.rpplayer.http.action.cloud.UploadCommitRequest;
import com.altarel.rpplayer.http.action.cloud.UploadDeleteRequest;
import com.altarel.rpplayer.http.action.cloud.UploadInitRequest;
import com.altarel.rpplayer.http.action.cloud.UploadRequestBase;
import com.altarel.rpplayer.http.action.cloud.UploadStatusRequest;
import com.altarel.rpplayer.http.action.cloud.UploadThumbnailRequest;
import com.altarel.rpplayer.http.action.device.PCUploadChunkRequest;
import com.altarel.rpplayer.http.action.device.PCUploadCommitRequest;
import com.altarel.rpplayer.http.action.device.PCUploadDeleteRequest;
import com.altarel.rpplayer.http.action.device.PCUploadInitRequest;
import com.altarel.rpplayer.http.action.device.PCUploadRequestBase;
import com.altarel.rpplayer.http.action.device.PCUploadStatusRequest;
import com.altarel.rpplayer.http.action.device.PCUploadThumbnailRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.ErrorEntity;
import com.altarel.rpplayer.http.pojo.UploadEntity;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.library.CloudLibrary;
import com.altarel.rpplayer.library.PCLibrary;
import com.altarel.rpplayer.library.entity.PCDeviceInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.library.provider.DownloadMIProvider;
import com.altarel.rpplayer.library.provider.TransferProvider;
import com.altarel.rpplayer.util.Connectivity;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * uploads an item to cloud.
 */
public class UploadTask implements Runnable {

    /**
     * Status listener interface.
     */
    public interface StatusListener {
        /**
         * report progress
         * @param ut upload task
         * @param percentage of progress
         */
        void progress(UploadTask ut, float percentage);

        /**
         * report error
         * @param ut upload task
         * @param errMsgId error message identifier
         */
        void error(UploadTask ut, int errMsgId);

        /**
         * report completion
         * @param ut upload task
         */
        void complete(UploadTask ut);
    }

    private static final String TAG = UploadTask.class.getSimpleName();
    /**
     * JSON keys under which the commit body carries the checksum value and its algorithm name;
     * addChecksumToCommit writes them.
     */
    private static final String TAG_CHECKSUM_VALUE = "hashsum";
    private static final String TAG_CHECKSUM_TYPE = "hashsum_type";
    
    /**
     * Stage markers written to mSubstate as the upload advances; the delete callbacks in
     * deleteUploadItem set SUBSTATE_COMPLETE.
     */
    public static final int SUBSTATE_CONTENT_TRANSCODING = 0;
    public static final int SUBSTATE_STARTING = 1;
    public static final int SUBSTATE_IMAGE_LOADING = 2;
    public static final int SUBSTATE_CONTENT_LOADING = 3;
    public static final int SUBSTATE_COMMITTING = 6;
    public static final int SUBSTATE_INFO = 7;
    public static final int SUBSTATE_SYNCHRONIZE = 8;
    public static final int SUBSTATE_WAITING_FOR_RESOURCE = 9;
    public static final int SUBSTATE_COMPLETE = 10;
    
    /**
     * Budget for attempts that get an HTTP answer or fail with a non-network error, used by the
     * init, chunk and commit loops; doSyncWithServer uses it as a count of extra retries.
     */
    protected static final int DEFAULT_RETRY_COUNT = 6;
    
    /**
     * Retries allowed for network-level failures (timeouts, connect and host errors).
     */
    static final int HTTP_TIMEOUT_RETRY_COUNT = 12;
    
    /** Interval between retries */
    protected final static long CONNECT_RETRY_INTERVAL = 10000;

    protected final static long NORMAL_RETRY_INTERVAL = 250;
    
    /**
     * Chunk ceilings in bytes: 1048576 off mobile data and 131072 on it, picked for each chunk by
     * determineMaximumChunkSize.
     */
    protected static final int WIFI_CHUNK_SIZE = 1024 * 1024;
    protected static final int NON_WIFI_CHUNK_SIZE = 1024 * 128;

    /**
     * Set by pause() and cleared by resume() and cancel(); cancelByCaller() treats a cancelled
     * task that is still paused as stopped but resumable.
     */
    private boolean mIsPaused;
    private StatusListener mStatusListener;
    /**
     * Next byte to send. It is always taken from a server reply (init, chunk or status) and never
     * advanced locally, so it matches what the server reported holding.
     */
    private long mOffset;
    private Thread mThread;
    private RealVideoInfo mVideoInfo;
    private PCDeviceInfo mPCDevice = null;
    private String mUploadId;
    private int mSubstate;
    private float mProgress = 0.0f;
    private long mUploadSize;
    /**
     * Opened read-only by uploadContentPrepare() and positioned at mOffset; each chunk request
     * receives this shared handle together with the offset and length to send.
     */
    private RandomAccessFile mInputFile;
    private RPCS1Checksum mChecksum;
    private long mDbRecordId = -1; // token to notify db changes
    /**
     * Set by doRequest() when a request failed with a network-level exception; run() clears it
     * before each init or chunk attempt and reads it afterwards to decide which retry budget to
     * spend.
     */
    private boolean mHttpRetry = false;
    /**
     * Outcome of the last sendChunk(), since its return value is the attempted length rather than
     * success.
     */
    private boolean mRequestSucc;
    /**
     * Set only by the PC doRequest() on a 400 or 401 whose JSON body is an unauthorized error;
     * reset by each doInitRequest() and checked only in the init loop of run().
     */
    private boolean mUnauthorized = false;
    /**
     * When true, cancelByCaller() skips its database status write.
     */
    private boolean mIsSkipDB = false;
    private boolean mIsCancelled;
    /**
     * Set by resume() with a valid upload id; run() then skips the init request, the thumbnail
     * upload and the copy of the upload id to TransferProvider, and starts from the server's
     * stored offset.
     */
    private boolean mResumeMode = false;
    
    private int mTransferIdentifier = -1;

    UploadTask(RealVideoInfo videoInfo, int identifier) {
        init(videoInfo, null, identifier);
    }

    UploadTask(RealVideoInfo videoInfo, PCDeviceInfo pcDevice, int identifier) {
        init(videoInfo, pcDevice, identifier);
    }

    /**
     * init vars.
     * @param videoInfo videoinfo.
     * @param pcDevice pc device.
     * @param identifier identifier.
     */
    private void init(RealVideoInfo videoInfo, PCDeviceInfo pcDevice,
                      int identifier) {
        mVideoInfo = videoInfo;
        mPCDevice = pcDevice;
        mTransferIdentifier = identifier;

        mSubstate = SUBSTATE_STARTING;
        mChecksum = new RPCS1Checksum();

        // The record id must be looked up before updateStatus2db(), which passes mDbRecordId as
        // the token that selects the database row.
        getTaskIdFromDB();
        updateStatus2db(null, mPCDevice == null ? "-2" : "-1",
                null, 3000);
    }

    /**
     * Set the status listener.
     * @param l listener.
     */
    void registerListener(StatusListener l) {
        mStatusListener = l;
    }

    /**
     * Kicks off the upload and returns immediately
     */
    void start() {
        // start() can run again after a pause; each call resets the checksum and launches a new
        // thread that executes run().
        mSubstate = SUBSTATE_STARTING;
        mChecksum.restart(0, 0);
        mThread = new Thread(this, "CloudUpload");
        mThread.start();
    }

    /**
     * Resume an existing upload.
     */
    void resume(String uploadId) {
        // An invalid id leaves mUploadId and mResumeMode unchanged, so a first resume without an
        // id goes through a normal init request.
        if (StringUtil.isStringValid(uploadId)) {
            mUploadId = uploadId;
            mResumeMode = true;
            LogUtil.d(TAG, "use resume mode path:" + mVideoInfo.getClipUrl() + " upload_id:" + uploadId);
        }

        // Both flags must be cleared before start(); otherwise run() would stop at its first
        // cancel check and go straight to cancelByCaller().
        mIsPaused = false;
        mIsCancelled = false;
        start();
    }

    /**
     * pause.
     */
    void pause() {
        mIsPaused = true; 
        // Pausing stops the task between requests but keeps the server-side upload item, the
        // upload id and mOffset, so the upload can be resumed.
        mIsCancelled = true;

    }
    
    /**
     * Checks to see if we put the upload task on pause
     * @return isSuccessful
     */
    boolean isPaused() {
        return mIsPaused;
    }
    
    /**
     * Checks to see if we cancelled the upload task.
     * @return isSuccessful
     */
    private boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * Terminates the upload.
     */
    public void cancel() {
        // Clearing mIsPaused makes cancelByCaller() go through the listener notice, server
        // deletion and status update even for a task that was paused earlier.
        mIsPaused = false;
        mIsSkipDB = false;
        mIsCancelled = true;
    }

    /**
     * Terminates the upload without updating the database status.
     */
    public void cancelSkipDB() {
        // mIsPaused is left as it is, so a paused task cancelled this way still returns early in
        // cancelByCaller() and keeps its server item.
        mIsSkipDB = true;
        mIsCancelled = true;
    }
    
    /**
     * Builds the init request body. For a clip named "trip" stored at "/sdcard/v/trip.mkv",
     * file_name becomes "trip.mkv". file_size is sent only when positive, title falls back to the
     * clip name, and source_id carries the local path. If a JSONException occurs, filling stops,
     * but the fields put so far are still returned.
     */
    public static String buildJSONInitUpload(RealVideoInfo videoInfo, boolean isPatchable) {
        JSONObject jsonObject = new JSONObject();
        try {
            String suffixName = getSuffix(videoInfo.getClipUrl());
            String fileName = videoInfo.getClipName() + suffixName;
            jsonObject.put("file_name", fileName);
            long size = videoInfo.getSize();

            if (size > 0) {
                jsonObject.put("file_size", size);
            }
            
            String title = videoInfo.getClipTitle();
            if (StringUtil.isStringValid(title)) {
                jsonObject.put("title", title);
            } else {
                String name = videoInfo.getClipName();
                if (StringUtil.isStringValid(name)) {
                    jsonObject.put("title", name);
                }
            }
            
            jsonObject.put("source", AppProperties.getInstanceId());
            jsonObject.put("source_id", videoInfo.getClipUrl());
            
            if (isPatchable) {
                jsonObject.put("is_patchable", true);
            }

        } catch (JSONException ignore) {
        }
        return jsonObject.toString();
    }

    /**
     * Returns the text from the path's last dot onward, such as ".mkv", or ".mp4" when the path
     * contains no dot.
     */
    private static String getSuffix(String path) {
        final String FILE_SUFFIX = ".mp4";
        String suffix;
        int suffixNameIndex = path.lastIndexOf(".");
        if (-1 != suffixNameIndex) {
            suffix = path.substring(suffixNameIndex);
        } else {
            suffix = FILE_SUFFIX;
        }
        return suffix;
    }

    /**
     * A null checksum leaves both keys out; otherwise end() is called to finish the checksum
     * before its string and name are read.
     */
    private static void addChecksumToCommit(JSONObject jsonObject,
                                            Checksum checksum)
            throws JSONException {

        if (null != checksum) {
            checksum.end();
            jsonObject.put(TAG_CHECKSUM_VALUE, checksum.getChecksumString());
            jsonObject.put(TAG_CHECKSUM_TYPE, checksum.getName());
        }
    }

    /**
     * Unlike the init body, file_size is written even when zero, and is_patchable is not part of
     * this body. The checksum fields are added last, after end() has closed the checksum.
     */
    public static String buildJSONCommit(RealVideoInfo videoInfo, Checksum checksum, boolean isPatchable) {
        JSONObject jsonObject = new JSONObject();
        try {
            String suffixName = getSuffix(videoInfo.getClipUrl());
            String fileName = videoInfo.getClipName() + suffixName;
            jsonObject.put("file_name", fileName);
            String title = videoInfo.getClipTitle();
            if (StringUtil.isStringValid(title)) {
                jsonObject.put("title", title);
            } else {
                String  name = videoInfo.getClipName();
                if (StringUtil.isStringValid(name)) {
                    jsonObject.put("title", name);
                }
            }
            jsonObject.put("file_size", videoInfo.getSize());
            jsonObject.put("source", AppProperties.getInstanceId());
            jsonObject.put("source_id", videoInfo.getClipUrl());
            
            addChecksumToCommit(jsonObject, checksum);
            
        } catch (JSONException ignore) {
        }
        
        return jsonObject.toString();
    }
    
    /**
     * upload image.
     * @return isSuccessful.
     */
    private boolean uploadImage() {
        // Returns false without a request when the thumbnail path is invalid or the file is
        // missing. Otherwise it returns true whether or not the upload worked, so a failed
        // thumbnail only logs and never blocks the commit.
        String imagePath = mVideoInfo.getThumbnail();
        boolean noImage = true;
        if (StringUtil.isStringValid(imagePath)) {
            File file = new File(imagePath);
            noImage = !file.exists();
        }
        // We can successfully upload without a thumbnail.
        if (noImage) {
            LogUtil.v(TAG, "CloudUpload skipping image upload");
            return false;
        }

        mSubstate = SUBSTATE_IMAGE_LOADING;

        UploadEntity uploadResponse = doImageUploadRequest(imagePath);
        if (null == uploadResponse) {
            LogUtil.e(TAG, "thumbnail upload failed");
        }

        return true;
    }

    /**
     * mPCDevice selects the cloud or PC request; both go through the matching doRequest overload,
     * which yields null when the request fails.
     */
    private UploadEntity doImageUploadRequest(String imagePath) {
        if (null == mPCDevice) {
            UploadThumbnailRequest request = new UploadThumbnailRequest(mUploadId, imagePath);
            request.setMethod("post");
            return doRequest(request);
        } else {
            PCUploadThumbnailRequest request = new PCUploadThumbnailRequest(mPCDevice, mUploadId, imagePath);
            request.setMethod("post");
            return doRequest(request);
        }
    }
    
    private boolean uploadContentPrepare() {
        File file = new File(mVideoInfo.getClipUrl());
        // The declared video size is used when positive, with the file length as fallback;
        // mUploadSize then bounds every chunk computed by nextChunk().
        mUploadSize = mVideoInfo.getSize() > 0 ? mVideoInfo.getSize() : file.length();

        // open the file
        try {
            mInputFile = new RandomAccessFile(file, "r");
        } catch (FileNotFoundException e) {
            LogUtil.w(TAG, "local file not found path:" + mVideoInfo.getClipUrl());
            errorCancel(R.string.file_not_found);
            return false;
        }

        // seek to the update offset

        if (0 != mOffset) {
            // A non-zero offset comes from the init reply or a resume sync, so the file is
            // positioned at the first byte the server reported missing.
            try {
                mInputFile.seek(mOffset);
            } catch (IOException e) {
                LogUtil.w(TAG, "seek error");
                errorCancel(R.string.upload_failed);
                return false;
            }
        }

        LogUtil.d(TAG, "Starting upload of " + mVideoInfo.getClipUrl() + " total size ="
                + mUploadSize);

        mSubstate = SUBSTATE_CONTENT_LOADING;

        return true;
    }

    /**
     * Checked for every chunk, so switching between mobile data and Wi-Fi mid-upload changes the
     * size of the next chunk.
     */
    private int determineMaximumChunkSize() {
        MyApplication application = MyApplication.getInstance();
        if (Connectivity.isConnectedToMobile(application)) {
            return NON_WIFI_CHUNK_SIZE;
        }

        return WIFI_CHUNK_SIZE;
    }
    
    /**
     * Sends up to the next multiple of the chunk size, capped by the bytes left. With 1048576-byte
     * chunks, offset 1500000 and size 5000000: 1500000 % 1048576 = 451424, so 1048576 - 451424 =
     * 597152 bytes, ending at 2097152. At offset 2097152 with size 2500000 it sends 402848, and at
     * the end it returns 0.
     */
    private int nextChunk() {
        final int chunkMaxSize = determineMaximumChunkSize();
        // Last chunk in block, this way we can resume quicker on failure
        int toSend = (int) Math.min(chunkMaxSize -
                (int) (mOffset % chunkMaxSize), mUploadSize - mOffset);

        return toSend;
    }

    /**
     * Returns -1 when cancelled, 0 when the whole file has been sent, or else the attempted chunk
     * length. That length is positive even when the request failed, so callers read mRequestSucc
     * for the outcome.
     */
    private int sendChunk() {

        mRequestSucc = false;
        int toSend = -1;
        if (!isCancelled()) {
            toSend = nextChunk();
            if (toSend > 0) {

                LogUtil.d(TAG, "chunk-send offset=" + mOffset + " chunk=" + toSend);

                // update uploader status
                UploadEntity ur = doSendChunkRequest(toSend);
                if (null != ur) {
                    // The server's reported offset replaces the local one instead of adding
                    // toSend, so a partial write on the server is resent from where it stopped.
                    mOffset = ur.getOffset();
                    mRequestSucc = true;
                }
            }
        }

        return toSend;
    }

    private UploadEntity doSendChunkRequest(int toSend) {
        if (null == mPCDevice) {
            UploadChunkRequest request = new UploadChunkRequest(mUploadId, mOffset, mInputFile, toSend);
            request.setMethod("post");
            return doRequest(request);
        } else {
            PCUploadChunkRequest request = new PCUploadChunkRequest(mPCDevice, mUploadId, mOffset, mInputFile, toSend);
            request.setMethod("post");
            return doRequest(request);
        }
    }

    /**
     * Adopts the server's offset in whichever direction it moves, so the next chunk starts exactly
     * where the server's stored data ends; returns false when the status request fails.
     */
    private boolean synchronizeWithServer() {
        mSubstate = SUBSTATE_SYNCHRONIZE;

        boolean isSuccessful;

        UploadEntity status = doStatusSyncRequest();
        if (null != status) {
            long offset = status.getOffset();
            LogUtil.d(TAG, "update upload pos old=" + mOffset + " new=" + offset);
            mOffset = offset;
            isSuccessful = true;
        } else {
            isSuccessful = false;
        }

        return isSuccessful;
    }

    private UploadEntity doStatusSyncRequest() {
        if (null == mPCDevice) {
            UploadStatusRequest request = new UploadStatusRequest(mUploadId);
            request.setMethod("get");
            return doRequest(request);
        } else {
            PCUploadStatusRequest request = new PCUploadStatusRequest(mPCDevice, mUploadId);
            request.setMethod("get");
            return doRequest(request);
        }
    }

    /**
     * Feeds only bytes past the checksum's current offset. Example: checksum at 1000, write at 600
     * with length 1000 ends at 1600, so intrOffset is 400 and the last 600 bytes are added. A
     * write at 600 of length 300 ends at 900 and is dropped.
     */
    private void updateChecksum(byte[] data, int dataOffset, int dataLen, long writeOffset) {
        if (null != mChecksum) {
            long offset = mChecksum.getCurrentOffset();
            if (writeOffset == offset) {
                mChecksum.update(data, dataOffset, dataLen);
            } else {
                // match intersection and last chunk
                long expectedEndOffset = writeOffset + dataLen;
                if (expectedEndOffset > offset) {
                    int intrOffset = (int) (offset - writeOffset);
                    mChecksum.update(data, dataOffset + intrOffset, dataLen - intrOffset);

                } else {
                    // discard, we already have this write
                }
            }
        }
    }

    /**
     * Sends the commit with its own retry loop, then on success reports completion, records the
     * returned media in the database and library, and otherwise reports upload_failed through
     * errorCancel().
     */
    private void uploadCommit() {
        if (isCancelled()) {
            cancelByCaller();
            return;
        }

        mSubstate = SUBSTATE_COMMITTING;

        String response = null;
        boolean commitSuccess = false;

        // RETRY counts attempts that end in an HTTP answer or a non-network IOException;
        // HTTP_RETRY_TIMES counts consecutive network-level failures.
        int RETRY = DEFAULT_RETRY_COUNT;
        int HTTP_RETRY_TIMES = HTTP_TIMEOUT_RETRY_COUNT;

        UploadCommitRequest commitRequest = null;
        PCUploadCommitRequest pcCommitRequest = null;
        Response resp = null;
        int finalCode = 0;
        String rc = null;

        if (mPCDevice == null) {
            commitRequest = new UploadCommitRequest(mVideoInfo, mUploadId, null);
            commitRequest.setMethod("post");
        } else {
            pcCommitRequest = new PCUploadCommitRequest(mPCDevice, mVideoInfo, mUploadId, null);
            pcCommitRequest.setMethod("post");
        }

        while (!isCancelled() && RETRY > 0 && HTTP_RETRY_TIMES > 0 && !commitSuccess) {
            RETRY--;
            try {
                if (commitRequest != null) {
                    resp = commitRequest.fetchResponse();
                } else {
                    resp = pcCommitRequest.fetchResponse();
                }

                // The body is read before the status check so that both the success path and the
                // error log can use it.
                response = resp.body().string();

                if (resp.isSuccessful()) {
                    commitSuccess = true;
                    LogUtil.d(TAG, "commit body: " + response);
                } else {
                    finalCode = resp.code();
                    rc = response;
                    LogUtil.e(TAG, "commit(" + mVideoInfo.getClipUrl() + ") response failed code:"
                            + resp.code() + " body:" + response);
                    // These status codes end the loop at once, skipping the sleep, and the task
                    // ends through errorCancel().
                    if (finalCode == 406 || finalCode == 507 || finalCode == 410 || finalCode == 415 || finalCode == 404 || finalCode == 470) {
                        break;
                    }
                }
                // Any HTTP answer refills the network budget, so only back-to-back network
                // failures can exhaust it.
                HTTP_RETRY_TIMES = HTTP_TIMEOUT_RETRY_COUNT;
                resp.close();

            } catch (IOException e) {
                e.printStackTrace();
                if (e instanceof SocketTimeoutException
                        || e instanceof ConnectException
                        || e instanceof UnknownHostException
                        || (e instanceof InterruptedIOException && "timeout".equals(e.getMessage()))) {
                    // A network-level failure gives back the general attempt and spends the
                    // network budget instead; other IOExceptions, such as a failed body read,
                    // spend only RETRY.
                    RETRY++;
                    HTTP_RETRY_TIMES--;
                    finalCode = -10002;
                    rc = "timeout";
                }
            }
            if (!commitSuccess) {
                // Waits CONNECT_RETRY_INTERVAL, 10 seconds, before the next attempt.
                sleep(CONNECT_RETRY_INTERVAL);
            }
        }
        
        // A cancel during the retries goes to cancelByCaller(); a cancel that arrives after a
        // successful commit is ignored and the success path runs.
        if (isCancelled() && !commitSuccess) {
            cancelByCaller();
        } else {
    
            if (commitSuccess) {
                // Progress is set to 100 and the listener hears complete before the body is
                // parsed; the database and library updates follow.
                updateProgress(100.0f);
                // successful - final notify
                if (mStatusListener != null) {
                    mStatusListener.complete(this);
                }
    
                // Building a JSONObject first rejects a body that is not a JSON object, which ends
                // in the JSONException handler.
                try {
                    // validate the response body
                    new JSONObject(response);
                    if (null == mPCDevice) {
                        String jsonformat = response;
                        CloudMediaInfo.MediaItem item = GsonUtil.fromJson(jsonformat, CloudMediaInfo.MediaItem.class);
                        // Cloud rows get the media id and owner id from the response and library
                        // status 2.
                        updateStatus2db(null, item.getMediaId(), item.getMediaOwnerId(), 2);
                        CloudLibrary.getInstance().addUploadedVideo(item);
                    } else {
                        // PC bodies are trimmed and format-checked before parsing; the PC media id
                        // goes into the row, and the item is added under this device's instance
                        // id.
                        String jsonformat = response.trim();
                        if (GsonUtil.isJsonFormat(jsonformat)) {
                            DeviceMediaInfo.MediaInfo item = GsonUtil.fromJson(jsonformat, DeviceMediaInfo.MediaInfo.class);
                            updateStatus2db(item.getId(), "-1", null, 2);
                            PCLibrary.getInstance().addUploadedVideo(mPCDevice.getInstanceID(), item);
                        } else {
                            LogUtil.w(TAG, jsonformat + " is not standard json format");
                            errorCancel(R.string.upload_failed);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.w(TAG, "commit json exception");
                    errorCancel(R.string.upload_failed);
                }
            } else {
                LogUtil.w(TAG, "commit return http code:" + finalCode + "msg:" + rc);
                // Reached when the budgets ran out or a stop code arrived; finalCode and rc hold
                // the last status and body, or the network marker values.
                errorCancel(R.string.upload_failed);
            }
        }
    }

    /**
     * Reports the error to the status listener if any.
     * Clear the upload status in the UploaderDatabase and notify host of an error.
     * @param errId error id.
     */
    private void errorCancel(int errId) {

        LogUtil.w(TAG, "Upload error:" + errId);
        // Notify host that we are in error
        if (null != mStatusListener) {
            mStatusListener.error(this, errId);
        }
        // delete item on server if we have an uploadId
        deleteUploadItem();

        // With the id cleared, a later deleteUploadItem() returns at once and the task holds no
        // server item.
        mUploadId = null;
        // do not reset offset on error so that we can resume

        // update db-status
        updateStatus2db(null, mPCDevice == null ? "-2" : "-1", null, 0);

    }

    /**
     * A pause arrives here as a cancel; returning before any notice or deletion keeps the server
     * item, upload id and offset for resume(). Otherwise it works like errorCancel() but reports
     * upload_cancelled and writes a different status, which cancelSkipDB() suppresses.
     */
    private void cancelByCaller() {

        if (mIsPaused) {
            LogUtil.d(TAG, "upload paused upload_id:" + mUploadId + " offset=" + mOffset);
            return;
        }
        LogUtil.w(TAG, "cancel upload by caller");
        // Notify host that we are in error
        if (null != mStatusListener) {
            mStatusListener.error(this, R.string.upload_cancelled);
        }
        // delete item on server if we have an uploadId
        deleteUploadItem();
        mUploadId = null;
        // update db status
        if (!mIsSkipDB) {
            updateStatus2db(null, mPCDevice == null ? "-2" : "-1", null, -1);
        }
    }

    /**
     * Does nothing without an upload id. Both callbacks only log and set SUBSTATE_COMPLETE, so a
     * failed delete does not change what the caller has already reported.
     */
    private void deleteUploadItem() {
        if (!StringUtil.isStringValid(mUploadId)) {
            return;
        }

        RPCoreRequest.Executor executor = new RPCoreRequest.Executor() {

            @Override
            public void response(String rspContent, int code) {
                LogUtil.d(TAG, "UploadDeleteRequest(" + mVideoInfo.getClipUrl() + ") code="
                        + code + " body:" + rspContent);
                mSubstate = SUBSTATE_COMPLETE;
            }

            @Override
            public void error(String rspContent, int code) {
                LogUtil.d(TAG, "UploadDeleteRequest(" + mVideoInfo.getClipUrl() + ") error code="
                        + code + " msg:" + rspContent);
                mSubstate = SUBSTATE_COMPLETE;
            }
        };
        if (mPCDevice == null) {
            UploadDeleteRequest request = new UploadDeleteRequest(mUploadId);
            request.fetchDataByDelete(executor);
        } else {
            PCUploadDeleteRequest request = new PCUploadDeleteRequest(mPCDevice, mUploadId);
            request.fetchDataByDelete(executor);
        }
    }

    /**
     * Returns the parsed reply only for a 2xx response whose body holds an upload id. Otherwise it
     * returns null, and mHttpRetry records whether the cause was network-level; a RuntimeException
     * such as a Gson parse error also yields null.
     */
    private UploadEntity doRequest(UploadRequestBase request) {
        UploadEntity ur = null;

        try {
            Response resp = request.fetchResponse();
            String response = resp.body().string();
            if (resp.isSuccessful()) {
                LogUtil.d(TAG, "cloud body: " + response);
                if (StringUtil.isStringValid(response)) {
                    ur = GsonUtil.fromJson(response, UploadEntity.class);

                    // A reply without an upload id counts as failure even with a 2xx status.
                    if (!StringUtil.isStringValid(ur.getUploadID())) {
                        ur = null;
                        LogUtil.e(TAG, "cloud doUploadRequest(" + mVideoInfo.getClipUrl()
                                + ") get invalid id");
                    }
                }
            } else {
                LogUtil.e(TAG, "cloud (" + mVideoInfo.getClipUrl() + ") response failed code:"
                        + resp.code() + " body:" + response);
            }
            resp.close();

        } catch (IOException e) {
            e.printStackTrace();
            if (e instanceof SocketTimeoutException
                    || e instanceof ConnectException
                    || e instanceof UnknownHostException) {
                // Only these exception types, plus an InterruptedIOException whose message is
                // "timeout", mark the failure as network-level; other IOExceptions leave
                // mHttpRetry false.
                mHttpRetry = true;
            }
            if (e instanceof InterruptedIOException && "timeout".equals(e.getMessage())) {
                mHttpRetry = true;
            }
        } catch (RuntimeException e) {
        }
        
        return ur;
    }

    /**
     * Same contract as the cloud overload, with three differences: it also requires a
     * JSON-formatted body, clamps a negative offset to 0, and flags mUnauthorized from a 400 or
     * 401 error body. A JsonSyntaxException is logged and yields null.
     */
    private UploadEntity doRequest(PCUploadRequestBase request) {
        UploadEntity ur = null;

        try {
            Response resp = request.fetchResponse();
            String response = resp.body().string();
            if (resp.isSuccessful()) {
                LogUtil.d(TAG, "pc body: " + response);
                if (StringUtil.isStringValid(response) && GsonUtil.isJsonFormat(response)) {
                    ur = GsonUtil.fromJson(response, UploadEntity.class);

                    if (!StringUtil.isStringValid(ur.getUploadID())) {
                        ur = null;
                        LogUtil.e(TAG, "pc doUploadRequest (" + mVideoInfo.getClipUrl()
                                + ") get invalid id");
                    } else {
                        // A negative offset from the device becomes 0, so the upload starts from
                        // the first byte instead of seeking to a negative position.
                        if (ur.getOffset() < 0) {
                            LogUtil.i(TAG, "pc upload_id:" + ur.getUploadID() + " offset="
                                    + ur.getOffset());
                            ur.setOffset(0);
                        }
                    }
                }
            } else {
                int code = resp.code();
                LogUtil.e(TAG, "pc (" + mVideoInfo.getClipUrl() + ")response failed code:"
                        + code + " body:" + response);
                // Only 400 and 401 bodies are inspected; an unauthorized error there makes run()
                // give up the init loop immediately.
                if (null != response && (code == 400 || code == 401)) {
                    response = response.trim();
                    if (GsonUtil.isJsonFormat(response)) {
                        ErrorEntity errorJson = GsonUtil.fromJson(response, ErrorEntity.class);
                        if (null != errorJson && errorJson.isUnauthorizedError()) {
                            mUnauthorized = true;
                        }
                    }
                }
            }
            resp.close();

        } catch (IOException e) {
            e.printStackTrace();
            if (e instanceof SocketTimeoutException
                    || e instanceof ConnectException
                    || e instanceof UnknownHostException) {
                mHttpRetry = true;
            }
            if (e instanceof InterruptedIOException && "timeout".equals(e.getMessage())) {
                mHttpRetry = true;
            }
        } catch (JsonSyntaxException e) {
            LogUtil.w(TAG, "got invalid json while uploading");
        }
        return ur;
    }

    /**
     * Clears mUnauthorized first, so after the call the flag refers to this attempt only.
     */
    private UploadEntity doInitRequest() {
        mUnauthorized = false;
        if (null == mPCDevice) {
            UploadInitRequest request = new UploadInitRequest(mVideoInfo);
            request.setMethod("post");
            return doRequest(request);
        } else {
            PCUploadInitRequest request = new PCUploadInitRequest(mPCDevice, mVideoInfo);
            request.setMethod("post");
            return doRequest(request);
        }
    }

    private void updateProgress(float sent) {
        // clamp to 0..100 percent
        sent = Math.max(0.0f, Math.min(sent, 100.0f));
        if (mStatusListener != null) {
            mStatusListener.progress(this, sent);
        }
        // Stores the clamped value after notifying, so getUploadProgress() returns the last value
        // sent to the listener.
        mProgress = sent;
    }

    /**
     * Retrieve the upload progress percentage
     * @return progress.
     */
    public float getUploadProgress() {
        return mProgress;
    }
    
    /**
     * An interrupt ends the wait early and is swallowed; cancellation goes through the flags, not
     * through thread interrupts.
     */
    private void sleep(long interval) {
        try {
            Thread.sleep(interval);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the status request until it succeeds or the task is cancelled. retry counts failures
     * and gives up when it exceeds 6, so the seventh failed attempt reports upload_failed and
     * returns false; 10-second waits separate the attempts.
     */
    private boolean doSyncWithServer() {
        // sync with server
        int retry = 0;
        while (!synchronizeWithServer() && !isCancelled()) {
            retry++;
            if (retry > DEFAULT_RETRY_COUNT) {
                LogUtil.w(TAG, "sync with server failed, retry too many times");
                errorCancel(R.string.upload_failed);
                return false;
            }
            sleep(CONNECT_RETRY_INTERVAL);
        }

        // Also returns true when cancelled during the retries, leaving the caller to check
        // isCancelled().
        return true;
    }

    /**
     * Runs the upload process.
     */
    @Override
    public void run() {
        mSubstate = SUBSTATE_STARTING;
        // With mHttpRetry false, an attempt spends retry and refills httpRetry; with it true, only
        // httpRetry drops. So the init loop stops after 6 answered failures or 12 network failures
        // in a row.
        int retry = DEFAULT_RETRY_COUNT;
        int httpRetry = HTTP_TIMEOUT_RETRY_COUNT;
        UploadEntity ur = null;
        updateProgress(0.0f);

        // A task cancelled before its thread ran still goes through cancelByCaller(), which only
        // returns if the task is paused.
        if (isCancelled()) {
            cancelByCaller();
            return;
        }

        if (!mResumeMode) {
            while (!isCancelled() && retry > 0 && httpRetry > 0 && null == ur) {
                // initialize the upload
                mHttpRetry = false;
                // ur stays null until a reply with a valid upload id arrives, which ends the loop.
                ur = doInitRequest();
                // break out
                if (mUnauthorized) {
                    // An unauthorized reply ends the task at once, without spending further
                    // attempts.
                    errorCancel(R.string.pc_resolve_unauthorized);
                    return;
                }
                if (!mHttpRetry) {
                    retry--;
                    httpRetry = HTTP_TIMEOUT_RETRY_COUNT;
                } else {
                    httpRetry--;
                }
    
                if (null == ur) {
                    sleep(CONNECT_RETRY_INTERVAL);
                }
            }
        } else {
            // Resume mode skips init and takes mOffset from the server's status for the stored id;
            // if that fails, errorCancel() has already reported it.
            if (!doSyncWithServer()) {
                return;
            }
        }

        // This catches a cancel during init or sync before any file is opened.
        if (isCancelled()) {
            cancelByCaller();
            return;
        }
        
        if (mResumeMode) {
            LogUtil.d(TAG, "resume mode upload_id:" + mUploadId + " offset=" + mOffset);
        } else {
            // Not cancelled and still no upload item means a budget ran out.
            if (null == ur) {
                // report upload error
                errorCancel(R.string.upload_failed_retry_too_many);
                return;
            }
            mUploadId = ur.getUploadID();
            // The init reply's offset is used as the starting point, so the server may ask for
            // data from a position other than 0.
            mOffset = ur.getOffset();
            
            // Copy upload status to database
            TransferProvider.getInstance(null).updateUploadStatus(String.valueOf(getTaskIdentifier()),
                    TransferCentre.STATUS_ONGOING, mUploadId);
        }
        // 1% marks a created or resynced upload; chunk progress then spans 1 to 98.
        updateProgress(1.0f);

        // On failure uploadContentPrepare() has already called errorCancel().
        if (!uploadContentPrepare()) { // open the local file
            return;
        }

        // update db-status
        updateStatus2db(null, mPCDevice == null ? "-2" : "-1", null, 3001);

        // Progress uses the declared size; when that is zero or negative, nothing is reported
        // during chunks, though mUploadSize still drives chunking.
        final long uploadSize = mVideoInfo.getSize();
        // Both budgets are refilled for the content phase, separately from init.
        retry = DEFAULT_RETRY_COUNT;
        httpRetry = HTTP_TIMEOUT_RETRY_COUNT;
        // upload content now
        while (true) { // break when done or error

            int writeSize = -1;
            if (!isCancelled()) {
                mHttpRetry = false;
                writeSize = sendChunk();
                // 0 means mOffset reached mUploadSize and the content is done; -1 means a cancel
                // was seen inside sendChunk().
                if (writeSize <= 0) {
                    LogUtil.d(TAG, "send chunk finished total=" + mOffset);
                    break;
                } else {
                    // Update status
                    if (uploadSize > 0) {
                        // Maps bytes sent onto 1 to 98: with 2500000 of 5000000 bytes sent,
                        // 2500000 * 97 / 5000000 + 1 = 49.5.
                        float temp = (mOffset * 97f / uploadSize) + 1;
                        updateProgress(temp);
                    }
                }

                if (isCancelled()) {
                    // break and let procedure cleanup
                    break;
                }

                // The same budget rules as in the init loop apply, but here the 10-second wait
                // comes before the counters are checked.
                if (!mRequestSucc) { // connect failure
                    sleep(CONNECT_RETRY_INTERVAL); // wait longer for connect failures
                    if (!mHttpRetry) {
                        retry--;
                        httpRetry = HTTP_TIMEOUT_RETRY_COUNT;
                    } else {
                        httpRetry--;
                        LogUtil.d(TAG, "local net issue, reconnect auto " + httpRetry);
                    }
                    // Either budget at zero ends the upload; mOffset is kept so a later resume can
                    // continue.
                    if (retry == 0 || httpRetry == 0) {
                        // report upload error
                        errorCancel(R.string.upload_failed_retry_too_many);
                        return;
                    }

                    // sync with server
                    if (!doSyncWithServer()) {
                        // After a failed chunk the server's offset is fetched, so the retry
                        // resends from what the server actually stored.
                        return;
                    }
                } else {
                    // chunk accepted, restart the retry budget
                    retry = DEFAULT_RETRY_COUNT;
                    httpRetry = HTTP_TIMEOUT_RETRY_COUNT;
                    // Waits one millisecond between accepted chunks.
                    sleep(1);
                }
                
            } else {
                break;
            }
        }
        
        // content finished
        
        if (isCancelled()) {
            // A cancel that ends the chunk loop is handled here, after the loop, so pause keeps
            // the server item and offset.
            cancelByCaller();
            return;
        }
        
        // Reported as 98 even when the declared size is unknown, so progress always steps through
        // 98, 99 and 100.
        updateProgress(98.0f);
        // Resumed uploads do not resend the thumbnail.
        if (!mResumeMode) {
            uploadImage();
        }

        updateProgress(99.0f);
        // Last cancel check before committing; uploadCommit() checks again on entry and between
        // attempts.
        if (isCancelled()) {
            cancelByCaller();
            return;
        }
        
        // commit content (loops waiting for server once we have a full
        // connect)
        uploadCommit();

    }

    private void getTaskIdFromDB() {
        // Looks up the database record for this transfer identifier; updateStatus2db() later
        // passes it as the token that selects the row.
        mDbRecordId = DownloadMIProvider.getInstance().queryMediaByTaskId(mTransferIdentifier);
        
        if (null == mPCDevice) {
            LogUtil.d(TAG, "cloud upload task id=" + mDbRecordId);
        } else {
            LogUtil.d(TAG, "pc upload task id=" + mDbRecordId);
        }
    }

    /**
     * Insert the record of uploading media to database.
     * @param pcMediaId pc media id.
     * @param mediaId media id.
     * @param mediaOwnerId media owner id.
     * @param status status.
     */
    private void updateStatus2db(String pcMediaId, String mediaId, String mediaOwnerId, int status) {
        DownloadMIProvider provider = DownloadMIProvider.getInstance();
        String title = null;
        // The title falls back to the clip name only when it is null, so an empty title is stored
        // as it is.
        if (null == mVideoInfo.getClipTitle()) {
            title = mVideoInfo.getClipName();
        } else {
            title = mVideoInfo.getClipTitle();
        }
        int result;
        if (null == mPCDevice) {
            // Cloud rows carry the video id, media id and owner id, while PC rows carry the PC
            // media id instead; both are selected by mDbRecordId.
            result = provider.updateCloudUploadStatus(String.valueOf(mVideoInfo.getId()), mediaId, mediaOwnerId, title, mVideoInfo.getClipUrl(),
                    String.valueOf(status), Long.toString(mDbRecordId));
            
            // A count other than one is only logged; the upload goes on either way.
            if (1 != result) {
                LogUtil.w(TAG, "cloud upload update not only, ret=" + result
                        + " token:" + mDbRecordId);
            }
        } else {
            result = provider.updatePcUploadStatus(pcMediaId, title, mVideoInfo.getClipUrl(),
                    String.valueOf(status), Long.toString(mDbRecordId));
           
            if (1 != result) {
                LogUtil.w(TAG, "pc upload update not only, ret=" + result
                        + " token:" + mDbRecordId);
            }
        }
    }

    public boolean isCloudUpload() {
        return null == mPCDevice;
    }

    int getTaskIdentifier() {
        return mTransferIdentifier;
    }

    /**
     * Same value as getTaskIdentifier(), widened to long.
     */
    public long getToken() {
        return mTransferIdentifier;
    }

    PCDeviceInfo getPCDevice() {
        return mPCDevice;
    }

    public String getUploadSource() {
        return mVideoInfo.getClipUrl();
    }

    public String getVideoTitle() {
        // Unlike updateStatus2db(), an empty title also falls back to the clip name here.
        if (StringUtil.isStringValid(mVideoInfo.getClipTitle())) {
            return mVideoInfo.getClipTitle();
        }

        return mVideoInfo.getClipName();
    }

    RealVideoInfo getVideoInfo() {
        return mVideoInfo;
    }
}
