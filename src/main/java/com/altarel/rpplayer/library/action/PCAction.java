/*
 * Keeps a per-PC-instance media table in step with a device's media list and reads the rows back
 * as MediaInfo objects. syncData upserts each item, scoped by instance id and the current user,
 * and keeps the stored favorite flag. It then deletes that instance's rows missing from the list
 * and reports whether anything was written. query runs a sorted provider query, stores the cursor
 * under its uuId in mCursorMap, and converts each row. reQuery looks up that stored cursor, calls
 * its reQuery, and converts the rows again with the same column mapping, so both mappings must
 * change together.
 */
package com.altarel.rpplayer.library.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo.MediaInfo;
import com.altarel.rpplayer.library.db.RPCursor;
import com.altarel.rpplayer.library.provider.PCProvider;
import com.altarel.rpplayer.manager.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PCAction {

    private Context mContext;
    /**
     * Keyed by the uuId given to query; a later query with the same uuId replaces the entry, and
     * this class never removes entries.
     */
    private Map<String, RPCursor> mCursorMap;
    private PCProvider mPCProvider;

    private static PCAction instance;

    private PCAction(Context context) {
        mContext = context;
        mCursorMap = new HashMap<>();
        mPCProvider = PCProvider.getInstance(mContext);
    }

    /**
     * Synchronized on the class; only the first call's context is used.
     */
    public synchronized static PCAction getInstance(Context context) {
        if (instance == null)
            instance = new PCAction(context);
        return instance;
    }

    /**
     * Returns null until getInstance(Context) has run at least once.
     */
    public static PCAction getInstance() {
        return instance;
    }

    /**
     * Returns true if any row was inserted, updated or deleted. For example, a list equal to the
     * stored rows with the same MOD_DATE values returns false. A null list deletes every row of
     * this instance and user, and returns true only if such rows existed.
     */
    public boolean syncData(String instanceId, List<MediaInfo> list) {

        boolean needRefresh = false;

        // The user id is read on every call, so rows follow whoever is logged in at sync time.
        String userId = UserManager.getInstance(mContext).getUser().getId();

        Map<String, MediaInfo> mediaIDMap = new HashMap<>();

        for (int i = 0; list != null && i < list.size(); i++) {
            MediaInfo mediaItem = list.get(i);

            ContentValues contentValues = new ContentValues();
            contentValues.put("TITLE", mediaItem.getTitle());
            contentValues.put("FILE_NAME", mediaItem.getFileName());
            contentValues.put("FILE_SIZE", mediaItem.getFileSize());
            contentValues.put("FILE_FORMAT", mediaItem.getFileFormat());
            contentValues.put("FILE_PATH", mediaItem.getFilePath());
            contentValues.put("HEIGHT", mediaItem.getHeight());
            contentValues.put("WIDTH", mediaItem.getWidth());
            contentValues.put("BITRATE", mediaItem.getBitrate());
            contentValues.put("ROTATION", mediaItem.getRotation());
            contentValues.put("DURATION", mediaItem.getDuration());
            contentValues.put("VIDEO_FORMAT", mediaItem.getVideoFormat());
            contentValues.put("AUDIO_FORMAT", mediaItem.getAudioFormat());
            contentValues.put("MEDIA_ID", mediaItem.getId());
            contentValues.put("MEDIA_TYPE", mediaItem.getMediaType());
            contentValues.put("MIME_TYPE", mediaItem.getMimeType());
            contentValues.put("SOURCE", mediaItem.getSource());
            contentValues.put("SOURCE_ID", mediaItem.getSourceId());
            contentValues.put("ADD_DATE", mediaItem.getAddDate());
            contentValues.put("CREATE_DATE", mediaItem.getCreateDate());
            contentValues.put("MOD_DATE", mediaItem.getModDate());
            contentValues.put("DISPLAY_CREATE_DATE", mediaItem.getDisplayCreateDate());
            contentValues.put("DISPLAY_CREATE_DATE_SCORE", mediaItem.getDisplayCreateDateScore());
            contentValues.put("IMAGE_URL", mediaItem.getImageUrl());
            // New rows start as not favorite; an existing row's stored flag replaces this value
            // below.
            contentValues.put("FAVORITE_VIDEO", 0);
            contentValues.put("USER_ID", userId);
            // Ties the row to the device instance, so the same media id on two instances gives two
            // separate rows.
            contentValues.put("INSTANCE_ID", instanceId);

            // Records each incoming id for the deletion pass after the loop.
            mediaIDMap.put(mediaItem.getId(), mediaItem);

            RPCursor rpCursor = mPCProvider.queryByMediaId(instanceId, mediaItem.getId());

            if (rpCursor != null && rpCursor.getCount() > 0) {

                rpCursor.moveToFirst();

                long oldMod = rpCursor.getLong(rpCursor.getColumnIndex("MOD_DATE"));
                // Keeps the user's favorite flag across syncs.
                contentValues.put("FAVORITE_VIDEO", rpCursor.getInt(rpCursor.getColumnIndex("FAVORITE_VIDEO")));

                // Only a changed MOD_DATE triggers an update and a refresh; equal dates leave the
                // row and needRefresh unchanged.
                if (oldMod != mediaItem.getModDate()) {
                    mPCProvider.update(contentValues, instanceId, mediaItem.getId());
                    needRefresh = true;
                }
            } else {
                mPCProvider.insert(contentValues);
                needRefresh = true;
            }

            if (rpCursor != null && !rpCursor.isClosed()) {
                rpCursor.close();
            }

        }

        // Limited to this instance and user, so other devices' rows are never deleted here.
        Cursor cursor = mPCProvider.queryAll(instanceId, userId);
        // The count check keeps the do-while from reading a row of an empty cursor.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String videoID = cursor.getString(cursor.getColumnIndex("MEDIA_ID"));
                if (!mediaIDMap.containsKey(videoID)) {
                    mPCProvider.deleteByMediaID(videoID, instanceId);
                    needRefresh = true;
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return needRefresh;
    }

    /**
     * Sorting and filtering are done by PCProvider.query; this method only converts rows in cursor
     * order.
     */
    public List<MediaInfo> query(String uuId,String playerSortKey, String sortKey, boolean sortAsc, String userId) {

        RPCursor mPCCursor = PCProvider.getInstance(mContext).query(uuId, playerSortKey, sortKey, sortAsc, userId);

        // Stored before reading so that reQuery can later refresh this same cursor by uuId.
        mCursorMap.put(uuId, mPCCursor);

        List<MediaInfo> mList = new ArrayList<>();

        mPCCursor.moveToFirst();
        while (!mPCCursor.isAfterLast()){

            MediaInfo mediaInfo = new MediaInfo();

            mediaInfo.setId(mPCCursor.getString(mPCCursor.getColumnIndex("MEDIA_ID")));
            mediaInfo.setAddDate(mPCCursor.getLong(mPCCursor.getColumnIndex("ADD_DATE")));
            mediaInfo.setAudioFormat(mPCCursor.getString(mPCCursor.getColumnIndex("AUDIO_FORMAT")));
            mediaInfo.setBitrate(mPCCursor.getInt(mPCCursor.getColumnIndex("BITRATE")));
            mediaInfo.setCreateDate(mPCCursor.getLong(mPCCursor.getColumnIndex("CREATE_DATE")));
            mediaInfo.setDisplayCreateDate(mPCCursor.getLong(mPCCursor.getColumnIndex("DISPLAY_CREATE_DATE")));
            mediaInfo.setDisplayCreateDateScore(mPCCursor.getInt(mPCCursor.getColumnIndex("DISPLAY_CREATE_DATE_SCORE")));
            mediaInfo.setDuration(mPCCursor.getLong(mPCCursor.getColumnIndex("DURATION")));
            mediaInfo.setFileFormat(mPCCursor.getString(mPCCursor.getColumnIndex("FILE_FORMAT")));
            mediaInfo.setFileName(mPCCursor.getString(mPCCursor.getColumnIndex("FILE_NAME")));
            mediaInfo.setFilePath(mPCCursor.getString(mPCCursor.getColumnIndex("FILE_PATH")));
            mediaInfo.setFileSize(mPCCursor.getLong(mPCCursor.getColumnIndex("FILE_SIZE")));
            mediaInfo.setHeight(mPCCursor.getInt(mPCCursor.getColumnIndex("HEIGHT")));
            mediaInfo.setImageUrl(mPCCursor.getString(mPCCursor.getColumnIndex("IMAGE_URL")));
            // syncData never writes IS_ACCESSIBLE, so this value is whatever the table already
            // holds.
            mediaInfo.setIsAccessible(mPCCursor.getInt(mPCCursor.getColumnIndex("IS_ACCESSIBLE")));
            mediaInfo.setMediaType(mPCCursor.getString(mPCCursor.getColumnIndex("MEDIA_TYPE")));
            mediaInfo.setMimeType(mPCCursor.getString(mPCCursor.getColumnIndex("MIME_TYPE")));
            mediaInfo.setModDate(mPCCursor.getLong(mPCCursor.getColumnIndex("MOD_DATE")));
            mediaInfo.setRotation(mPCCursor.getInt(mPCCursor.getColumnIndex("ROTATION")));
            mediaInfo.setSource(mPCCursor.getString(mPCCursor.getColumnIndex("SOURCE")));
            mediaInfo.setSourceId(mPCCursor.getString(mPCCursor.getColumnIndex("SOURCE_ID")));
            mediaInfo.setTitle(mPCCursor.getString(mPCCursor.getColumnIndex("TITLE")));
            mediaInfo.setVideoFormat(mPCCursor.getString(mPCCursor.getColumnIndex("VIDEO_FORMAT")));
            mediaInfo.setWidth(mPCCursor.getInt(mPCCursor.getColumnIndex("WIDTH")));
            // Favorite is true only when the stored value is exactly 1; any other value reads as
            // false.
            mediaInfo.setFavorite(mPCCursor.getInt(mPCCursor.getColumnIndex("FAVORITE_VIDEO"))==1);

            mList.add(mediaInfo);
            mPCCursor.moveToNext();
        }

        mPCCursor.close();
        return mList;
    }

    /**
     * Returns null, not an empty list, when query was never called for this uuId, so callers must
     * check for null.
     */
    public List<MediaInfo> reQuery(String uuId){

        RPCursor rpCursor = mCursorMap.get(uuId);
        if (rpCursor == null){
            return  null;
        }
        // Refreshes the cursor stored by query before the rows are read again.
        rpCursor.reQuery();

        List<MediaInfo> mList = new ArrayList<>();

        rpCursor.moveToFirst();
        while (!rpCursor.isAfterLast()){

            MediaInfo mediaInfo = new MediaInfo();

            // Same column-to-field mapping as in query; a new column must be added in both places.
            mediaInfo.setId(rpCursor.getString(rpCursor.getColumnIndex("MEDIA_ID")));
            mediaInfo.setAddDate(rpCursor.getLong(rpCursor.getColumnIndex("ADD_DATE")));
            mediaInfo.setAudioFormat(rpCursor.getString(rpCursor.getColumnIndex("AUDIO_FORMAT")));
            mediaInfo.setBitrate(rpCursor.getInt(rpCursor.getColumnIndex("BITRATE")));
            mediaInfo.setCreateDate(rpCursor.getLong(rpCursor.getColumnIndex("CREATE_DATE")));
            mediaInfo.setDisplayCreateDate(rpCursor.getLong(rpCursor.getColumnIndex("DISPLAY_CREATE_DATE")));
            mediaInfo.setDisplayCreateDateScore(rpCursor.getInt(rpCursor.getColumnIndex("DISPLAY_CREATE_DATE_SCORE")));
            mediaInfo.setDuration(rpCursor.getLong(rpCursor.getColumnIndex("DURATION")));
            mediaInfo.setFileFormat(rpCursor.getString(rpCursor.getColumnIndex("FILE_FORMAT")));
            mediaInfo.setFileName(rpCursor.getString(rpCursor.getColumnIndex("FILE_NAME")));
            mediaInfo.setFilePath(rpCursor.getString(rpCursor.getColumnIndex("FILE_PATH")));
            mediaInfo.setFileSize(rpCursor.getLong(rpCursor.getColumnIndex("FILE_SIZE")));
            mediaInfo.setHeight(rpCursor.getInt(rpCursor.getColumnIndex("HEIGHT")));
            mediaInfo.setImageUrl(rpCursor.getString(rpCursor.getColumnIndex("IMAGE_URL")));
            mediaInfo.setIsAccessible(rpCursor.getInt(rpCursor.getColumnIndex("IS_ACCESSIBLE")));
            mediaInfo.setMediaType(rpCursor.getString(rpCursor.getColumnIndex("MEDIA_TYPE")));
            mediaInfo.setMimeType(rpCursor.getString(rpCursor.getColumnIndex("MIME_TYPE")));
            mediaInfo.setModDate(rpCursor.getLong(rpCursor.getColumnIndex("MOD_DATE")));
            mediaInfo.setRotation(rpCursor.getInt(rpCursor.getColumnIndex("ROTATION")));
            mediaInfo.setSource(rpCursor.getString(rpCursor.getColumnIndex("SOURCE")));
            mediaInfo.setSourceId(rpCursor.getString(rpCursor.getColumnIndex("SOURCE_ID")));
            mediaInfo.setTitle(rpCursor.getString(rpCursor.getColumnIndex("TITLE")));
            mediaInfo.setVideoFormat(rpCursor.getString(rpCursor.getColumnIndex("VIDEO_FORMAT")));
            mediaInfo.setWidth(rpCursor.getInt(rpCursor.getColumnIndex("WIDTH")));
            mediaInfo.setFavorite(rpCursor.getInt(rpCursor.getColumnIndex("FAVORITE_VIDEO"))==1);

            mList.add(mediaInfo);
            rpCursor.moveToNext();
        }

        rpCursor.close();

        return mList;
    }

}
