/*
 * Builds a GET to the fixed path /transcode/stopsession with the session id as the sid parameter.
 * The static stopSession builds the request and sends it in one step. Any reply or error is only
 * logged.
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.core.RPDeviceRequest;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.util.List;

public class PCStopSessionRequest extends RPDeviceRequest {
    private DevicePingEntity mEntity;
    private String mSessionId;

    public PCStopSessionRequest(DevicePingEntity entity, String sessionId) {
        super(entity.getInstanceId(), entity.getInstanceIp());
        mEntity = entity;
        mSessionId = sessionId;
    }

    @Override
    public String baseURL() {
        // Unlike the library-based device requests, this path is fixed and does not use the
        // device's libraries.
        return "/transcode/stopsession";
    }

    @Override
    public List<Pair> preHeaders() {
        return null;
    }

    @Override
    public String query() {
        // The session id is appended without encoding. For example, "abc" gives "sid=abc".
        String query = "sid="+mSessionId;
        return query;
    }

    /**
     * Does nothing when the device is null or the session id is not valid, so callers can call it
     * without checking. Nothing is returned, and the outcome reaches no caller.
     */
    public static void stopSession( DevicePingEntity entity, String sessionId) {
        if(entity == null || !StringUtil.isStringValid(sessionId)) {
            return;
        }
        PCStopSessionRequest request = new PCStopSessionRequest(entity, sessionId);
        // Both callbacks only log the body or the error with its code. Nothing is retried.
        request.fetchDataByGet(new RPCoreRequest.Executor(){
            @Override
            public void response(String message, int code) {
                LogUtil.d("PcStopSession", "body:"+message+" code="+code);
            }

            @Override
            public void error(String msg, int code) {
                LogUtil.w("PcStopSession", "error msg:"+msg+" code="+code);
            }

        });
    }
}
