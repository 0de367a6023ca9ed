/*
 * Builds a request against the path of one item in a PC device's library root. The action name
 * comes from MediaDeleteRequest.getActionType, and JSON Accept and Content-Type headers are sent.
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.http.action.cloud.MediaDeleteRequest;
import com.altarel.rpplayer.http.core.RPDeviceRequest;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class PCMediaDeleteRequest extends RPDeviceRequest {
    private DevicePingEntity mEntity;
    private DeviceMediaInfo.MediaInfo mMediaInfo;
    /**
     * Nothing in this class changes this value, so query always passes 0 to
     * MediaDeleteRequest.getActionType.
     */
    private int mActionType = 0;

    public PCMediaDeleteRequest(DevicePingEntity entity, DeviceMediaInfo.MediaInfo info) {
        super(entity.getInstanceId(), entity.getInstanceIp());
        mEntity = entity;
        mMediaInfo = info;
    }

    @Override
    public String baseURL() {
        // For base url B and item id 7 this gives B + "media_info/root/items/7", taken from the
        // first library with a valid base url. It is null when there is none.
        String url = null;
        List<DevicePingEntity.Library> lst = mEntity.getLibraries();
        for(DevicePingEntity.Library l : lst) {
            if(StringUtil.isStringValid(l.getBaseUrl())) {
                url = l.getBaseUrl()+"media_info/root/items/"+ mMediaInfo.getId();
                break;
            }
        }
        return url;
    }

    @Override
    public String query() {
        String query = "action="+ MediaDeleteRequest.getActionType(mActionType);
        return query;
    }

    @Override
    public List<Pair> preHeaders() {
        // A new list is built on each call, holding two headers: Accept first, then Content-Type.
        List<Pair> headers = new ArrayList<>();
        Pair h = Pair.create("Accept","application/json");
        headers.add(h);
        Pair h1 = Pair.create("Content-Type","application/json; charset=utf-8");
        headers.add(h1);
        return headers;
    }
}
