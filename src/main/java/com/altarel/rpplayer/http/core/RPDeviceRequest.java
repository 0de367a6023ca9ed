/*
 * Sends requests over plain HTTP straight to a device at a given IP. Each request is signed with a
 * hash built from the date, device ID, path, user ID and a client secret. Subclasses supply the
 * path, query, extra headers and body; preExecute builds the URL and headers. The asynchronous
 * fetchDataBy* methods or the synchronous fetchDataResponse run the call. Unlike the cloud
 * variant, errors carry the real HTTP status, and unauthorized errors get HTTP_UNAUTHORIZED_ERROR.
 * The connection timeout is shortened to five seconds.
 */
package com.altarel.rpplayer.http.core;

import com.altarel.rpplayer.config.AppProperties;
import com.altarel.rpplayer.helper.AuthHelper;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.ErrorEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.util.DateUtil;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.RequestUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class RPDeviceRequest extends RPCoreRequest {
    private static final String TAG = RPDeviceRequest.class.getSimpleName();
    /**
     * Sent in the ServerID header and included in the signed message.
     */
    private String mDeviceId;
    /**
     * Used as the host part of the request URL and logged with synchronous responses.
     */
    private String mDeviceIP;
    private Executor mExecutor;

    protected String mMethodType = METHOD_GET;

    public RPDeviceRequest(String deviceId, String deviceIP) {
        mDeviceId = deviceId;
        mDeviceIP = deviceIP;
    }

    public ServerHost serverHost() {
        return ServerHost.createHost("users");
    }

    public abstract String baseURL();

    public abstract List<Pair> preHeaders();

    public abstract String query();

    public RequestBody postBody() {
        return null;
    }

    public void fetchDataByGet(Executor executor) {
        mMethodType = METHOD_GET;
        mExecutor = executor;
        fetchData();
    }

    public void fetchDataByPost(Executor executor) {
        mMethodType = METHOD_POST;
        mExecutor = executor;
        fetchData();
    }

    public void fetchDataByDelete(Executor executor) {
        mMethodType = METHOD_DELETE;
        mExecutor = executor;
        fetchData();
    }

    /**
     * Synchronous GET that blocks until the body is read. Network failures propagate as
     * IOException, and a request that cannot be built returns null.
     */
    public String fetchDataResponse() throws IOException {
        mMethodType = METHOD_GET;
        Request.Builder request = preExecute();
        if (mMethodType.equals(METHOD_POST) && postBody() != null) {
            request.post(postBody());
        }
        String responseString = null;

        try {
            Request requestObj = request.build();
            Response response = getOKHttpClient().newCall(requestObj).execute();
            responseString = response.body().string();
            LogUtil.i(TAG, "IP:" + mDeviceIP + " Response: " + responseString);
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, e.getMessage());
        }

        return responseString;
    }

    /**
     * Follows the same steps as the cloud version: apply the method to the builder, report build
     * failures to the executor with HTTP_CODE_ERROR, then enqueue, so the executor is called on an
     * OkHttp worker thread.
     */
    private void fetchData() {
        Request.Builder request = preExecute();

        if (mMethodType.equals(METHOD_POST) && postBody() != null) {
            request.post(postBody());
        }

        if (mMethodType.equals(METHOD_DELETE)) {
            request.delete();
            LogUtil.d(TAG, "do delete");
        }

        Request requestObj;
        try {
            requestObj = request.build();
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, e.getMessage());
            mExecutor.error(e.getMessage(), HTTP_CODE_ERROR);
            return;
        }

        getOKHttpClient().newCall(requestObj).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e(TAG, e.getMessage());
                // Refused connections and socket timeouts both map to HTTP_CODE_TIMEOUT_ERROR, and
                // unknown hosts get their own code.
                if (e instanceof ConnectException) {
                    mExecutor.error(e.getMessage(), HTTP_CODE_TIMEOUT_ERROR);
                } else if (e instanceof SocketTimeoutException) {
                    mExecutor.error(e.getMessage(), HTTP_CODE_TIMEOUT_ERROR);
                } else if (e instanceof UnknownHostException) {
                    mExecutor.error(e.getMessage(), HTTP_CODE_UNKNOWN_HOST_ERROR);
                } else {
                    mExecutor.error(e.getMessage(), HTTP_CODE_ERROR);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();
                int responseCode = response.code();
                LogUtil.i(TAG, "PC Http response: " + responseString + " code=" + responseCode);

                // An untrimmed array body is a success at any status. Other bodies are trimmed
                // before the object check, so surrounding whitespace does not hide a JSON object.
                if (responseString.startsWith("[") && responseString.endsWith("]")) {
                    mExecutor.response(responseString, response.code());
                } else {
                    String trimmedResponse = responseString.trim();
                    if (trimmedResponse.startsWith("{") && trimmedResponse.endsWith("}")) {
                        // A parsed entity that lacks a type or a code is treated as data and
                        // passed to response() with the trimmed body.
                        ErrorEntity errorEntity = GsonUtil.fromJson(trimmedResponse, ErrorEntity.class);
                        if (errorEntity == null
                                || !StringUtil.isStringValid(errorEntity.getType())
                                || !StringUtil.isStringValid(errorEntity.getCode())) {
                            //should deal with result string directly
                            mExecutor.response(trimmedResponse, responseCode);
                        } else {
                            // Error messages here are the entity's code string, not its message.
                            // An unauthorized error uses HTTP_UNAUTHORIZED_ERROR so callers can
                            // tell it apart; other errors keep the real HTTP status, so a 403
                            // stays 403.
                            if (errorEntity.isUnauthorizedError()) {
                                mExecutor.error(errorEntity.getCode(), HTTP_UNAUTHORIZED_ERROR);
                            } else {
                                mExecutor.error(errorEntity.getCode(), responseCode);
                            }
                        }
                    } else {
                        // For plain bodies, 2xx is data, and any other status becomes an error
                        // carrying the body text and that status.
                        if (responseCode >= 200 && responseCode < 300) {
                            mExecutor.response(trimmedResponse, responseCode);
                        } else {
                            mExecutor.error(trimmedResponse, responseCode);
                        }
                    }
                }
            }
        });
    }

    protected Request.Builder preExecute() {
        List<Pair> headerOther = preHeaders();

        List<Pair> headers = getHeaders();

        if (headerOther != null && headerOther.size() > 0) {
            headers.addAll(headerOther);
        }

        String httpURL = "http://" + mDeviceIP + this.baseURL();

        if (StringUtil.isStringValid(query())) {
            httpURL = httpURL + "?" + query();
        }

        Request.Builder builder = new Request.Builder();

        for (Pair pair : headers) {
            String key = pair.getKey();
            String value = pair.getValue();
            if (StringUtil.isStringValid(key) && StringUtil.isStringValid(value)) {
                builder.header(key, value);
            }
        }

        //print URL to console
        LogUtil.i(TAG, "httpURL: " + httpURL);

        // This uses the same fallback as the cloud version: if neither form of the URL is
        // accepted, the builder keeps no URL and build() throws later.
        HttpUrl url = HttpUrl.parse(httpURL);

        if (null != url) {
            builder.url(url);
        } else {
            try {
                builder.url(httpURL);
            } catch (IllegalArgumentException e) {
                LogUtil.e(TAG, e.getMessage());
            }
        }

        return builder;
    }

    /**
     * With no logged-in user this returns an empty list, so the request goes out with only the
     * preHeaders() entries. The message joins date, device ID, path with query, user ID and client
     * secret with no separators; for path "/status" and query "x=1" it contains "/status?x=1".
     * preExecute builds the URL from query() as well, so query() must return the same value each
     * time.
     */
    private List<Pair> getHeaders() {
        List<Pair> headers = new ArrayList<>();
        if (UserManager.getInstance().getUser() == null) return headers;
        String serverID = UserManager.getInstance().getUser().getId();
        String dateString = DateUtil.formatGMTDate(RequestUtil.getCurrentCloudDate());
        String query = baseURL();
        if (StringUtil.isStringValid(query()))
            query = query + "?" + query();

        //noinspection StringBufferReplaceableByString
        StringBuilder sb = new StringBuilder();
        sb.append(dateString);
        sb.append(mDeviceId);
        sb.append(query);
        sb.append(serverID);
        sb.append(AuthHelper.plainTextPCMobileClientSecret());
        String message = sb.toString();
        // If hashing throws, ServerID has already been added but the remaining headers have not,
        // and that partial list is returned.
        try {
            headers.add(new Pair("ServerID", mDeviceId));
            headers.add(new Pair("Authorization", RequestUtil.sha1ToBase64(message)));
            headers.add(new Pair("Date", dateString));
            headers.add(new Pair("User-Agent", AppProperties.getDeviceUserAgent()));
            headers.add(new Pair("X-RPC-CLIENT-VERSION", RequestUtil.getClientVersionHeader()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return headers;
    }

    /**
     * Five seconds instead of fifteen; this applies to both the connect and write timeouts,
     * because the client uses this getter for both.
     */
    @Override
    public int getHttpClientConnectionTimeOut() {
        return 5 * 1000;

    }
}
