/*
 * Builds signed HTTPS requests to the cloud service and delivers the result either to an Executor
 * callback or as a returned string. A subclass supplies the path, query, extra headers and
 * optional body. preExecute joins these with the host from serverHost() and the headers from
 * defaultHeaders() into an OkHttp request builder. The method is stored in mMethodType before the
 * builder is made, because the X-RPC-AUTHORIZATION signature covers it. Asynchronous calls sort
 * the response body in onResponse and pass it to either response() or error() on the executor held
 * in mExecutor.
 */
package com.altarel.rpplayer.http.core;

import android.util.Base64;

import com.altarel.rpplayer.config.AppProperties;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.ErrorEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.ui.activity.LoginActivity;
import com.altarel.rpplayer.util.DateUtil;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.NetworkUtil;
import com.altarel.rpplayer.util.RequestUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class RPCloudRequest extends RPCoreRequest {
    private static final String TAG = RPCloudRequest.class.getSimpleName();
    /**
     * Each fetchDataBy* call sets this, and the OkHttp callback reads it when it fires, so the
     * callback reports to whichever executor this object held last.
     */
    private Executor mExecutor;

    /**
     * createRpcTokenHash reads this while the headers are built, so it must already hold the final
     * method when preExecute runs.
     */
    protected String mMethodType = METHOD_GET;

    /**
     * Default host for requests, which a subclass can override to target another endpoint. For
     * example, in a non-production build createHost("users") gives the host
     * "users.int2.mediacloud.example".
     */
    public ServerHost serverHost() {
        return ServerHost.createHost("users");
    }

    public abstract String baseURL();

    public abstract List<Pair> preHeaders();

    public abstract String query();

    /**
     * Path prefix placed between the host and baseURL(); it is also part of the signed path.
     */
    public String nameSuffix() {
        return "/v1";
    }

    /**
     * Used only when the method is POST; when this returns null the builder gets no body and keeps
     * OkHttp's default GET method.
     */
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
     * Shared by the three asynchronous entry points: it finishes the builder for the stored method
     * and then enqueues it, so the executor is called later on an OkHttp worker thread, not on the
     * caller's thread.
     */
    private void fetchData() {
        Request.Builder request = preExecute();

        // postBody() is called twice here, so it should return an equivalent body on each call.
        if (mMethodType.equals(METHOD_POST) && postBody() != null) {
            request.post(postBody());
        }

        if (mMethodType.equals(METHOD_DELETE)) {
            request.delete();
        }

        Request requestObj;
        // build() throws IllegalStateException when preExecute could not set a URL; that failure
        // goes to the executor with HTTP_CODE_ERROR and nothing is enqueued.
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
                e.printStackTrace();
                // Refused connections are reported with the same timeout code as socket timeouts,
                // and unresolvable hosts get their own code; any other IOException falls back to
                // HTTP_CODE_ERROR.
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
                // The Date header is read before the body, and the body can be read only once, so
                // it is kept in responseString for every branch below.
                RequestUtil.getDateFromHeader(response);
                String responseString = response.body().string();
                int responseCode = response.code();
                LogUtil.i(TAG, "HTTP Response: " + responseString);

                // A JSON array body counts as success whatever the HTTP status code.
                if (responseString.startsWith("[") && responseString.endsWith("]")) {
                    mExecutor.response(responseString, response.code());
                } else if (responseString.startsWith("{") && responseString.endsWith("}")) {
                    // A JSON object counts as an error only when it parses to an ErrorEntity that
                    // has both type and code; otherwise it passes through as data, so an object
                    // with no type field goes to response().
                    ErrorEntity errorEntity = GsonUtil.fromJson(responseString, ErrorEntity.class);
                    if (errorEntity == null
                            || !StringUtil.isStringValid(errorEntity.getType())
                            || !StringUtil.isStringValid(errorEntity.getCode())) {
                        //should deal with result string directly
                        mExecutor.response(responseString, responseCode);
                    } else {
                        // For the device limit subcode, the entity's value is parsed as an integer
                        // and handed to LoginActivity before the error is reported.
                        if ("device_limit_exceeded".equals(errorEntity.getSubcode())) {
                            LoginActivity.setDeviceLimitation(Integer.parseInt(errorEntity.getValue()));
                        }
                        // Server-reported errors always use HTTP_CODE_ERROR, not the actual HTTP
                        // status, and carry the entity's message text.
                        mExecutor.error(errorEntity.getMessage(), HTTP_CODE_ERROR);
                    }

                } else {
                    // A body that is neither an array nor an object falls back to the HTTP status:
                    // 2xx is data, and any other status becomes an error whose message is the raw
                    // body.
                    if (responseCode >= 200 && responseCode < 300) {
                        mExecutor.response(responseString, responseCode);
                    } else {
                        mExecutor.error(responseString, HTTP_CODE_ERROR);
                    }
                }
            }
        });
    }

    /**
     * Synchronous GET that blocks the calling thread until the body is read. Network failures
     * surface as IOException; a request that cannot be built is logged and the method returns
     * null.
     */
    public String fetchDataGetResponse() throws IOException {
        mMethodType = METHOD_GET;
        Request.Builder request = preExecute();
        if (mMethodType.equals(METHOD_POST) && postBody() != null) {
            request.post(postBody());
        }
        String responseString = null;

        try {
            Request requestObj = request.build();
            Response response = getOKHttpClient().newCall(requestObj).execute();
            RequestUtil.getDateFromHeader(response);
            responseString = response.body().string();
            LogUtil.i(TAG, "Response: " + responseString);
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, e.getMessage());
        }

        return responseString;
    }

    /**
     * Synchronous POST with the same contract as fetchDataGetResponse: IOException on network
     * failure, null when the request cannot be built.
     */
    public String fetchDataPostResponse() throws IOException {
        mMethodType = METHOD_POST;
        Request.Builder request = preExecute();
        if (mMethodType.equals(METHOD_POST) && postBody() != null) {
            request.post(postBody());
        }
        String responseString = null;

        try {
            Request requestObj = request.build();
            Response response = getOKHttpClient().newCall(requestObj).execute();
            RequestUtil.getDateFromHeader(response);
            responseString = response.body().string();
            LogUtil.i(TAG, "Response: " + responseString);
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, e.getMessage());
        }

        return responseString;
    }

    /**
     * Synchronous DELETE; delete() is applied unconditionally, so postBody() plays no part here.
     */
    public String fetchDataDeleteResponse() throws IOException {
        mMethodType = METHOD_DELETE;
        Request.Builder request = preExecute();
        request.delete();
        String responseString = null;

        try {
            Request requestObj = request.build();
            Response response = getOKHttpClient().newCall(requestObj).execute();
            RequestUtil.getDateFromHeader(response);
            responseString = response.body().string();
            LogUtil.i(TAG, "Response: " + responseString);
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, e.getMessage());
        }

        return responseString;
    }

    protected Request.Builder preExecute() {
        List<Pair> headerOther = preHeaders();

        List<Pair> headers = defaultHeaders();

        if (headerOther != null && headerOther.size() > 0) {
            headers.addAll(headerOther);
        }

        String httpURL =
                serverHost().getSchema() + serverHost().getHostUrl() + this.nameSuffix() + this.baseURL();

        if (StringUtil.isStringValid(query())) {
            httpURL = httpURL + "?" + query();
        }

        Request.Builder builder = new Request.Builder();

        for (Pair pair : headers) {
            builder.header(pair.getKey(), pair.getValue());
            LogUtil.i(TAG, pair.getKey());
        }

        // Print URL to console
        LogUtil.i(TAG, "httpURL: " + httpURL);

        // HttpUrl.parse returns null for a string it cannot parse, so the String overload is tried
        // next. If that also rejects the string, the builder has no URL and build() throws later.
        HttpUrl url = HttpUrl.parse(httpURL);

        if (url != null) {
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
     * The Date value is computed once and used both in the signature and in the Date header, so
     * the two always agree. A logged-in user's token is used when there is one, and the general
     * authorization value otherwise; an invalid token gives an empty Authorization header.
     */
    public List<Pair> defaultHeaders() {
        List<Pair> headers = new ArrayList();
        String authToken = "";

        if (UserManager.getInstance().getUser() != null) {
            authToken = Authorization.getInstance().getAuthorizationToken();
        } else {
            authToken = Authorization.getInstance().getAuthorization();
        }

        String networkType = NetworkManager.getInstance().getNetworkType();
        String dateHeader = DateUtil.formatGMTDate(RequestUtil.getCurrentCloudDate());

        if (StringUtil.isStringValid(authToken)) {
            headers.add(new Pair("Authorization", authToken));
        } else {
            headers.add(new Pair("Authorization", ""));
        }

        headers.add(new Pair("User-Agent", AppProperties.getDeviceUserAgent()));
        headers.add(new Pair("X-RPC-CLIENT-VERSION", RequestUtil.getClientVersionHeader()));

        // The signature is computed from the same authToken that is sent in Authorization.
        headers.add(new Pair("X-RPC-AUTHORIZATION", createRpcTokenHash(authToken, networkType, dateHeader)));

        headers.add(new Pair("Date", dateHeader));

        return headers;
    }

    /**
     * Signs the request by passing the method, host, path, query, date, client ID and lowercased
     * token to formStringToSign in this fixed order. The result is keyed with the selected
     * environment's secret through hashMac and Base64-encoded without line breaks. Elements 1 to 4
     * repeat the host, path, query and Date value used in preExecute and defaultHeaders. The
     * header value is the client ID, a colon, then the signature.
     */
    private String createRpcTokenHash(String authToken, String networkType, String dateHeader) {
        String signature = Base64.encodeToString(NetworkUtil.hashMac(RequestUtil.formStringToSign(
                new String[]{
                        /* 0 */ mMethodType,
                        /* 1 */ serverHost().getHostUrl(),
                        /* 2 */ nameSuffix() + baseURL(),
                        /* 3 */ StringUtil.isStringValid(query()) ? query() : "",
                        /* 4 */ dateHeader,
                        /* 5 */ CloudEnvironment.getSelectedEnvironment().getClientID(),
                        /* 6 */ (authToken != null && !authToken.isEmpty() ? "authorization:" + authToken.toLowerCase() : ""),
                        /* 7 */ null}),
                CloudEnvironment.getSelectedEnvironment().getSecret()), Base64.NO_WRAP);

        return CloudEnvironment.getSelectedEnvironment().getClientID() + ":" + signature;
    }
}
