/*
 * Shared base for the upload requests. It passes the device's instance ID and internal IP to the
 * parent request, roots every URL at the device's base URL plus media_files, and fixes all three
 * client timeouts. Subclasses append a path suffix in baseURL and supply query, headers and body.
 * The HTTP verb is chosen separately through setMethod and applied in fetchResponse, which runs
 * the call synchronously.
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.http.core.RPDeviceRequest;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.library.entity.PCDeviceInfo;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

public abstract class PCUploadRequestBase extends RPDeviceRequest
{

    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType MEDIA_TYPE_OCT_STREAM = MediaType.parse("application/octet-stream");

    public PCUploadRequestBase(PCDeviceInfo entity)
    {
        // entity must be non-null, since its getters run before anything else.
        super(entity.getInstanceID(), entity.getInterIP());

        mEntity = entity;
    }

    @Override
    public String baseURL()
    {
        return mEntity.getBaseURL() + "media_files";
    }

    public void setMethod(String method)
    {
        // The input is trimmed and upper-cased, so " post " selects POST. Anything other than POST
        // or DELETE falls back to GET, and a null argument throws NullPointerException.
        switch (method.trim().toUpperCase())
        {
            case "POST":
                mMethodType = "POST";
                break;

            case "DELETE":
                mMethodType = "DELETE";
                break;

            default:
                mMethodType = "GET";
                break;
        }


    }

    /**
     * Set by the constructor and read by baseURL for the device's base URL.
     */
    protected PCDeviceInfo mEntity = null;

    @Override
    public List<Pair> preHeaders()
    {
        return null;
    }

    @Override
    public int getHttpClientConnectionTimeOut()
    {
        return 30_000;
    }

    @Override
    public int getHttpClientReadTimeOut()
    {
        return 30_000;
    }

    @Override
    public int getHttpClientCallTimeOut()
    {
        return 30_000;
    }

    public Response fetchResponse() throws IOException
    {
        Request.Builder requestBuilder = preExecute();

        // postBody() is called twice. A subclass that builds a new body on each call produces two
        // instances, and only the second is attached.
        if(mMethodType.equals("POST") && postBody() != null) {
            requestBuilder.post(postBody());
        }

        // delete() with no arguments sends DELETE without a body.
        if(mMethodType.equals("DELETE")){
            requestBuilder.delete();
        }

        Request request = requestBuilder.build();

        // execute() blocks until a response or a timeout. The caller receives the OkHttp Response
        // and must close it.
        return getOKHttpClient().newCall(request).execute();
    }
}
