/*
 * Asks a PC device to download a web URL by posting JSON with title, url and download_quality to
 * media_files/request_download. The three constructors differ only in their defaults: leaving out
 * the title gives an empty string, and leaving out the quality stores null. postBody builds the
 * JSON anew on each call, so a null quality reads the stored preference at send time, not at
 * construction.
 */
package com.altarel.rpplayer.http.action.device.webdownload;

import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.http.core.RPDeviceRequest;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.library.entity.PCDeviceInfo;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class TriggerDownloadRequest extends RPDeviceRequest
{
    private PCDeviceInfo mEntity;
    private String mURL;
    private String mTitle;

    private DownloadQuality mQuality;

    public TriggerDownloadRequest(PCDeviceInfo entity, String url, String title, DownloadQuality quality)
    {
        super(entity.getInstanceID(), entity.getInterIP());
        mEntity = entity;
        mURL = url;
        mTitle = title;
        mQuality = quality;
    }

    public TriggerDownloadRequest(PCDeviceInfo entity, String url, String title)
    {
        super(entity.getInstanceID(), entity.getInterIP());
        mEntity = entity;
        mURL = url;
        mTitle = title;
        // A null quality defers the choice to the preference read inside postBody.
        mQuality = null;
    }

    public TriggerDownloadRequest(PCDeviceInfo entity, String url)
    {
        super(entity.getInstanceID(), entity.getInterIP());
        mEntity = entity;
        mURL = url;
        // An empty title is still sent as the "title" key, not omitted.
        mTitle = "";
        mQuality = null;
    }

    @Override
    public String baseURL()
    {
        return mEntity.getBaseURL() + "media_files" + "/" + "request_download";
    }

    @Override
    public String query()
    {
        return null;
    }

    @Override
    public RequestBody postBody()
    {
        RequestBody body = null;

        // The quality sent comes from mQuality when the caller gave one, else from the stored
        // preference, default 1.
        long webQuality = mQuality != null ? mQuality.value : AppPref.getPref("VQ_FROM_TAG_TO_DOWNLOAD", 1L);

        try
        {
            JSONObject jObject = new JSONObject();

            jObject.put("title", mTitle);
            jObject.put("url", mURL);
            jObject.put("download_quality", webQuality);

            // If a JSONException is thrown, body stays null and the request is built without a
            // body.
            body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jObject.toString());
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return body;
    }

    @Override
    public List<Pair> preHeaders()
    {
        return null;
    }

    /**
     * Quality levels sent as their integer value. Best and Last are aliases that copy the value of
     * another constant, so Best sends 0 and Last sends 3.
     */
    public enum DownloadQuality
    {
        First(0),

        Best(First),

        High(1),
        High720(2),

        Fastest(3),

        Last(Fastest);

        /**
         * This field is package-private, and postBody reads it directly.
         */
        int value;
        
        DownloadQuality(int v)
        {
            this.value = v;
        }

        /**
         * This copies another constant's value. It works only because First and Fastest are
         * declared, and so initialised, before the aliases that refer to them.
         */
        DownloadQuality(DownloadQuality quality)
        {
            this.value = quality.value;
        }
    }
}
