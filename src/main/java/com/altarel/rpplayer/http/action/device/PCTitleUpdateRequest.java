/*
 * Builds a request that sends a new title for one media item on a PC device, as a JSON body. The
 * path is the item path under the first library with a valid base url, and the host is overridden
 * to the "media" host.
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.http.core.RPDeviceRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.util.StringUtil;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PCTitleUpdateRequest extends RPDeviceRequest {

    private DevicePingEntity mEntity;
    private DeviceMediaInfo.MediaInfo mMediaInfo;
    private String mTitle;

    public PCTitleUpdateRequest(DevicePingEntity info, DeviceMediaInfo.MediaInfo minfo, String title) {
        super(info.getInstanceId(), info.getInstanceIp());
        mEntity = info;
        mMediaInfo = minfo;
        mTitle = title;
    }

    @Override
    public String baseURL() {
        // For base url B and id 9 this gives B + "media_info/9", or null when no library has a
        // valid base url.
        String url = null;
        List<DevicePingEntity.Library> lst = mEntity.getLibraries();
        for(DevicePingEntity.Library l : lst) {
            if(StringUtil.isStringValid(l.getBaseUrl())) {
                url = l.getBaseUrl()+"media_info"+"/"+mMediaInfo.getId();
                break;
            }
        }
        return url;
    }

    @Override
    public List<Pair> preHeaders() {
        return null;
    }

    /**
     * This is the only device request shown here that overrides the host, pointing it at "media".
     */
    @Override
    public ServerHost serverHost() {
        return ServerHost.createHost("media");
    }

    @Override
    public String query() {
        return null;
    }

    @Override
    public RequestBody postBody() {
        // The body is built again on each call from the current title. If JSON building fails, the
        // error is only printed and null is returned.
        RequestBody requestBody = null;
        try {
            JSONObject jsonObject = new JSONObject();
            // In org.json, putting a null value removes the key, so a null title gives an empty
            // object "{}".
            jsonObject.put("title", mTitle);
            String json =  jsonObject.toString();
            requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestBody;
    }
}
