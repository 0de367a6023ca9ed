/*
 * Addresses the signed-in user's own account at /users/me on the "users" host, with JSON Accept
 * and Content-Type headers. The class holds no state and sends no body. Nothing in this class sets
 * the HTTP verb.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;

import java.util.ArrayList;
import java.util.List;

public class UserAccountDeleteRequest extends RPCloudRequest {
    @Override
    public ServerHost serverHost() {
        // Unlike the other cloud calls here, this one goes to the "users" host.
        return ServerHost.createHost("users");
    }

    @Override
    public List<Pair> preHeaders() {
        List<Pair> pairList = new ArrayList<>();
        pairList.add( Pair.create("Accept","application/json"));
        pairList.add( Pair.create("Content-Type","application/json; charset=utf-8"));
        return pairList;
    }

    @Override
    public String baseURL() {
        // The path names no user id; it is the same for every account.
        return "/users/me";
    }

    @Override
    public String query() {
        return null;
    }

}
