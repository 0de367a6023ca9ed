/*
 * Adds a plan to the current user by posting the JSON text of a PlanPostBody to the user's plans
 * path on the "users" host, with the "/v1" suffix. The body object is kept from the constructor
 * and serialized only when postBody() is called.
 */
package com.altarel.rpplayer.http.action.billing;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.billing.PlanPostBody;
import com.altarel.rpplayer.manager.UserManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class UserAddPlanRequest extends RPCloudRequest {
    //添加计划
    private PlanPostBody mPlanPostBody;

    public UserAddPlanRequest(PlanPostBody postBody) {
        mPlanPostBody = postBody;
    }

    @Override
    public ServerHost serverHost() {
        return ServerHost.createHost("users");
    }

    @Override
    public String baseURL() {
        // With user id 42 the path is "/users/42/plans"; UserManager must already hold a user.
        return "/users/" + UserManager.getInstance().getUser().getId() + "/plans";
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
    public RequestBody postBody() {
        // The PlanPostBody passed to the constructor must be non-null, since its toJsonString() is
        // called here.
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                mPlanPostBody.toJsonString());
    }

    @Override
    public String query() {
        return null;
    }
}
