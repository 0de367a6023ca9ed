/*
 * Mirrors a list of cloud media items into the cloud table for the current user. Each item becomes
 * a ContentValues row. The row is inserted when its media id is unknown, or updated when MOD_DATE
 * changed, and the stored FAVORITE_VIDEO flag is kept in both cases. A second pass then deletes
 * this user's rows whose MEDIA_ID is not in the list. The user id is read once in the constructor,
 * so the shared instance keeps the id of the user who was logged in when it was first created.
 */
package com.altarel.rpplayer.library.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.altarel.rpplayer.http.pojo.CloudMediaInfo.MediaItem;
import com.altarel.rpplayer.library.db.RPCursor;
import com.altarel.rpplayer.library.provider.CloudProvider;
import com.altarel.rpplayer.manager.UserManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudAction {

    private Context mContext;

    private CloudProvider mCloudProvider;

    /**
     * Captured at construction and never refreshed, so it scopes every insert and the deletion
     * query.
     */
    private String mUserId;

    private static CloudAction instance;

    private CloudAction(Context context) {

        mContext = context;

        mCloudProvider = CloudProvider.getInstance(mContext);

        UserManager manager = UserManager.getInstance(mContext);
        mUserId = manager.getUser().getId();
    }

    /**
     * Synchronized on the class, so the first caller's context creates the only instance.
     */
    public synchronized static CloudAction getInstance(Context context) {

        if (instance == null) {
            instance = new CloudAction(context);
        }

        return instance;
    }

    /**
     * Returns null until getInstance(Context) has run at least once.
     */
    public static CloudAction getInstance() {
        return instance;
    }

    /**
     * A null or empty list skips the upsert loop and leaves mediaIDMap empty, so the deletion pass
     * removes every row of this user. If a media id appears twice, both items are written and the
     * map holds the last one.
     */
    public void syncData(List<MediaItem> list) {

        String mediaId = null;

        Map<String, MediaItem> mediaIDMap = new HashMap<>();

        for (int i = 0; list != null && i < list.size(); ++i) {
            MediaItem mediaItem = list.get(i);

            ContentValues contentValues = new ContentValues();
            contentValues.put("TITLE", mediaItem.getTitle());
            contentValues.put("FILE_NAME", mediaItem.getFileName());
            contentValues.put("FILE_SIZE", mediaItem.getFileSize());
            contentValues.put("FILE_FORMAT", mediaItem.getFileFormat());
            contentValues.put("STATUS", mediaItem.getStatus());
            contentValues.put("TYPE", mediaItem.getType());
            contentValues.put("HEIGHT", mediaItem.getHeight());
            contentValues.put("WIDTH", mediaItem.getWidth());
            contentValues.put("BITRATE", mediaItem.getBitrate());
            contentValues.put("ROTATION", mediaItem.getRotation());
            contentValues.put("DURATION", mediaItem.getDuration());
            contentValues.put("VIDEO_FORMAT", mediaItem.getVideoFormat());
            contentValues.put("AUDIO_FORMAT", mediaItem.getAudioFormat());
            contentValues.put("MEDIA_ID", mediaItem.getMediaId());
            contentValues.put("MEDIA_TYPE", mediaItem.getMediaType());
            contentValues.put("SOURCE", mediaItem.getSource());
            contentValues.put("SOURCE_ID", mediaItem.getSourceId());
            contentValues.put("RESUME_OFFSET", mediaItem.getResumeOffset());
            contentValues.put("MEDIA_OWNER_ID", mediaItem.getMediaOwnerId());
            contentValues.put("ACCESS_DATE", mediaItem.getAccessDate());
            contentValues.put("ADD_DATE", mediaItem.getAddDate());
            contentValues.put("MOD_DATE", mediaItem.getModDate());
            contentValues.put("CREATE_DATE", mediaItem.getCreateDate());
            contentValues.put("DISPLAY_CREATE_DATE", mediaItem.getDisplayCreateDate());
            contentValues.put("DISPLAY_CREATE_DATE_SCORE", mediaItem.getDisplayCreateDateScore());
            contentValues.put("IMAGE_BASE_PATH", mediaItem.getImageBasePath());
            contentValues.put("IMAGE_URL", mediaItem.getImageUrl());
            // New rows start as not favorite; for an existing row this value is overwritten below
            // with the stored flag.
            contentValues.put("FAVORITE_VIDEO", 0);
            contentValues.put("USER_ID", mUserId);

            mediaId = mediaItem.getMediaId();
            // Every incoming id is recorded here; the deletion pass after the loop keeps only the
            // rows found in this map.
            mediaIDMap.put(mediaId, mediaItem);

            contentValues.put("DEFAULT_VIDEO", (mediaItem.isDefaultVideo() ? 1 : 0));

            // Joins the image file names with "|"; for example, ["a.jpg","b.jpg"] becomes
            // "a.jpg|b.jpg". A null or empty list yields an empty string.
            StringBuffer stringBuffer = new StringBuffer();
            for (int j = 0; mediaItem.getImageFiles() != null && j < mediaItem.getImageFiles().size(); ++j) {
                if (j > 0) {
                    stringBuffer.append("|");
                }
                stringBuffer.append(mediaItem.getImageFiles().get(j));
            }
            contentValues.put("IMAGE_FILES", stringBuffer.toString());

            stringBuffer = new StringBuffer();
            for (int j = 0; mediaItem.getImageOverlayFiles() != null && j < mediaItem.getImageOverlayFiles().size(); ++j) {
                if (j > 0) {
                    stringBuffer.append("|");
                }
                stringBuffer.append(mediaItem.getImageOverlayFiles().get(j));
            }
            contentValues.put("IMAGE_OVERLAY_FILES", stringBuffer.toString());

            RPCursor rpCursor = mCloudProvider.queryByMediaId(mediaItem.getMediaId());
            if (rpCursor != null && rpCursor.getCount() > 0) {

                rpCursor.moveToFirst();
                long oldMod = rpCursor.getLong(rpCursor.getColumnIndex("MOD_DATE"));
                // Carries the locally stored favorite flag into the update, so a sync never clears
                // what the user marked.
                contentValues.put("FAVORITE_VIDEO", rpCursor.getInt(rpCursor.getColumnIndex("FAVORITE_VIDEO")));

                // Updates only when MOD_DATE differs. With stored 100 and incoming 100, the row is
                // left untouched even if other fields changed.
                if (oldMod != mediaItem.getModDate()) {
                    mCloudProvider.update(contentValues, mediaItem.getMediaId());
                }
            } else {
                mCloudProvider.insert(contentValues);
            }

            if (rpCursor != null && !rpCursor.isClosed()) {
                rpCursor.close();
            }
        }

        // Deletion pass over all rows of this user, run after the upserts so that newly inserted
        // ids are also in mediaIDMap.
        Cursor cursor = mCloudProvider.queryAll(mUserId);

        // The count check keeps the do-while from reading a row of an empty cursor.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String videoID = cursor.getString(cursor.getColumnIndex("MEDIA_ID"));
                if (!mediaIDMap.containsKey(videoID)) {
                    mCloudProvider.deleteByMediaID(videoID);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
    }

}
