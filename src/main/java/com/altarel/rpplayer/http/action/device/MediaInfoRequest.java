/*
 * Lists the video media on a PC device. The path is built from the first library with a valid base
 * url, and the query sorts by the chosen RPSortType while keeping only active items.
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.http.core.RPDeviceRequest;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.ui.common.RPSortType;
import com.altarel.rpplayer.util.StringUtil;

import java.util.List;

public class MediaInfoRequest extends RPDeviceRequest {
    private DevicePingEntity mEntity;
    /**
     * The DATE default is overwritten by the constructor, so it does not stay in effect when
     * another sort is passed in.
     */
    private RPSortType sort = RPSortType.DATE;
    public MediaInfoRequest(DevicePingEntity info, RPSortType sort) {
        super(info.getInstanceId(), info.getInstanceIp());
        mEntity = info;
        this.sort = sort;
    }

    @Override
    public String baseURL() {
        // The first library in list order with a valid base url wins. The result is null if there
        // is none.
        String url = null;
        List<DevicePingEntity.Library> lst = mEntity.getLibraries();
        for(DevicePingEntity.Library l : lst) {
            if(StringUtil.isStringValid(l.getBaseUrl())) {
                url = l.getBaseUrl()+"media_info";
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
        String sortStr;
        // NAME sorts by title ascending, and LAST_PLAYED by access date descending. DATE and any
        // other value sort by add date, newest first.
        switch (sort){
            case NAME:
                sortStr = "&sort=title,asc";
                break;
            case DATE:
                sortStr = "&sort=add_date,desc";
                break;
            case LAST_PLAYED:
                sortStr = "&sort=access_date,desc";
                break;
            default:
                sortStr = "&sort=add_date,desc";
        }
        // For example, NAME gives "media_type=video&sort=title,asc&status=active&v=1". sortStr
        // already starts with "&", so no separator is added here.
        return "media_type=video"+sortStr+"&status=active&v=1";
    }

    /**
     * Returns the sort this request was built with, so a caller can tell which ordering a result
     * belongs to.
     */
    public RPSortType getSort() {
        return sort;
    }
}
