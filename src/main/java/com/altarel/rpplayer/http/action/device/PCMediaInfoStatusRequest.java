/*
 * Asks a PC device for its media status. The path is built from the first library with a valid
 * base url, with "media_info/status" appended, and there is no query and no pre-headers.
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.http.core.RPDeviceRequest;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.util.StringUtil;

import java.util.List;

public class PCMediaInfoStatusRequest extends RPDeviceRequest {
    private DevicePingEntity mEntity;

    public PCMediaInfoStatusRequest(DevicePingEntity info) {
        super(info.getInstanceId(), info.getInstanceIp());
        mEntity = info;
    }

    @Override
    public String baseURL() {
        String url = null;
        // Unlike the other device requests here, this checks for a null device and a null library
        // list. In both cases it returns a null url instead of throwing.
        if(mEntity != null && mEntity.getLibraries() != null) {
            List<DevicePingEntity.Library> lst = mEntity.getLibraries();
            for (DevicePingEntity.Library l : lst) {
                if (StringUtil.isStringValid(l.getBaseUrl())) {
                    // For base url B this gives B + "media_info/status".
                    url = l.getBaseUrl() + "media_info" + "/status";
                    break;
                }
            }
        }

        return url;
    }

    @Override
    public String query() {
        return null;
    }

    @Override
    public List<Pair> preHeaders() {
        return null;
    }
}
