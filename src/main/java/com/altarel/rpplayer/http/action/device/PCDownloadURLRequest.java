/*
 * Builds the URL request for one media item on a PC device. The query picks the delivery mode: HLS
 * for casting when progressive download is not suited, an mp4/h264/aac transcoded download, or the
 * source file. The transcode flag is worked out once, in the two-argument constructor. The device
 * and the item can be read back through getters.
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.http.core.RPDeviceRequest;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.util.StringUtil;

import java.util.List;

public class PCDownloadURLRequest extends RPDeviceRequest {
    private DevicePingEntity mEntity;
    private DeviceMediaInfo.MediaInfo mMediaInfo;
    /**
     * Only the two-argument constructor sets this, through checkTranscode. The cast constructor
     * leaves it false.
     */
    private boolean mEnableTranscode = false;
    /**
     * True only through the three-argument constructor. It is read only in query.
     */
    private boolean mForCast = false;

    public PCDownloadURLRequest(DevicePingEntity info, DeviceMediaInfo.MediaInfo minfo) {
        super(info.getInstanceId(), info.getInstanceIp());
        mEntity = info;
        mMediaInfo = minfo;
        // The transcode decision is made once here from the item's formats. A later change to the
        // item is not seen by query.
        checkTranscode();
    }

    /**
     * This constructor does not call checkTranscode, so isTranscode returns false and query can
     * give only the HLS or the source form.
     */
    public PCDownloadURLRequest(DevicePingEntity info, DeviceMediaInfo.MediaInfo minfo, boolean forCast) {
        super(info.getInstanceId(), info.getInstanceIp());
        mEntity = info;
        mMediaInfo = minfo;
        this.mForCast = forCast;
    }

    /**
     * Transcoding is needed unless the container is mp4, the audio is aac and the video is h264,
     * compared without regard to case. A missing audio or video format counts as aac or h264, but
     * getFileFormat must not be null. For example, mkv/aac/h264 needs a transcode, while MP4 with
     * null formats does not.
     */
    private void checkTranscode() {
        DeviceMediaInfo.MediaInfo info = mMediaInfo;
        String container = info.getFileFormat().toLowerCase();
        boolean isContainerMP4 = container.equals("mp4");

        String audio = info.getAudioFormat();
        if(audio == null) {
            audio = "aac";
        }
        else {
            audio = audio.toLowerCase();
        }
        boolean isAudioAAC =  audio.equals("aac");

        String video = info.getVideoFormat();
        if(video == null) {
            video = "h264";
        }
        else {
            video = video.toLowerCase();
        }
        boolean isVideoH264 = video.equals("h264");

        mEnableTranscode = !isContainerMP4 || !isAudioAAC || !isVideoH264;
    }

    public DevicePingEntity getDevice() {
        return mEntity;
    }

    public DeviceMediaInfo.MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    @Override
    public String baseURL() {
        // Same library lookup as the other device requests: the first valid base url gives B +
        // "media_info/<id>/url", and the result is null if there is none.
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

    /**
     * Returns true only when the container is mp4, mkv or mov, the audio is aac, opus or mp3 (null
     * counts as aac), and the video is h264, vp9 or vp8 (null counts as h264). For example,
     * webm/opus/vp9 fails on the container.
     */
    private boolean isPDBetterThanHLS(DeviceMediaInfo.MediaInfo info) {
        String container = info.getFileFormat().toLowerCase();
        boolean isContainerMPK = container.equals("mp4") || container.equals("mkv") || container.equals("mov");

        String audio = info.getAudioFormat();
        if(audio == null) {
            audio = "aac";
        }
        else {
            audio = audio.toLowerCase();
        }
        boolean isAAC =  audio.equals("aac");
        boolean isOpus = audio.equals("opus");
        boolean isMp3 = audio.equals("mp3");
        boolean isAudioPDSptd = isAAC || isOpus || isMp3;

        String video = info.getVideoFormat();
        if(video == null) {
            video = "h264";
        }
        else {
            video = video.toLowerCase();
        }
        boolean isH264 = video.equals("h264");
        boolean isVP9 = video.equals("vp9");
        boolean isVP8 = video.equals("vp8");
        boolean isVideoPDSptd = isH264 || isVP9 || isVP8;

        boolean pdp = isContainerMPK && isAudioPDSptd && isVideoPDSptd;

        return pdp;
    }

    @Override
    public String query() {
        // Same bitrate rule as FetchPlaybackURLRequest: default 900, and -1 means the item's own
        // bitrate. The value is only used in the HLS branch.
        long vbr = AppPref.getPref("VQ_STREAMING_FROM_PC", 900L);
        if(vbr == -1){
            vbr = mMediaInfo.getBitrate();
        }
        String q ;
        // The cast check comes first. A cast request for an mkv/aac/h264 file passes
        // isPDBetterThanHLS, and because its transcode flag is false it falls through to the
        // source branch.
        if(mForCast && !isPDBetterThanHLS(mMediaInfo)) {
            q = "hls"+"&max_bitrate="+vbr+"&profile=mp4_h264_aac";
            q = "delivery_type="+q;
        }
        else if(mEnableTranscode) {
            // Gives "delivery_type=download&profile=mp4_h264_aac". No bitrate cap is sent here.
            q = "download&profile=mp4_h264_aac";
            q = "delivery_type="+q;
        }
        else {
            q="src" ;
            // Gives "delivery_type=download&download_format=src", the file as stored.
            q = "delivery_type="+"download"+"&download_format="+q;
        }


        return q;
    }

    /**
     * Reports the flag fixed at construction, so a caller can know whether the download will be
     * transcoded.
     */
    public boolean isTranscode() {
        return mEnableTranscode;
    }
}
