/*
 * Logs a user in by posting device details to "/users/login", with the email and password sent as
 * Basic credentials. Those credentials are written into the Authorization singleton from
 * preHeaders(), not at construction, so they are set when the headers are built.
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

public class LoginRequest extends RPCloudRequest {
    //登录
    private static final String API_USERS = "/users";
    private static final String API_LOGIN = "/login";

    private String email, password = null;

    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }

    @Override
    public String baseURL() {
        return API_USERS + API_LOGIN;
    }

    @Override
    public List<Pair> preHeaders() {
        // The credential is Base64 of "email:password" without line wrapping, encoded from the
        // platform default charset.
        Authorization.getInstance().setAuthorization(Authorization.AuthorizationType.Basic, Base64.encodeToString((email + ":" + password).getBytes(), Base64.NO_WRAP));
        List<Pair> pairs = new ArrayList<>();
        pairs.add(Pair.create("Accept", "application/json"));
        pairs.add(Pair.create("Content-Type", "application/json; charset=utf-8"));
        return pairs;
    }

    @Override
    public RequestBody postBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Device id, user agent, device name and locale come from AppProperties and CloudUtil
            // at the moment the body is built.
            jsonObject.put("device_id", AppProperties.getInstanceId());
            jsonObject.put("device_user_agent", AppProperties.getDeviceUserAgent());
            jsonObject.put("device_name", AppProperties.getDeviceName());
            jsonObject.put("locale", CloudUtil.getLanguage());
            // Terms agreement is always sent as true.
            jsonObject.put("tos_agree", true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"),
                jsonObject.toString());
        return body;
    }

    @Override
    public String query() {
        return null;
    }
}
