/*
 * Builds the account-creation call to the users endpoint. preHeaders stores Basic credentials made
 * from the email and password on the shared Authorization singleton, then returns JSON Accept and
 * Content-Type headers. postBody serializes the names, credentials, device details and locale into
 * one JSON object. Because the credentials go into singleton state rather than into the returned
 * list, calling preHeaders changes authorization for anything that later reads that singleton.
 */
package com.altarel.rpplayer.http.action.cloud;

import android.util.Base64;

import com.altarel.rpplayer.config.AppProperties;
import com.altarel.rpplayer.http.core.Authorization;
import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.util.CloudUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Creates a new user account; the body carries the user's names, credentials and device details.
 */
public class SignUpRequest extends RPCloudRequest {
    private static final String API_USERS = "/users";
    private String firstName;
    private String lastName;
    private String email;
    private String password;

    public SignUpRequest(String first, String last, String email, String password) {
        this.email = email;
        this.password = password;
        this.firstName = first;
        this.lastName = last;
    }

    @Override
    public String query() {
        return null;
    }

    @Override
    public List<Pair> preHeaders() {
        Authorization.getInstance().setAuthorization(Authorization.AuthorizationType.Basic, Base64.encodeToString((email + ":" + password).getBytes(), Base64.NO_WRAP));
        List<Pair> preHeaders = new ArrayList<>();
        preHeaders.add(Pair.create("Accept", "application/json"));
        preHeaders.add(Pair.create("Content-Type", "application/json; charset=utf-8"));
        return preHeaders;
    }

    @Override
    public RequestBody postBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("first_name", firstName);
            jsonObject.put("last_name", lastName);
            // The email fills both the username and the email fields.
            jsonObject.put("username", email);
            jsonObject.put("email", email);
            // The password is also sent here, Base64-encoded, besides the Basic header value.
            jsonObject.put("password", Base64.encodeToString(password.getBytes(), Base64.NO_WRAP));
            jsonObject.put("device_id", AppProperties.getInstanceId());
            jsonObject.put("device_user_agent", AppProperties.getDeviceUserAgent());
            jsonObject.put("device_name", AppProperties.getDeviceName());
            jsonObject.put("locale", CloudUtil.getLanguage());
            // Every sign-up built by this class declares terms acceptance.
            jsonObject.put("tos_agree", true);

        } catch (Exception e) {
            e.printStackTrace();
        }
        String postJSON = jsonObject.toString();
        // MediaType.get throws on a malformed type string, where parse would return null.
        return RequestBody.create(MediaType.get("application/json; charset=utf-8"), postJSON);
    }

    @Override
    public String baseURL() {
        return API_USERS;
    }
}
