/*
 * Queries media_info on a pinged device, using the first of its libraries that has a valid base
 * URL. The fixed query asks for one active video, starting at index 0.
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.http.core.RPDeviceRequest;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.util.StringUtil;

import java.util.List;

public class PCUserStatusRequest extends RPDeviceRequest
{
    private DevicePingEntity mEntity;

    public PCUserStatusRequest(DevicePingEntity entity)
    {
        super(entity.getInstanceId(), entity.getInstanceIp());

        mEntity = entity;
    }

    @Override
    public String baseURL()
    {
        // Libraries are scanned in list order, and the first valid base URL wins. An empty list,
        // or one with no valid URL, returns null.
        for (DevicePingEntity.Library lib : this.mEntity.getLibraries())
        {
            if (StringUtil.isStringValid(lib.getBaseUrl()))
            {
                return lib.getBaseUrl() + "media_info";
            }
        }
        return null;
    }

    @Override
    public List<Pair> preHeaders()
    {
        return null;
    }

    @Override
    public String query()
    {
        // start=0 with count=1 limits the result to a single item.
        return "start=0&count=1&media_type=video&status=active&v=1";
    }
}
