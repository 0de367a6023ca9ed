/*
 * Builds a request for one media item on a PC device whose JSON body holds only resume_offset. The
 * body is 0 with the two-argument constructor, or the given offset with the three-argument one.
 * The body is prepared once in the constructor and returned by postBody. A null device is allowed
 * and leads to the placeholder path "nulldevice".
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.http.core.RPDeviceRequest;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.util.StringUtil;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PCMetadataUpdateRequest extends RPDeviceRequest {
    private DevicePingEntity mEntity;
    private DeviceMediaInfo.MediaInfo mMediaInfo;
    /**
     * Built once in a constructor. It stays null if building the JSON fails, and postBody then
     * returns null.
     */
    private RequestBody requestBody;

    public PCMetadataUpdateRequest(DevicePingEntity info, DeviceMediaInfo.MediaInfo minfo) {
        // A null device passes the text "null" to the superclass for both id and ip, so building
        // this request does not throw.
        super(info!= null?info.getInstanceId():"null", info!=null?info.getInstanceIp():"null");
        mEntity = info;
        mMediaInfo = minfo;
        requestBody = null;
        try {
            JSONObject jsonObject = new JSONObject();
            // A resume offset of 0 is sent, the same body as the offset constructor gives when
            // called with 0.
            jsonObject.put("resume_offset", 0);
            String json =  jsonObject.toString();
            requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the constructor above, but sends the given offset. For example, 120 gives
     * {"resume_offset":120}.
     */
    public PCMetadataUpdateRequest(DevicePingEntity info, DeviceMediaInfo.MediaInfo minfo, int offset) {
        super(info!= null?info.getInstanceId():"null", info!=null?info.getInstanceIp():"null");
        mEntity = info;
        mMediaInfo = minfo;
        requestBody = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("resume_offset", offset);
            String json =  jsonObject.toString();
            requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String baseURL() {
        // A null device gives this fixed placeholder path instead of a library url.
        if(mEntity == null) {
            return "nulldevice";
        }

        String url = null;
        List<DevicePingEntity.Library> lst = mEntity.getLibraries();
        // For base url B and id 5 this gives B + "media_info/5" from the first valid library, or
        // null if there is none.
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

    @Override
    public String query() {
        return null;
    }

    @Override
    public RequestBody postBody() {
        // The same body instance, prepared in the constructor, is returned on each call.
        return requestBody;
    }
}
