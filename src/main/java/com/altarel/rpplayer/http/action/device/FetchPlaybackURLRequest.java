/*
 * Asks a PC device for an HLS playback URL of one media item. The path comes from the device's
 * first library with a valid base url. The bitrate cap is taken from the streaming preference, or
 * from the item itself when the preference is -1.
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.http.core.RPDeviceRequest;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.util.StringUtil;

import java.util.List;

public class FetchPlaybackURLRequest extends RPDeviceRequest {
    private DevicePingEntity mEntity;
    private DeviceMediaInfo.MediaInfo mMediaInfo;

    public FetchPlaybackURLRequest(DevicePingEntity info, DeviceMediaInfo.MediaInfo minfo) {
        super(info.getInstanceId(), info.getInstanceIp());
        mEntity = info;
        mMediaInfo = minfo;
    }

    @Override
    public String baseURL() {
        // Walks the libraries in order and uses the first valid base url. With base url B and id
        // 42 the result is B + "media_info/42/url". The result is null when no library has a valid
        // base url.
        String url = null;
        List<DevicePingEntity.Library> lst = mEntity.getLibraries();
        for(DevicePingEntity.Library l : lst) {
            if(StringUtil.isStringValid(l.getBaseUrl())) {
                url = l.getBaseUrl()+"media_info"+"/"+mMediaInfo.getId()+"/url";
                break;
            }
        }
        return url;
    }

    @Override
    public List<Pair> preHeaders() {
        return null;
    }

    @Override
    public String query() {
        // The preference defaults to 900. The value -1 means "use the item's own bitrate": with -1
        // stored and an item bitrate of 3000, the query carries max_bitrate=3000.
        long vbr = AppPref.getPref("VQ_STREAMING_FROM_PC", 900L);
        if(vbr == -1){
            vbr= mMediaInfo.getBitrate();
        }
        return "delivery_type="+"hls"+"&max_bitrate="+vbr+"&profile=mp4_h264_aac";
    }
}
