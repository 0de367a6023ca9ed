/*
 * Fetches the logged-in account's own info from the "users" host through the fixed "/users/me"
 * path. Unlike the other user requests, it needs no id from UserManager.
 */
package com.altarel.rpplayer.http.action;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;

import java.util.ArrayList;
import java.util.List;

public class UserAccountInfoRequest extends RPCloudRequest {
    //用户账户信息
    @Override
    public ServerHost serverHost() {
        return ServerHost.createHost("users");
    }

    @Override
    public List<Pair> preHeaders() {
        List<Pair> pairs = new ArrayList<>();
        pairs.add(Pair.create("Accept", "application/json"));
        pairs.add(Pair.create("Content-Type", "application/json; charset=utf-8"));
        return pairs;
    }

    @Override
    public String baseURL() {
        return "/users/me";
    }

    @Override
    public String query() {
        return null;
    }
}
