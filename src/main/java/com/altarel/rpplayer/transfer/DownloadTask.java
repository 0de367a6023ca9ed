/*
 * Downloads one media file over HTTP, either from a cloud service or from a PC device, on its own
 * thread. The file is written to a temporary hashed name and renamed to a free local name when the
 * download finishes. A constructor picks the folder and names and registers the task with
 * TransferManager; start() fetches the real URL asynchronously, beginDownload() starts the thread,
 * and run() calls download() once for cloud or up to six times for PC, then fetches a header range
 * again if the device reported one. Progress, errors and completion go to one StatusListener and
 * to DownloadMIProvider rows keyed by the record id found in setTaskIdentifier(); cancel and pause
 * are flags that the read loop polls.
 */
package com.altarel.rpplayer.transfer;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.config.AppProperties;
import com.altarel.rpplayer.http.action.cloud.DownloadURLRequest;
import com.altarel.rpplayer.http.action.device.PCDownloadURLRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.CloudFetchURLEntity;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.ErrorEntity;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePlaybackUrlEntity;
import com.altarel.rpplayer.library.action.VideoAction;
import com.altarel.rpplayer.library.provider.DownloadMIProvider;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.util.FileUtil;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.MD5;
import com.altarel.rpplayer.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Each instance is one download for its whole life, and it is also the Runnable given to its own
 * thread in beginDownload. Which request field is non-null decides cloud or PC behaviour in nearly
 * every method below.
 */
public class DownloadTask implements Runnable
{
    // ----------------------------------------------------------------------------------------------------------------
    // Static
    // ----------------------------------------------------------------------------------------------------------------

    private static final String TAG = DownloadTask.class.getSimpleName();

    /**
     * Sixty seconds, used as both the connect timeout and the read timeout in download().
     */
    static final int CONNECTION_TIMEOUT = 1000 * 60;
    /**
     * 16 KiB per read; every read that is written also sends one progress report.
     */
    static final int BUFFER_SIZE = 16384;
    /**
     * Ten seconds of sleep between PC download attempts in run().
     */
    static final int RETRY_INTERVAL = 1000 * 10;
    /**
     * Read once when the class loads; each instance's mPath starts from this base folder.
     */
    private static final String DOWNLOAD_PATH = FileUtil.getAPPDefaultLocation();

    /**
     * Consulted only when the response has no Content-Length header.
     */
    private static final String HEADER_ESTIMATED_SIZE = "X-RP-ESTIMATED-FILESIZE";
    /**
     * Example: with 1,000,000 expected bytes, a PC download of 800,000 bytes or more passes.
     */
    private static final float PC_DOWNLOAD_VALID_PERCENTAGE = 0.80F;  // PC download larger than 80% of file size will be considered valid

    // ----------------------------------------------------------------------------------------------------------------
    // Instance members
    // ----------------------------------------------------------------------------------------------------------------

    private boolean mIsSkipDB = false;
    /**
     * After construction exactly one of these two is non-null, because each init method clears the
     * other.
     */
    DownloadURLRequest mCloudUrlRequest = null;
    PCDownloadURLRequest mPCUrlRequest = null;

    /**
     * Holds the folder until an init method runs, then the full final file path; the cloud start()
     * recovers the folder through getParent().
     */
    String mPath = DOWNLOAD_PATH;
    /**
     * Folder plus the MD5 of the chosen final path; this is where bytes are written until
     * didComplete() renames the file.
     */
    String mHashPath;

    private URL mSourceURL;

    private Thread mThread = null;
    private boolean mIsRunning = false;

    StatusListener mStatusListener = null;
    private boolean mIsCancelled = false;
    private boolean mIsForShare = false;
    private boolean mIsPaused = false;

    private float mProgress = 0f;

    /**
     * Stays -1 until setTaskIdentifier() finds a row; while it is -1, every updateStatus2db() call
     * returns without writing.
     */
    private long mDbRecordId = -1;
    private int mTransferIdentifier = -1;
    /**
     * Counts re-requests of the PC URL after timeout codes; start() resets it.
     */
    private int mUrlRetryCount = 0;

    private long mContentLength = -1;  // First non-zero HTTP content length seen. -1 is invalid.
    private boolean mIsDownloadValid;  // Download success and the file data is valid
    /**
     * Sent on every connection that download() opens; run() clears it before the header-range pass
     * so only Range is sent.
     */
    private HashMap<String, String> m_headers;  // HTTP headers of download request
    /**
     * -1 means not known yet; the PC URL response sets it. A positive value triggers the
     * header-range refetch, and 0 forces an exact size check.
     */
    private int mHeaderSize;
    private boolean mIsCloudTagDownload = false;
    /**
     * HTTP status of the latest download() call.
     */
    protected int mResponseCode;

    // ----------------------------------------------------------------------------------------------------------------
    // Lifecycle and download management
    // ----------------------------------------------------------------------------------------------------------------

    private String add_mp4_suffix(String file_name) {
        // Only two spellings are checked, so "clip.MP4" is kept while "clip.avi" becomes
        // "clip.avi.mp4".
        if(file_name.endsWith(".mp4") || file_name.endsWith(".MP4"))
            return file_name;
        return file_name + ".mp4";
    }

    /**
     * Expects mPath to still hold the folder, because the temporary path is built from it before
     * mPath is replaced.
     */
    private void initCloudDownload(DownloadURLRequest request, String file_name) {
        mCloudUrlRequest = request;

        if(mCloudUrlRequest.isTranscode()) {
            file_name = add_mp4_suffix(file_name);
        }
        // Generate a local file name that is not in use yet
        String available_name = getAvailableFileName(mPath, file_name);

        // Use a hashed file name in the download directory as a temporary name. Will rename to file name above when download is completed
        mHashPath = mPath + getHash(available_name);
        // The order matters: the temporary path uses mPath as the folder, so mPath can only now be
        // overwritten with the full final path. Example: folder ".../RealPlayer Cloud/" and
        // "a.mp4" give a temporary file in that folder named after the MD5 of ".../RealPlayer
        // Cloud/a.mp4".
        mPath = available_name;

        mIsRunning = false;
        mPCUrlRequest = null;
        // Cloud tasks keep -1; verifyDownloadSize() already treats them as needing an exact match.
        mHeaderSize = -1;

        // Registered under the media id; removeFromManager() drops it with the same key.
        TransferManager.getInstance().addCloudDownload(mCloudUrlRequest.getMediaItem().getMediaId(), this);
    }

    /**
     * Uses a cloud subfolder under the base path and creates it if needed.
     */
    DownloadTask(DownloadURLRequest request) {
        mPath += "RealPlayer Cloud/";  // Download directory

        // Create download directory if not exist
        FileUtil.folderIsExist(mPath);

        initCloudDownload(request, request.getMediaItem().getFileName());
    }

    /**
     * Adds no subfolder, so the file is placed directly in the base download folder.
     */
    DownloadTask(DownloadURLRequest request, String file_name) {
        initCloudDownload(request, file_name);
    }

    /**
     * Uses one subfolder per device, named "PC-" plus its instance name.
     */
    DownloadTask(PCDownloadURLRequest request) {
        mPath += "PC-" + request.getDevice().getInstanceName() + "/";  // Download directory
        FileUtil.folderIsExist(mPath);

        initPCDownload(request, request.getMediaInfo().getFileName());
    }

    /**
     * Like the cloud two-argument constructor, this one downloads into the base folder.
     */
    DownloadTask(PCDownloadURLRequest request, String file_name) {
        initPCDownload(request, file_name);
    }

    private void initPCDownload(PCDownloadURLRequest request, String file_name) {
        // Must be set before getAvailableFileName(), which reads the device's file format to fix
        // or add the extension.
        mPCUrlRequest = request;
        mCloudUrlRequest = null;

        if(mPCUrlRequest.isTranscode()) {
            file_name = add_mp4_suffix(file_name);
        }
        String available_name = getAvailableFileName(mPath, file_name);
        mHashPath = mPath + getHash(available_name);
        mPath = available_name;
        mIsRunning = false;
        mHeaderSize = -1;

        // PC tasks are registered by object, not by id.
        TransferManager.getInstance().addPcDownload(this);
    }

    public String getDownloadPath() {
        return mPath;
    }

    /**
     * Returns right away; the download only begins when the URL request's response callback calls
     * beginDownload(). Failures while resolving the URL go through reportError().
     */
    void start()
    {
        LogUtil.i(TAG, "start download orig:" + mPath + " md5:" + mHashPath);

        if (mCloudUrlRequest != null) {
            mCloudUrlRequest.fetchDataByGet(new RPCoreRequest.Executor() {
                @Override
                public void response(String response, int status) {
                    final CloudFetchURLEntity urlEntity = GsonUtil.fromJson(response, CloudFetchURLEntity.class);

                    String url = urlEntity.getUrl();
                    if (!StringUtil.isStringValid(url)) {
                        reportError(R.string.download_failed);
                        return;
                    }

                    // Rebuilds the local name from the server title plus the extension of the
                    // server file name.
                    String file_name = urlEntity.getTitle() + FileUtil.getExtension(urlEntity.getFileName());

                    // Picks a free name again in the constructor's folder. mHashPath is not
                    // recomputed, so the temporary file keeps the name chosen at construction.
                    String path = (new File(mPath)).getParent() + "/";
                    String old_title = mCloudUrlRequest.getMediaItem().getTitle();
                    // Fills in the title and file name only when the stored media item lacks them.
                    if(!StringUtil.isStringValid(old_title)) {
                        mCloudUrlRequest.getMediaItem().setTitle(urlEntity.getTitle());
                    }
                    String old_file_name = mCloudUrlRequest.getMediaItem().getFileName();
                    if(!StringUtil.isStringValid(old_file_name)) {
                        mCloudUrlRequest.getMediaItem().setFileName(file_name);
                    }

                    mPath = getAvailableFileName(path, file_name);

                    if (StringUtil.isStringValid(url)) {
                        // If URL uses the http scheme, change it to https
                        if (url.startsWith("http:")) {
                            url = "https" + url.substring(4);
                        }

                        beginDownload(url);
                    } else {
                        final String errorMessage = "cloud download fail, no url, body:" + response + " code=" + status;
                        LogUtil.e(TAG, errorMessage);

                        // Update download status
                        reportError(R.string.download_failed);
                    }
                }

                @Override
                public void error(String s, final int status) {
                    final String errorMessage = "cloud download fail, msg:" + s + " code=" + status;
                    LogUtil.e(TAG, errorMessage);

                    // Update download status
                    reportError(R.string.download_failed);
                }
            });
        } else if (mPCUrlRequest != null) {
            // Reset here so that each start gets its own three retries.
            mUrlRetryCount = 0;

            getPcDownloadUrl();
        } else {
            reportError(R.string.download_failed);
            LogUtil.e(TAG, "unknown request type in start");
        }
    }

    /**
     * Retries by calling itself again from the error callback, so one start can make at most four
     * URL requests.
     */
    private void getPcDownloadUrl() {
        mPCUrlRequest.fetchDataByGet(new RPCoreRequest.Executor() {
            @Override
            public void response(String response, int status) {
                final DevicePlaybackUrlEntity urlEntity = GsonUtil.fromJson(response, DevicePlaybackUrlEntity.class);
                String url = urlEntity.getUrl();

                if (StringUtil.isStringValid(url)) {
                    // Add device URL prefix
                    url = "http://" + mPCUrlRequest.getDevice().getInstanceIp() + url;
                    mHeaderSize = urlEntity.getHeaderSize();

                    beginDownload(url);
                } else {
                    final String errorMessage = "pc download resolve url fail, no url, body:" + response + " code=" + status;
                    LogUtil.e(TAG, errorMessage);
                    reportError(R.string.download_failed);
                }
            }

            @Override
            public void error(String msg, int status) {
                // Retry a few times on the timeout error codes
                if ((status == -10002 || status == -10003)
                        && mUrlRetryCount < 3) {
                    final String errorMessage = "pc download resolve url fail, msg:" + msg + " code=" + status + " retry=" + mUrlRetryCount;
                    LogUtil.e(TAG, errorMessage);

                    // Incremented before the request is sent again; the "< 3" test above limits
                    // this to three retries.
                    mUrlRetryCount++;
                    getPcDownloadUrl();
                } else {
                    // An unauthorized error (RPDeviceRequest reports it by its status) gets its
                    // own message; every other failure falls back to download_failed.
                    if (status == RPCoreRequest.HTTP_UNAUTHORIZED_ERROR) {
                        // Update download status
                        reportError(R.string.pc_resolve_unauthorized);

                        // Returns early so the generic download_failed report and the log below
                        // are skipped.
                        return;
                    }

                    reportError(R.string.download_failed);
                    final String errorMessage = "pc download resolve url fail, msg:" + msg + " code=" + status + " retry=" + mUrlRetryCount;
                    LogUtil.e(TAG, errorMessage);
                }
            }
        });
    }

    /**
     * Only sets flags; a running read loop stops at its next chunk, and reportError() then writes
     * status -1.
     */
    public void cancel() {
        mIsSkipDB = false;
        mIsCancelled = true;
    }

    /**
     * Same as cancel(), but reportError() will not write any status to the database.
     */
    public void cancelSkipDB() {
        mIsSkipDB = true;
        mIsCancelled = true;
    }

    /**
     * Writes the status at once; the running read loop stops at its next chunk and then follows
     * the cancelled/paused error path.
     */
    void pause() {
        mIsPaused = true;
        updateStatus2db(2003);
    }

    boolean isPaused() {
        return mIsPaused;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * Rejects the start if cancel or pause arrived while the URL was being resolved, and
     * reportError() then cleans up. Only the URL constructor can throw MalformedURLException here.
     */
    private void beginDownload(String url) {
        if (isCancelled() || isPaused()) {
            LogUtil.d(TAG, "cancel in beginDownload url:" + url);
            reportError(R.string.download_failed);

            return;
        }

        try {
            {
                mSourceURL = new URL(url);

                // The thread runs run() on this same object.
                mThread = new Thread(this, "DownloadManager");
                mIsRunning = true;
                mThread.start();
            }
        } catch (MalformedURLException e) {
            LogUtil.w(TAG, "download start thread failed -> " + e.getMessage());

            // Update download status
            reportError(R.string.download_failed);
        }
    }

    @Override
    public void run() {

        // Writes nothing if setTaskIdentifier() found no row.
        updateStatus2db(2001);

        boolean success = false;
        if (mCloudUrlRequest != null) {
            // Report error in update call if it fails
            success = download(true);

            // download() can return true with a size mismatch, so validity is checked here
            // separately.
            if(success && !mIsDownloadValid) {
                success = false;
                reportError(R.string.download_failed);
            }
        } else if (mPCUrlRequest != null) {
            // PC download has builtin fail/recovery flow. Disabled error reporting for each download() call then report final error in retry loop.
            int retry = 0;
            // Leaves the loop on a valid download, on cancel or pause, or after the sixth failed
            // attempt.
            while (!isCancelled() && !isPaused()) {

                success = download(false);

                // Both conditions are needed: a complete read with too few bytes still counts as a
                // failure and is retried.
                if (success && mIsDownloadValid)
                    break;

                retry++;
                // retry reaches 6 after the sixth failure, which ends the loop.
                if (retry > 5)
                    break;
                LogUtil.w(TAG, "pc download failed, retry=" + retry);

                // Download failed for some reasons, try again
                deleteHashFile();
                // The temporary file was just deleted so the next attempt starts empty. Opening
                // with RandomAccessFile "rw" does not truncate, so a longer earlier attempt would
                // otherwise leave stale bytes past the new data.
                try {
                    // Sleep a while before retrying
                    Thread.sleep(RETRY_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Also reached when cancel or pause ended the loop; reportError() then writes status
            // -1 unless told to skip the database.
            if (!success || !mIsDownloadValid) {
                LogUtil.w(TAG, "pc download failed, report error after loop");

                // If download failed, do error reporting here
                reportError(R.string.download_failed);
                return;
            }

            // The range is inclusive, so a header size of 4096 asks for bytes 0 to 4096 (4097
            // bytes). download() writes from offset 0 without truncating, so only the start of the
            // existing file is replaced.
            if (success && (mHeaderSize > 0)) {
                // Download the header range again
                if (m_headers != null) {
                    m_headers.clear();
                }
                addHeader("Range", "bytes=0-" + mHeaderSize);
                success = download(true);
            }
        } else {
            LogUtil.e(TAG, "unknown download request types");

            reportError(R.string.download_failed);
            return;
        }

        // Failures were already reported inside download() or above.
        if (success) {
            didComplete();
        }
    }

    /**
     * Returns true only when the body was read to its end without cancel or pause, with status 200
     * or lower, or 206; mIsDownloadValid then holds the size check. Otherwise it returns false and
     * reports an error only if reportError is set.
     */
    private boolean download(boolean reportError) {

        mIsDownloadValid = false;
        HttpURLConnection uc;

        try {
            uc = (HttpURLConnection)mSourceURL.openConnection();
            uc.setReadTimeout(CONNECTION_TIMEOUT);
            uc.setConnectTimeout(CONNECTION_TIMEOUT);
            uc.setRequestProperty("User-Agent", AppProperties.getDeviceUserAgent());
            uc.setRequestProperty("Accept", "image/jpeg; q=0.7, image/png");
            uc.setRequestProperty("Host", mSourceURL.getHost());
            // Asks the server not to compress, so Content-Length and byte ranges match the raw
            // bytes written to disk.
            uc.setRequestProperty("Accept-Encoding", "identity");

            // be sure writing to cache is turned off
            uc.setDoOutput(false);
            uc.setAllowUserInteraction(false);
            uc.setUseCaches(false);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "FileDownload error: " + e);

            if(reportError) {
                reportError(R.string.download_failed);
            }
            return false;
        }

        // add headers
        addHeadersToConnection(m_headers,uc);

        // Counts bytes from this attempt only; writing restarts at offset 0 each time.
        long totalBytesRead = 0;
        RandomAccessFile outputFile = null;
        long fileSize = 0;
        boolean estimateSize = false;

        try {
            // "rw" creates the file if it is missing and keeps any existing content.
            outputFile = new RandomAccessFile(mHashPath, "rw");
            outputFile.seek(0);

            byte[] buffer = new byte[BUFFER_SIZE];
            int numRead;
            uc.connect();
            // For error statuses, HttpURLConnection.getInputStream() throws an IOException, which
            // leads to the catch block below.
            mResponseCode = uc.getResponseCode();
            LogUtil.i(TAG, "download headers:" + uc.getHeaderFields().toString());

            // Check if resource returned the right content length. If it returned nothing,
            // use the estimated size header instead
            String estimatedSizeFromHeader = null;
            String contentLengthStr = uc.getHeaderField("Content-Length");
            if (contentLengthStr != null)
                fileSize = Long.valueOf(contentLengthStr).longValue();
            else {
                estimatedSizeFromHeader = uc.getHeaderField(HEADER_ESTIMATED_SIZE);
                if(estimatedSizeFromHeader != null) {
                    fileSize = Long.valueOf(estimatedSizeFromHeader).longValue();
                } else {
                    fileSize = 0;
                }
            }

            LogUtil.i(TAG, "FileDownload from " + mSourceURL.toString() + " to " + mPath + " with file length=" + fileSize);
            // Example: with no length header, fileSize grows with each chunk, so every progress
            // report is 1.0 and the size check compares the total with itself.
            if (fileSize == 0) {
                estimateSize = true;
            }

            InputStream in = uc.getInputStream();

            // first time is the full file size
            if (mContentLength <=0 && fileSize != 0) {
                // Only the first non-zero length is kept, so a later, smaller header-range
                // response does not replace it.
                mContentLength = fileSize;
                LogUtil.d(TAG, "set first content length=" + mContentLength);
            }

            // read() runs before the flags are checked, so the chunk read when cancel or pause is
            // noticed is thrown away.
            while ((numRead = in.read(buffer, 0, BUFFER_SIZE)) != -1 && !isCancelled() && !isPaused()) {
                outputFile.write(buffer, 0, numRead);
                totalBytesRead += numRead;
                if (estimateSize)
                    fileSize += numRead;

                if (fileSize > 0) {
                    // Example: 4096 of 16384 bytes reports 0.25.
                    reportProgress(((float)totalBytesRead / fileSize));
                } else {
                    reportProgress(1);
                }
            }

            outputFile.close();
            in.close();

            if(!isCancelled() && !isPaused()) {
                LogUtil.i(TAG, "downloaded " + totalBytesRead + " bytes");
                // Accepts 200, any status below 200, and 206; for anything else the error body is
                // read only for the log.
                if ((mResponseCode > 200) && (mResponseCode != 206)) {
                    String response = getErrorResponse(uc);
                    LogUtil.e(TAG, "FileDownload response code = " + mResponseCode + " message = " + response);

                    if(reportError) {
                        reportError(R.string.download_failed);
                    }
                } else {
                    // If a 206 code is returned, let the caller decide if download is successful or not
                    // Cloud download expects complete file, succeed only if total bytes read equals to HTTP content length
                    // PC download may succeed with partial download
                    mIsDownloadValid = verifyDownloadSize(totalBytesRead, fileSize);
                    return true;
                }

            } else {
                LogUtil.e(TAG, "for cancled or paused");

                if(reportError) {
                    reportError(R.string.download_failed);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "FileDownload error: " + e);

            if(reportError) {
                reportError(R.string.download_failed);
            }
        } finally {
            // Runs on every path, including the early returns inside the try block.
            if (uc != null) {
                uc.disconnect();
            }
        }

        // Reached after a rejected status, a cancel or pause, or an IOException.
        return false;
    }

    /**
     * Cloud downloads, and PC downloads whose header size is 0, need an exact match; other PC
     * downloads pass at 80%. Example: if 1,000,000 bytes are expected, cloud needs all 1,000,000
     * and PC needs 800,000.
     */
    private boolean verifyDownloadSize(long bytesReceived, long bytesExpected) {
        LogUtil.i(TAG, "download size check total=" + bytesReceived + " file_size=" + bytesExpected);

        // Cloud download must match the expected size exactly
        if((mCloudUrlRequest != null) || (mHeaderSize == 0)) {
            return (bytesReceived == bytesExpected);
        } else {
            // PC download test
            return (bytesReceived >= (bytesExpected * PC_DOWNLOAD_VALID_PERCENTAGE));
        }
    }

    /**
     * Creates the map on first use; adding the same header name again replaces the earlier value.
     */
    void addHeader(String header,String value)
    {
        if(m_headers == null){
            m_headers = new HashMap<String, String>();
        }

        m_headers.put(header, value);
    }


    /**
     * addRequestProperty adds values instead of replacing them, so a header already set on the
     * connection gets a second value. It must be called before connect(), as download() does.
     */
    void addHeadersToConnection(HashMap<String, String> headers,URLConnection connection)
    {
        if(headers!=null){
            Set<String> keys = headers.keySet();
            Iterator<String> keysItr = keys.iterator();
            while(keysItr.hasNext()) {
                String key = keysItr.next();
                String value = headers.get(key);

                connection.addRequestProperty(key, value);

            }
        }

    }

    /**
     * The listener gets the raw ratio while the stored value is capped, so 1.2 is passed on but
     * stored as 1.0.
     */
    private void  reportProgress(float progress) {
        if (mStatusListener != null) {
            mStatusListener.progress(this, progress);
        }
        mProgress = Math.min(progress, 1.0f);
    }

    /**
     * Returned as a percentage, so a stored 0.375 reads as 37.5.
     */
    public float getDownloadProgress() {
        return mProgress * 100f;
    }

    /**
     * Steps run in this order: tell the listener, delete the temporary file, write the status (-1
     * for cancelled or paused unless skipped, 0 otherwise), then unregister. It is called from the
     * URL callbacks and from the download thread.
     */
    private void reportError(int id) {
        if (mStatusListener != null) {
            mStatusListener.error(this, id);
        }
        deleteHashFile();

        if (isCancelled() || isPaused()) {
            if(!mIsSkipDB) {
                updateStatus2db(-1);
            }
        }else{
            updateStatus2db(0);
        }

        removeFromManager();
    }

    /**
     * Does nothing if the temporary file was never created.
     */
    private void deleteHashFile() {

        File f = new File(mHashPath);
        if(f.exists()) {
            f.delete();
        }
    }

    /**
     * Uses the same keys as the registration in the init methods: media id for cloud, the task
     * object for PC.
     */
    private void removeFromManager() {
        // Notify Manager
        if (mCloudUrlRequest != null) {
            TransferManager.getInstance().removeCloudDownload(mCloudUrlRequest.getMediaItem().getMediaId());
        } else {
            TransferManager.getInstance().removePcDownload(this);
        }

    }

    /**
     * Renames only if the temporary file exists and the final name is still free; otherwise it
     * logs both paths and leaves the file as it is, while the listener and database are still told
     * of completion.
     */
    private void didComplete() {

        // rename the hash file name back to original name
        File old_file = new File(mHashPath);
        File new_file = new File(mPath);
        if(old_file.exists() && !new_file.exists()) {
            old_file.renameTo(new_file);
        } else {
            LogUtil.w(TAG,  "rename error " + mHashPath + " exist " + old_file.exists());
            LogUtil.w(TAG,  "rename error " + mPath + " exist " + new_file.exists());
        }

        if (mStatusListener != null) {
            mStatusListener.complete(this);
        }

        // Stores the final path along with status 2.
        updateStatus2db(2, mPath);

        // Notify media scanner plugin
        String instanceId = "";
        String mediaId = "";
        if (mCloudUrlRequest != null) {
            // The instance id is "clo" plus the user id for cloud, or "dev" plus the device
            // instance id for PC; scanFile() gets it together with the media id.
            instanceId = "clo" + UserManager.getInstance().getUser().getId();
            mediaId = mCloudUrlRequest.getMediaItem().getMediaId();
        } else {
            instanceId = "dev" + mPCUrlRequest.getDevice().getInstanceId();
            mediaId = mPCUrlRequest.getMediaInfo().getId();
        }

        // Add file/media ID and instance ID for bookmark
        VideoAction.getInstance().scanFile(mPath, instanceId, mediaId);

        removeFromManager();
    }

    /**
     * Holds one listener; a new call replaces the old one, and null stops all callbacks.
     */
    void registerListener(StatusListener listener) {
        mStatusListener = listener;
    }

    /**
     * Reads the whole error body for logging and returns "" when there is none or when reading
     * fails. The buffer starts at the content length, or at 1024 if no length is given.
     */
    private static String getErrorResponse(HttpURLConnection uc) {
        InputStream errorstream = null;
        Reader reader;

        try {
            errorstream = uc.getErrorStream();
            if (errorstream == null)
                return "";

            reader = new InputStreamReader(new BufferedInputStream(errorstream, 1024));
            int contentLength = uc.getContentLength();
            StringBuilder sb = new StringBuilder((contentLength <= 0) ? 1024 : contentLength);
            char[] buf = new char[1024];
            int read;

            while ((read = reader.read(buf)) > 0) {
                sb.append(buf, 0, read);
            }
            return sb.toString();
        } catch (IOException ioe) {
            ;  // ignore
        } finally {
            if (errorstream != null) {
                try {
                    errorstream.close();
                } catch (IOException ioe) {
                    ;
                }
            }
        }

        return "";
    }

    // Generate hash from file path
    private static String getHash(String url)    {
        // Removes a "MD5:" prefix if the digest includes one, so the result can be used as a plain
        // file name.
        String hashKey = MD5.digest(url);
        if (hashKey.contains("MD5:"))
            hashKey = hashKey.replace("MD5:", "");

        return hashKey;
    }

    // Check if a particular file name has been in use in local download directory
    private boolean hasDownloaded(String path, String file_name) {
        // A name counts as taken if either the final file or its hashed temporary file exists, so
        // a download in progress reserves its name.
        String real_name = path + file_name;
        File real_file = new File(real_name);
        if(!real_file.exists()) {
            String hash_name = path + getHash(real_name);
            File hash_file = new File(hash_name);
            if(!hash_file.exists()) {
                return false;
            }
        }
        return true;
    }

    private String getAvailableFileName(String path, String orig) {
        // Cleans the name first, then joins it with the folder; all later checks use the full
        // path.
        orig = FileUtil.removeIllegalString(orig);

        String file_name = path + orig;

        if(!StringUtil.isStringValid(file_name)) {
            LogUtil.e(TAG,"download originalName is empty");
            return null;
        }


        // Parse file name
        String name_no_ext = file_name;
        String ext = "";
        int dot_idx = file_name.lastIndexOf('.');
        int slash_idx = file_name.lastIndexOf('/');
        // A PC file without a dot gets the device's format, so "movie" with format "mkv" becomes
        // "movie.mkv".
        if(-1 == dot_idx) {
            //it would be weird if a pc file doesn't have an extension
            if(mPCUrlRequest!=null){
                orig += "." + mPCUrlRequest.getMediaInfo().getFileFormat();
                file_name = path + orig;
                dot_idx = file_name.lastIndexOf('.');
                slash_idx = file_name.lastIndexOf('/');
            }
        }else{
            // For a PC file that is not transcoded, a mismatched extension gets the device format
            // added: "clip.avi" with format "mkv" becomes "clip.avi.mkv", while "clip.MKV" is kept
            // because the compare ignores case.
            if(mPCUrlRequest!=null && !mPCUrlRequest.isTranscode()){
                String cur_ext = file_name.substring(dot_idx + 1);
                if(!cur_ext.equalsIgnoreCase(mPCUrlRequest.getMediaInfo().getFileFormat())){
                    orig += "." + mPCUrlRequest.getMediaInfo().getFileFormat();
                    file_name = path + orig;
                    dot_idx = file_name.lastIndexOf('.');
                    slash_idx = file_name.lastIndexOf('/');
                }
            }
        }

        // Fast path: the name is used as it is when neither the final file nor its temporary file
        // exists.
        if(!hasDownloaded(path, orig)) {
            return file_name;
        }

        // A file with the same name is found. Try generated modified names until one is available

        LogUtil.i(TAG, "get file name dot_idx=" + dot_idx + " slash_idx=" + slash_idx);

        // Splits the base name and extension so an index can go between them; a name without a dot
        // gets no extension.
        if((-1 != dot_idx) && (-1 != slash_idx)) {
            // Normal case, both slash and dot exist
            name_no_ext = file_name.substring(slash_idx + 1, dot_idx);
            ext = file_name.substring(dot_idx);
        } else if((-1 != dot_idx) && (-1 == slash_idx)) {
            // Unexpected scenario, parent path missing
            name_no_ext = file_name.substring(0, dot_idx);
            ext = file_name.substring(dot_idx);
        } else if((-1 == dot_idx) && (-1 != slash_idx)) {
            // cloud video with no extension
            name_no_ext = file_name.substring(slash_idx + 1);
        }else {
            // Neither slash nor dot, use the whole name without extension
            name_no_ext = file_name;
            ext = "";
        }

        // Try a limited number of times, adding an index to the name
        final int MAX_RETRY = 1024;
        // Example: if "a.mp4" is taken, it tries "a_1.mp4", then "a_2.mp4", up to "a_1023.mp4",
        // before giving up.
        for(int i = 1; i < MAX_RETRY; i++) {
            String new_name = name_no_ext + "_" + i + ext;
            if(!hasDownloaded(path, new_name)) {
                return path + new_name;
            }
        }

        // Return original name if all the names are already in use.
        return file_name;
    }

    /**
     * Finds the database row by transfer token, then records status 2000 with the temporary path;
     * if no row is found, the write is skipped.
     */
    private void getTaskIdFromdb()
    {
        mDbRecordId = DownloadMIProvider.getInstance().queryMediaByTaskId(mTransferIdentifier);
        if (mCloudUrlRequest == null) {
            LogUtil.d(TAG, "pc download taskid=" + mDbRecordId);
        } else {
            LogUtil.d(TAG, "cloud download taskid=" + mDbRecordId);
		}
        updateStatus2db(2000, mHashPath);

    }

    /**
     * Writes the status without changing the stored file name.
     */
    private void updateStatus2db(int status) {
        updateStatus2db(status, null);
    }

    /**
     * Chooses the PC or the cloud table by request type; exactly one row is expected to change,
     * and any other count is only logged.
     */
    private void updateStatus2db(int status, String file_name) {
         if(-1 == mDbRecordId) {
            LogUtil.d(TAG,  "no taskid, path:" + file_name + " status=" + status);
            return;
        }

        if (mCloudUrlRequest == null) {
            // Update PC download status
            int ret = DownloadMIProvider.getInstance().updatePcDownloadStatus(Long.toString(mDbRecordId),String.valueOf(status), file_name);
            if(1 != ret) {
                LogUtil.w(TAG, "pc download update not only one, ret=" + ret + " token:" + mDbRecordId);
            }

        } else {
            // Update cloud download status
            mCloudUrlRequest.getMediaItem();
            int ret = DownloadMIProvider.getInstance().updateCloudDownloadStatus(file_name,Long.toString(mDbRecordId), String.valueOf(status));
            if(1 != ret) {
                LogUtil.w(TAG,  "cloud download update not only one, ret=" + ret + " token:" + mDbRecordId);
            }

        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Accessors
    // ----------------------------------------------------------------------------------------------------------------

    void setDownloadShare() { mIsForShare = true; }

    public boolean isForShare() {
        return mIsForShare;
    }


    /**
     * Must be called for any database status to be written, since it supplies the row id.
     */
    void setTaskIdentifier(int token) {
        mTransferIdentifier = token;
        getTaskIdFromdb();
    }

    int getTaskIdentifier() {
        return mTransferIdentifier;
    }

    /**
     * Returns the same token as getTaskIdentifier(), widened to long.
     */
    public long getToken() {
        return mTransferIdentifier;
    }

    public boolean isCloudDownload() {
        return mCloudUrlRequest != null;
    }

    /**
     * Only valid for PC tasks; mPCUrlRequest is used directly.
     */
    public String getDownloadInstance() {
        return mPCUrlRequest.getDevice().getInstanceId();
    }

    /**
     * Only valid for PC tasks.
     */
    public DeviceMediaInfo.MediaInfo getPcMediaInfo() {
        return mPCUrlRequest.getMediaInfo();
    }

    /**
     * Only valid for cloud tasks; mCloudUrlRequest is used directly.
     */
    public CloudMediaInfo.MediaItem getCloudMediaItem() {
        return mCloudUrlRequest.getMediaItem();
    }

    /**
     * Only stored here; nothing in this class reads it.
     */
    public void setCloudTagDownload(boolean isCloudTagDownload) {
        mIsCloudTagDownload = isCloudTagDownload;
    }

    public boolean isCloudTagDownload() {
        return mIsCloudTagDownload;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // StatusListener
    // ----------------------------------------------------------------------------------------------------------------

    public interface StatusListener {
        /**
         * Gets the uncapped fraction from reportProgress(), usually from 0 to 1.
         */
        void progress(DownloadTask task, float progress);
        /**
         * Called after the rename attempt and before the status and media-scan updates.
         */
        void complete(DownloadTask task);
        /**
         * id is the string resource that describes the failure, such as download_failed.
         */
        void error(DownloadTask task, int id);
    }
}
