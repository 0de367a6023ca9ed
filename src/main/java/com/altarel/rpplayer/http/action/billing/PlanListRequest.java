/*
 * Requests the list of plans of the googleplay type from a fixed system path, with JSON headers
 * and no query.
 */
package com.altarel.rpplayer.http.action.billing;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.manager.UserManager;

import java.util.ArrayList;
import java.util.List;

public class PlanListRequest extends RPCloudRequest {
    // 计划列表
    @Override
    public String baseURL() {
        String id = UserManager.getInstance().getUser().getId();
        // The returned path does not depend on the user; it is always
        // "/system/plans/type/googleplay".
        return "/system/plans" + "/type/googleplay";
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
