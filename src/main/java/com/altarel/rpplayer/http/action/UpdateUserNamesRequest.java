/*
 * Builds the request that updates the current user's first and last name, sending both as JSON
 * fields on the user's own path with JSON Accept and Content-Type headers.
 */
package com.altarel.rpplayer.http.action;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.manager.UserManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class UpdateUserNamesRequest extends RPCloudRequest {
    // 更新真实姓名
    private static final String API_USERS = "/users";
    private String mFirstName;
    private String mLastName;

    public UpdateUserNamesRequest(String firstName, String lastName) {
        mFirstName = firstName;
        mLastName = lastName;
    }

    @Override
    public String baseURL() {
        // The id is taken from the user held by UserManager each time the path is asked for, so a
        // user must be loaded first.
        return API_USERS + "/" + UserManager.getInstance().getUser().getId();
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
        // A null name leaves its key out, because org.json's put removes the key when given a null
        // value.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("first_name", mFirstName);
            jsonObject.put("last_name", mLastName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: "Ann" and "Lee" give a body with first_name "Ann" and last_name "Lee".
        return RequestBody.create(MediaType.get("application/json; charset=utf-8"),
                jsonObject.toString());
    }


    @Override
    public String query() {
        return null;
    }
}
