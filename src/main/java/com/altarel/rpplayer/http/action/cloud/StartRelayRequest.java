/*
 * Sends a start_relay message to one of the current user's devices by posting a fixed JSON body to
 * a path built from the user id and the device id. The user id is read from UserManager once, in
 * the constructor, so signing in or out later does not change the path of a request that already
 * exists.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.manager.UserManager;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class StartRelayRequest extends RPCloudRequest {
    private static final String API_USERS = "/users";
    private String mDeviceId;
    private String mUserId;

    public StartRelayRequest(String deviceID) {
        mDeviceId = deviceID;
        UserEntity user = UserManager.getInstance().getUser();
        // With no user, the id segment becomes "rpmnull"; device "d1" then gives
        // "/users/rpmnull/devices/d1/message".
        mUserId = user != null ? user.getId() : "rpmnull";
    }

    @Override
    public String query() {
        return null;
    }

    @Override
    public List<Pair> preHeaders() {
        return null;
    }

    @Override
    public String baseURL() {
        // User "u7" and device "d1" give "/users/u7/devices/d1/message".
        return API_USERS + "/" + mUserId + "/devices/" + mDeviceId + "/message";
    }

    @Override
    public RequestBody postBody() {
        // The message object is always empty; only message_type varies between message kinds.
        String postJSON = "{\"message_type\":\"start_relay\",\"message\":{}}";
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        return RequestBody.create(JSON, postJSON);
    }
}
