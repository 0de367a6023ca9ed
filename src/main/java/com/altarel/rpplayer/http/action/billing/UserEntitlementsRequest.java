/*
 * Reads the current user's entitlements from the "users" host with the "/v1" suffix and JSON
 * headers, sending no query.
 */
package com.altarel.rpplayer.http.action.billing;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.manager.UserManager;

import java.util.ArrayList;
import java.util.List;

public class UserEntitlementsRequest extends RPCloudRequest {
    // 用户权限
    @Override
    public ServerHost serverHost() {
        return ServerHost.createHost("users");
    }

    @Override
    public String baseURL() {
        // The id comes from UserManager each time the path is built, so a user must be loaded; id
        // 42 gives "/users/42/entitlements".
        String id = UserManager.getInstance().getUser().getId();
        return "/users/" + id + "/entitlements";
    }

    @Override
    public String nameSuffix() {
        return "/v1";
    }

    @Override
    public List<Pair> preHeaders() {
        List<Pair> pairs = new ArrayList<>();
        pairs.add(Pair.create("Accept", "application/json"));
        pairs.add(Pair.create("Content-Type", "application/json; charset=utf-8"));
        return pairs;
    }

    @Override
    public String query() {
        return null;
    }
}
