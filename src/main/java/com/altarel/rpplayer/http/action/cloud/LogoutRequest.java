/*
 * Logs out a user by addressing "/users/<id>/logout" with JSON headers, using an id handed in by
 * the caller instead of one read from UserManager.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.header.Pair;

import java.util.ArrayList;
import java.util.List;

public class LogoutRequest extends RPCloudRequest {
    //登出
    private static final String API_USERS = "/users";
    private static final String API_LOGOUT = "/logout";

    private final String mUserId;

    public LogoutRequest(String userId) {
        mUserId = userId;
    }

    @Override
    public String baseURL() {
        // With id 42 the path is "/users/42/logout"; a null id would give "/users/null/logout".
        return API_USERS + "/" + mUserId +  API_LOGOUT;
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
