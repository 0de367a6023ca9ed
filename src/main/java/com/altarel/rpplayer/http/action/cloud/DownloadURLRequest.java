/*
 * Asks the "media" host for a download URL of one media item, picking the delivery profile in the
 * query. The first constructor decides at construction whether the file needs transcoding, from
 * the item's device type, container and codecs. query() then chooses between a Chromecast profile,
 * an mp4/h264/aac profile and the source file, and isTranscode() exposes the decision.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;

import java.util.List;

public class DownloadURLRequest extends RPCloudRequest {
    //下载URL
    private boolean mIsForChromeCast = false;
    private boolean mEnableTranscode = false;
    private boolean isVirtualCloud = false;

    public enum Preference {
        ORIGINAL, CLOUD_MP4
    }
    private CloudMediaInfo.MediaItem mMediaItem;
    private DownloadURLRequest.Preference mDownloadPreference;

    public DownloadURLRequest(CloudMediaInfo.MediaItem mediaItem) {
        mMediaItem = mediaItem;
        mDownloadPreference = DownloadURLRequest.Preference.ORIGINAL;
        // An item whose device type is "rpcloudt2d" is treated as virtual cloud, which skips the
        // transcode check and makes query() return null.
        isVirtualCloud = mediaItem.getDeviceType() != null && mediaItem.getDeviceType().equals("rpcloudt2d");
        // Must run after isVirtualCloud is set, since it returns early on that flag.
        checkTranscode();
    }

    public DownloadURLRequest(CloudMediaInfo.MediaItem mediaItem, boolean isForChromeCast) {
        mMediaItem = mediaItem;
        mDownloadPreference = DownloadURLRequest.Preference.ORIGINAL;
        // This constructor neither reads the device type nor runs checkTranscode(), so both flags
        // stay false and query() depends on the Chromecast flag alone.
        mIsForChromeCast = isForChromeCast;
    }

    private void checkTranscode() {
        CloudMediaInfo.MediaItem mediaItem = mMediaItem;
        if(isVirtualCloud){
            return;
        }

        String mediaType = mediaItem.getMediaType();
        if (mediaType.equals("hidden")) {
            mEnableTranscode = false;
            return;
        }

        String mediaContainer = mediaItem.getFileFormat();
        boolean isContainerMp4 = mediaContainer.toLowerCase().equals("mp4");
        String audioCodec = mediaItem.getAudioFormat();
        boolean isAudioCodecAac = (audioCodec != null ? audioCodec.toLowerCase() : "aac").equals("aac");
        String videoCodec = mediaItem.getVideoFormat();
        boolean isVideoCodecH264 = (videoCodec != null ? videoCodec.toLowerCase() : "h264").equals("h264");

        // A missing codec counts as compatible. For example, container "MKV" gives true even with
        // h264 and aac, while "mp4" with a null audio codec and video "H264" gives false.
        mEnableTranscode = !(isContainerMp4 && isAudioCodecAac && isVideoCodecH264);
    }

    @Override
    public String baseURL() {
        return "/media_info/" + mMediaItem.getMediaId() + "/url";
    }

    @Override
    public ServerHost serverHost() {
        return ServerHost.createHost("media");
    }

    @Override
    public String query() {
        if(isVirtualCloud){
            return null;
        }
        // Chromecast takes priority over the preference and the transcode flag. The default
        // ORIGINAL preference with no transcode falls through to the source format.
        if (mIsForChromeCast) {
            return "delivery_type=download&profile=mp4_h264_aac&target=chromecast";
        } else if (DownloadURLRequest.Preference.CLOUD_MP4 == mDownloadPreference || mEnableTranscode) {
            return "delivery_type=download&profile=mp4_h264_aac";
        }
        return "delivery_type=download&download_format=src";
    }

    public CloudMediaInfo.MediaItem getMediaItem() {
        return mMediaItem;
    }

    public boolean isTranscode() {
        return mEnableTranscode;
    }

    @Override
    public List<Pair> preHeaders() {
        return null;
    }
}
