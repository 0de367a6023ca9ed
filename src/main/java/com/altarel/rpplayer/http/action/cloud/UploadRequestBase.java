/*
 * Common base for media-file upload calls. It routes requests to the "media" host with a "/v2"
 * name suffix, returns 30000 for the read, call and connection timeouts, and defaults to no extra
 * headers and no query. Callers pick the HTTP verb with setMethod before calling fetchResponse.
 * fetchResponse adds a POST body or a DELETE on top of the builder from preExecute, then runs the
 * call synchronously. buildByteRequestBody wraps a byte array as an octet-stream body for chunk
 * uploads.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

public abstract class UploadRequestBase extends RPCloudRequest {
    /**
     * Content type used for the init and commit JSON bodies.
     */
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType MEDIA_TYPE_OCT_STREAM = MediaType.parse("application/octet-stream");

    /**
     * This constructor is package-private, so only classes in this package can extend the base.
     */
    UploadRequestBase() {}

    @Override
    public ServerHost serverHost() {
        return ServerHost.createHost("media");
    }

    /**
     * set method type; anything other than POST or DELETE falls back to GET
     * @param methodType POST DELETE
     */
    public void setMethod(String methodType) {
        // Trimming and upper-casing make " post " match POST; a null argument throws
        // NullPointerException here.
        methodType = methodType.trim().toUpperCase();
        switch (methodType){
            case "DELETE":
                mMethodType = "DELETE";
                break;
            case "POST":
                mMethodType = "POST";
                break;
            default:
                // Any other value, such as "PUT" or an empty string, selects GET.
                mMethodType = "GET";
                break;
        }
    }

    public Response fetchResponse() throws IOException {
        Request.Builder builder = preExecute();
        // postBody is called twice, so a subclass that builds a new body on each call, as the
        // thumbnail request does, creates two bodies and sends the second; a null body skips post
        // and leaves the method as preExecute set it.
        if(mMethodType.equals("POST") && null != postBody()){
                builder = builder.post(postBody());
        }
        // DELETE is sent without a body even if postBody would return one.
        if(mMethodType.equals("DELETE")){
            builder = builder.delete();
        }
        Request request = builder.build();
        // execute blocks the calling thread, so on Android this must run off the main thread, and
        // the caller must close the returned Response.
        Response response = getOKHttpClient().newCall(request).execute();
        return response;
    }

    /**
     * The body sends the first size bytes of buffer and reports size as its length up front; if
     * size exceeds the buffer length, writeTo throws.
     */
    static public RequestBody buildByteRequestBody(byte[] buffer, int size){
        return new RequestBody() {
            @Override public MediaType contentType() {
                return MEDIA_TYPE_OCT_STREAM;
            }

            @Override
            public long contentLength() throws IOException {
                return size;
            }

            @Override public void writeTo(BufferedSink sink) throws IOException {
                sink.write(buffer, 0, size);
            }
        };
    }

    @Override
    public int getHttpClientReadTimeOut() {
        return 30000;
    }

    @Override
    public int getHttpClientCallTimeOut() {
        return 30000;
    }

    @Override
    public int getHttpClientConnectionTimeOut() {
        return 30000;
    }

    @Override
    public List<Pair> preHeaders() {
        return null;
    }

    @Override
    public String query() {
        return null;
    }

    @Override
    public String nameSuffix() {
        return "/v2";
    }
}
