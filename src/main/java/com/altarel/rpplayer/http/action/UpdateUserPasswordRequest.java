/*
 * Builds the password change request for the current user, posting the old and new password to the
 * user's password update path. Both passwords are Base64 encoded once, in the constructor.
 * postBody() only places the stored strings into JSON.
 */
package com.altarel.rpplayer.http.action;

import android.util.Base64;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.manager.UserManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class UpdateUserPasswordRequest extends RPCloudRequest {
    // 更新密码
    private static final String API_USERS = "/users";
    private static final String API_REQ = "/password/update";

    /**
     * Hold Base64 text, not the raw passwords.
     */
    private String currentPassword = null, newPassword = null;

    public UpdateUserPasswordRequest(String currentPass, String newPass) {
        // Both arguments must be non-null because getBytes() is called on them. The bytes come
        // from the platform default charset, and NO_WRAP keeps the encoded text on one line with
        // no trailing newline.
        currentPassword = Base64.encodeToString(currentPass.getBytes(), Base64.NO_WRAP);
        newPassword = Base64.encodeToString(newPass.getBytes(), Base64.NO_WRAP);
    }

    @Override
    public String baseURL() {
        // With user id 42 the path is "/users/42/password/update".
        return API_USERS + "/" + UserManager.getInstance().getUser().getId() + API_REQ;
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
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("old_password", currentPassword);
            jsonObject.put("new_password", newPassword);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.get("application/json; charset=utf-8"),
                jsonObject.toString());
    }


    @Override
    public String query() {
        return null;
    }
}
