/*
 * Deletes or unlinks one media item on the "media" host. The path places the item under its first
 * collection, or under root when it has none. The query carries an action word chosen from one of
 * three integer options. Both constructors reduce any unknown option to delete from all, so
 * query() always has an action word.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;

import java.util.ArrayList;
import java.util.List;

public class MediaDeleteRequest extends RPCloudRequest {

    //云删除
    public static final String KEY_DEL_FROM_ALL = "delete_from_all"; // Delete media item completely.
    public static final String KEY_DEL_RM_FROM_COLLECTION = "remove_from_collection"; // Remove item from a collection.
    public static final String KEY_DEL_ONLY_ORPHANS = "delete_only_orphans"; // Delete item which dont have any collection.
    public static final int OPTION_DELETE_FROM_ALL = 0;
    public static final int OPTION_REMOVE_FROM_GROUP = 1;
    public static final int OPTION_DELETE_ONLY_ORPHANS = 2;

    private CloudMediaInfo.MediaItem mMediaItem;
    /**
     * One of the three OPTION_ values, mapped to its KEY_ string by getActionType().
     */
    private int mActionType = OPTION_DELETE_FROM_ALL;

    public MediaDeleteRequest(CloudMediaInfo.MediaItem mediaItem, int actionType) {
        mMediaItem = mediaItem;
        // Unknown values such as 5 fall back to OPTION_DELETE_FROM_ALL.
        if(actionType == OPTION_DELETE_FROM_ALL || actionType == OPTION_REMOVE_FROM_GROUP
                || actionType == OPTION_DELETE_ONLY_ORPHANS) {
            mActionType = actionType;
        }else {
            mActionType = OPTION_DELETE_FROM_ALL;
        }
    }

    public MediaDeleteRequest(CloudMediaInfo.MediaItem mediaItem) {
        mMediaItem = mediaItem;
        mActionType = OPTION_DELETE_FROM_ALL;
    }

    @Override
    public String baseURL() {
        List<String> collections = mMediaItem.getCollectionIds();
        // Only the first collection id is used. For ids ["c1","c2"] and media id m9 the path is
        // "/media_info/c1/items/m9"; for a null or empty list it is "/media_info/root/items/m9".
        String parent = collections == null || collections.isEmpty() ? "/media_info/root" : "/media_info/" + collections.get(0);
        return parent + "/items/" + mMediaItem.getMediaId();
    }

    @Override
    public ServerHost serverHost() {
        return ServerHost.createHost("media");
    }

    @Override
    public String query() {
        // Example: OPTION_REMOVE_FROM_GROUP gives "action=remove_from_collection".
        return "action=" + getActionType(mActionType);
    }

    @Override
    public List<Pair> preHeaders() {
        List<Pair> pairs = new ArrayList<>();
        pairs.add(Pair.create("Accept", "application/json"));
        pairs.add(Pair.create("Content-Type", "application/json; charset=utf-8"));
        return pairs;
    }

    /**
     * Static, so callers can map an option without a request; an unknown option returns null.
     */
    public static String getActionType(int deleteOption) {
        String actionType = null;
        switch (deleteOption) {
            case OPTION_DELETE_FROM_ALL:
                actionType = KEY_DEL_FROM_ALL;
                break;
            case OPTION_REMOVE_FROM_GROUP:
                actionType = KEY_DEL_RM_FROM_COLLECTION;
                break;
            case OPTION_DELETE_ONLY_ORPHANS:
                actionType = KEY_DEL_ONLY_ORPHANS;
                break;
            default:
                break;
        }
        return actionType;
    }
}
