/*
 * Lists the user's video media from the "media" host with the "/v2" suffix, choosing the sort
 * order in the query from an RPSortType. The start offset is stored and exposed through
 * getStart(), alongside the sort.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.ui.common.RPSortType;

import java.util.List;

public class CloudMediaInfoRequest extends RPCloudRequest {
    // 云媒体信息
    private int start = 0;
    /**
     * Both defaults are replaced by the constructor's values.
     */
    private RPSortType sort = RPSortType.NAME;

    public CloudMediaInfoRequest(int start, RPSortType sort) {
        this.start = start;
        this.sort = sort;
    }

    @Override
    public ServerHost serverHost() {
        return ServerHost.createHost("media");
    }

    public int getStart() {
        return start;
    }

    public RPSortType getSort() {
        return sort;
    }

    @Override
    public String baseURL() {
        return "/media_info";
    }

    @Override
    public String nameSuffix() {
        return "/v2";
    }

    @Override
    public List<Pair> preHeaders() {
        return null;
    }

    @Override
    public String query() {
        // Title ascending is the fallback for any sort value not matched below.
        String sortStr = "&sort=title,asc";
        switch (sort) {
            case DATE:
                sortStr = "&sort=add_date,desc";
                break;
            case LAST_PLAYED:
                sortStr = "&sort=access_date,desc";
                break;
            case NAME:
                sortStr = "&sort=title,asc";
                break;
            default:
                break;

        }
        // For DATE the query is
        // "media_type=video&place_data=true&results=my_media&sort=add_date,desc"; the sort string
        // starts with "&" so that it joins the fixed part directly.
        return "media_type=video&place_data=true&results=my_media"+sortStr;
    }
}
