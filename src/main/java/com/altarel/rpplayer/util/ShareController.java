package com.altarel.rpplayer.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.library.entity.RealMediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

/**
 * Methods for sharing videos.
 */
public final class ShareController {

    /**
     * Share videos.
     *
     * @param itemsToShare  media files
     * @param activity  calling activity
     *
     * @throws IllegalArgumentException if itemsToShare is null or empty
     */
    public static void share(final @NonNull Set<RealMediaInfo> itemsToShare, final @NonNull Activity activity) {
        if( null == itemsToShare || itemsToShare.size() == 0 ) {
            throw new IllegalArgumentException("ShareController: itemsToShare - null or empty");
        }

        ArrayList<Uri> uriList = new ArrayList<Uri>();
        for(RealMediaInfo item : itemsToShare) {
            // Only video items are shared; others are skipped. If none are videos the list is
            // empty, and doShare then takes the multiple-send branch with nothing attached.
            if(item.getClipType() == RealMediaInfo.REALMEDIATYPE.REALMEDIAVIDEO) {
                // The authority must match the FileProvider declared as packageName + ".provider".
                // A file outside its configured paths makes getUriForFile throw
                // IllegalArgumentException.
                uriList.add(FileProvider.getUriForFile(activity,activity.getPackageName() + ".provider",new File(item.getClipUrl())));
            }
        }

        doShare(activity, uriList);
    }

    /**
     * Share videos.
     *
     * @param itemsToShare  file paths (i.e., fully qualified paths)
     * @param activity  calling activity
     *
     * @throws IllegalArgumentException if itemsToShare is null or empty
     */
    public static void shareWithPath(final @NonNull Set<String> itemsToShare, final @NonNull Activity activity) {
        if(null == itemsToShare || itemsToShare.size() == 0 ) {
            throw new IllegalArgumentException("ShareController-shareWithPath: itemsToShare - null or empty");
        }

        ArrayList<Uri> uriList = new ArrayList<Uri>();
        for(String item : itemsToShare) {
            // Every path is shared with no type filter, yet the intent is still typed as video.
            uriList.add(FileProvider.getUriForFile(activity,activity.getPackageName() + ".provider",new File(item)));
        }

        doShare(activity, uriList);
    }

    /**
     * Share implementation (share intent call goes here).
     *
     * @param activity  calling activity
     * @param uriList   list of uris
     */
    private static void doShare(final @NonNull Activity activity, final @NonNull ArrayList<Uri> uriList) {
        Intent shareIntent = new Intent();
        // A single item goes out as ACTION_SEND with one stream. Any other count uses
        // SEND_MULTIPLE with the list.
        if(uriList.size()==1){
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
        }else{
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uriList);
        }

        // setTypeAndNormalize lowercases the MIME type.
        shareIntent.setTypeAndNormalize("video/*");

        // The chooser is shown every time, even if the user already has a default share target.
        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_to)));
    }
}
