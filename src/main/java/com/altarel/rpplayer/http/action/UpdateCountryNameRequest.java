/*
 * Builds the request that sets the current user's country. The path is the logged-in user's own
 * resource, and the body nests the country inside a geolocation object. No query or extra headers
 * are sent.
 */
package com.altarel.rpplayer.http.action;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.util.StringUtil;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class UpdateCountryNameRequest extends RPCloudRequest {
    // 更新国家名
    private static final String API_USERS = "/users";
    /**
     * Country value placed in the body; for "FR", postBody() produces
     * {"geolocation":{"country":"FR"}}.
     */
    private String mCountry;

    public UpdateCountryNameRequest(String country) {
        mCountry = country;
    }

    @Override
    public String baseURL() {
        // Reads the user id each time the path is built, so UserManager must already hold a user;
        // id 42 gives "/users/42".
        return API_USERS + "/" + UserManager.getInstance().getUser().getId();
    }

    @Override
    public RequestBody postBody() {
        String JSONString = null;
        RequestBody body = null;
        try {
            JSONObject country = new JSONObject();
            country.put("country", mCountry);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("geolocation", country);
            JSONString = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The body is null if building the JSON threw or if StringUtil.isStringValid rejects the
        // string.
        body = StringUtil.isStringValid(JSONString) ? RequestBody.create(MediaType.get("application/json; charset=utf-8"), JSONString) : body;
        return body;
    }

    @Override
    public String query() {
        return null;
    }

    @Override
    public List<Pair> preHeaders() {
        return null;
    }
}
