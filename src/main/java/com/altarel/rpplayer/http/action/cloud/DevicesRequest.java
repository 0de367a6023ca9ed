/*
 * Fetches the current user's devices from "/users/<id>/devices", reading the id from UserManager
 * when the path is built; it overrides no host and returns no headers or query.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.manager.UserManager;

import java.util.List;

public class DevicesRequest extends RPCloudRequest {
    // 设备
    private static final String API_USERS = "/users";

    @Override
    public String baseURL() {
        String id = UserManager.getInstance().getUser().getId();
        return API_USERS + "/" + id + "/devices";
    }

    @Override
    public List<Pair> preHeaders() {
        return null;
    }

    @Override
    public String query() {
        return null;
    }
}
