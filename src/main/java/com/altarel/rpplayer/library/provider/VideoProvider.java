/*
 * Keeps a local SQLite "Video" table in step with the Android MediaStore video collection and
 * answers the app's video queries from it. One shared instance, obtained through getInstance, owns
 * a writable database opened in the constructor, and every query, insert, update and delete runs
 * on it. migration first drops rows whose file or MediaStore entry is gone (through
 * removeInvalid), then walks every MediaStore video and inserts or updates the row with the same
 * path. Query methods hand back open Cursors that the caller must close. The keyword, folder and
 * favorite queries build their WHERE text by concatenation, with escapeQuotes doubling quotes in
 * user text.
 */
package com.altarel.rpplayer.library.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.MediaStore;
import android.util.Log;

import com.altarel.rpplayer.util.DateUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.io.File;

public class VideoProvider extends BaseProvider {
    private final static String TAG = "VideoProvider";
    private Context mContext;

    /**
     * Shared instance, created lazily by getInstance and kept for the life of the process together
     * with its database handle.
     */
    private static VideoProvider instance = null;

    private SQLiteDatabase sqLiteDatabase;

    /**
     * Double-checked creation under the class lock. If no instance exists yet and context is null,
     * this returns null, so early callers must pass a context.
     */
    public static VideoProvider getInstance(Context context){
        if(instance == null  && context != null) {
            synchronized (VideoProvider.class) {
                if(instance == null) {
                    instance = new VideoProvider(context);
                }
            }
        }

        return instance;
    }

    /**
     * Opens the database once. Every other method uses sqLiteDatabase, so the constructor must
     * finish before any query runs.
     */
    private VideoProvider(Context context) {
        mContext = context;

	    DBHelper dbHelper = new DBHelper(context, null);
	    sqLiteDatabase = dbHelper.getWritableDatabase();
    }

	/**
	 * Reads a long column and falls back to 0 when the value is SQL NULL or anything throws, for
	 * example a missing column whose index is -1. Callers therefore see 0 rather than an
	 * exception.
	 */
	private long getLong(Cursor cursor, String fieldName){
		int cursorIndex = -1;
		long ret = 0;
		try{
			cursorIndex = cursor.getColumnIndex(fieldName);
			if (!cursor.isNull(cursorIndex)){
				ret = cursor.getLong(cursorIndex);
			}
		} catch (Throwable e){
			Log.e(TAG,"cursor index=" + cursorIndex + " e:" + e.getMessage());
		}
		return ret;
	}

    /**
     * Order matters here: stale rows are removed before the MediaStore scan, so that the path
     * lookups below only see rows that still exist. Any IllegalState, IllegalArgument or SQLite
     * exception in that setup phase, or a null MediaStore cursor, ends the migration without
     * scanning.
     */
    @Override
    public void migration() {
	    Cursor cursor = null;

	    try {
		    //fix wrong data in Video table if the video have been deleted, but the data is still in the table.
		    removeInvalid();

		    cursor = queryAllFromSystem();
		    if (null == cursor){
			    return;
		    }
	    } catch (IllegalStateException e){
		    return;
	    } catch (IllegalArgumentException e) {
		    return;
	    } catch (SQLiteException e){
		    return;
	    }

        // A do-while needs a valid current row, so the loop only starts after the count check and
        // moveToFirst.
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String data = cursor.getString(cursor.getColumnIndex("_data"));
                long date_added = cursor.getLong(cursor.getColumnIndex("date_added"));
                long date_modified = cursor.getLong(cursor.getColumnIndex("date_modified"));

                String thumbnail = getThumbnailFromSystem(cursor.getString(cursor.getColumnIndex("_id")));

                // Matching is by file path. With no row at that path the video is inserted. With
                // exactly one row it is refreshed through update, which matches on EXTID instead.
                // With two or more rows nothing is written.
                Cursor cursorNative = queryByPath(data);

                if( 0 == cursorNative.getCount() ) {
                    insert(cursor.getLong(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("title")),
                            cursor.getLong(cursor.getColumnIndex("duration")),
                            data,
                            cursor.getLong(cursor.getColumnIndex("_size")),
                            cursor.getString(cursor.getColumnIndex("mime_type")),
                            thumbnail,
                            cursor.getInt(cursor.getColumnIndex("width")),
                            cursor.getInt(cursor.getColumnIndex("height")),
                            date_added,
                            date_modified);
                } else if(1 == cursorNative.getCount()) {
                    update(cursor.getLong(cursor.getColumnIndex("_id")),
                            title,
                            cursor.getLong(cursor.getColumnIndex("duration")),
                            data,
                            cursor.getLong(cursor.getColumnIndex("_size")),
                            cursor.getString(cursor.getColumnIndex("mime_type")),
                            thumbnail,
                            cursor.getInt(cursor.getColumnIndex("width")),
                            cursor.getInt(cursor.getColumnIndex("height")),
                            date_added,
                            date_modified);
                }

               // Each per-row lookup cursor is closed before the next iteration so one cursor is
               // not left open per video.
               cursorNative.close();
            } while (cursor.moveToNext());

        }

	    cursor.close();
    }

	/**
	 * Adds one MediaStore video, passed as the cursor's current row, with its download source. The
	 * result is the new row id (or -1 if the insert fails) when no row has that path, the number
	 * of rows updated when exactly one does, and 0 when several rows share the path.
	 */
	public long insertVideoFromSystem(Cursor cursor, String dataSource, String sourceId){
		Long ret = Long.valueOf(0);
		String title = cursor.getString(cursor.getColumnIndex("title"));
		String data = cursor.getString(cursor.getColumnIndex("_data"));
		int date_added = cursor.getInt(cursor.getColumnIndex("date_added"));
		int date_modified = cursor.getInt(cursor.getColumnIndex("date_modified"));

		String thumbnail = getThumbnailFromSystem(cursor.getString(cursor.getColumnIndex("_id")));

		Cursor cursorNative = queryByPath(data);
		Log.d(TAG,"vscan cursor=" + cursorNative.getCount() + " " + title + " " + data);

		if( 0 == cursorNative.getCount() ) {
			ret = insert(cursor.getLong(cursor.getColumnIndex("_id")),
					title,
					cursor.getLong(cursor.getColumnIndex("duration")),
					data,
					cursor.getLong(cursor.getColumnIndex("_size")),
					cursor.getString(cursor.getColumnIndex("mime_type")),
					thumbnail,
					cursor.getInt(cursor.getColumnIndex("width")),
					cursor.getInt(cursor.getColumnIndex("height")),
					date_added,
					date_modified,
					dataSource,
					sourceId);
		} else if(1 == cursorNative.getCount()) {
			// The lookup cursor starts before its first row, so it must be moved before its _ID
			// can be read.
			cursorNative.moveToFirst();
			int videoId = cursorNative.getInt(cursorNative.getColumnIndex("_ID"));
			ret = Long.valueOf(updateDownloadSource(videoId, dataSource, sourceId));
		}

		cursorNative.close();
		return ret;
	}

	/**
	 * Writes source and source_id only when both strings pass StringUtil.isStringValid. It returns
	 * the number of rows changed, which is 0 when either value is rejected.
	 */
	private int updateDownloadSource(int videoId, String dataSource, String sourceId){
		int ret = 0;
		if (StringUtil.isStringValid(dataSource) && StringUtil.isStringValid(sourceId)) {
			ContentValues values = new ContentValues();
			values.put("source", dataSource);
			values.put("source_id", sourceId);
			ret = sqLiteDatabase.update("Video", values, "_ID = ?", new String[]{String.valueOf
					(videoId)});
		} else {
			Log.d(TAG,"no source " + dataSource + " or no sourceId " + sourceId);
		}
		return ret;
	}

    public Cursor queryAll(String orderBy) {
        Cursor cursor = sqLiteDatabase.query("Video", TableSchema.VIDEO.COLS, null, null, null, null, orderBy);

        return cursor;
    }

    public Cursor queryByPath(String path) {
        Cursor cursor = sqLiteDatabase.query("Video", TableSchema.VIDEO.COLS, "_PATH = ?", new String[] {path}, null, null, null);

        return cursor;
    }

    /**
     * Returns the rows whose stored duration is 0.
     */
    public Cursor queryByDuration() {
        Cursor cursor = sqLiteDatabase.query("Video", TableSchema.VIDEO.COLS, "_DURATION = ?", new String[] {"0"}, null, null, null);

        return cursor;
    }

    public Cursor queryByID(String id) {
        Cursor cursor = sqLiteDatabase.query("Video", TableSchema.VIDEO.COLS, "_ID = ?", new String[] {id}, null, null, null);

        return cursor;
    }

	public Cursor queryDownloadSource(String dataSource, String sourceId) {
		Cursor cursor = sqLiteDatabase.query("Video", TableSchema.VIDEO.COLS, "source = ? AND source_id = ?", new String[] {dataSource, sourceId}, null, null, null);

		return cursor;
	}

	// doubles single quotes so the value stays inside an SQL string literal
	private static String escapeQuotes(String value){
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Builds one AND-joined LIKE clause per usable keyword after stripping commas, tabs, newlines,
	 * carriage returns and form feeds. For example {"cat", "a,b", ""} gives "_NAME LIKE '%cat%'
	 * AND _NAME LIKE '%ab%'". A null or empty array gives null, while an array whose keywords are
	 * all unusable gives "".
	 */
	private String getSelectionString(String[] keywords){
		String str = "";

		if ( null == keywords || 0 == keywords.length){
			return null;
		}

		for (int i = 0; i < keywords.length; i++){
			if (StringUtil.isStringValid(keywords[i])){
				String keyword = keywords[i].replaceAll("[,\t\n\r\f]", "");

				if (StringUtil.isStringValid(keyword)) {
					if (StringUtil.isStringValid(str)) {
						str += " AND ";
					}

					str += "_NAME LIKE '%" + escapeQuotes(keyword) + "%'";
				}
			}
		}

		return str;
	}

	/**
	 * Returns null instead of a cursor when no keyword survives getSelectionString, so callers
	 * must check before using the result.
	 */
	public Cursor queryByKeyword(String[] keywords, String orderBy) {
		String selection = getSelectionString(keywords);
        if (!StringUtil.isStringValid(selection)){
            return null;
        }

		return sqLiteDatabase.query("Video", TableSchema.VIDEO.COLS, selection, null, null, null, orderBy);
	}

    /**
     * Selects only the files directly inside the folder. For "/m", the path "/m/a.mp4" matches
     * "/m/_%", but "/m/x/b.mp4" also matches "/m/_%/_%" and is excluded. Keyword clauses are added
     * with AND when present.
     */
    public Cursor queryByFolder(String folderPath, String orderBy, String[] keywords){
	    String escapedPath = escapeQuotes(folderPath);
	    String selection = "_PATH LIKE '" + escapedPath + "/_%' AND _PATH NOT LIKE '" + escapedPath + "/_%/_%' ";
	    String keywordSelection = getSelectionString(keywords);
	    if (StringUtil.isStringValid(keywordSelection)){
		    selection += " AND " + keywordSelection;
	    }

	    if (!StringUtil.isStringValid(selection)){
		    return null;
	    }

        return sqLiteDatabase.query("Video", TableSchema.VIDEO.COLS, selection, null, null, null, orderBy);
	}

	/**
	 * Limits results to Video rows whose _ID is listed as SOURCE_ID in the Favorite table under
	 * the type returned by FavoriteProvider.GetLocalType().
	 */
	private String getFavoriteSelection(){
		String selection = "_ID in " +
				"(select Favorite.SOURCE_ID " +
				"from Favorite where Favorite.TYPE" +
				" = " + FavoriteProvider.GetLocalType() + ")";
		return selection;
	}

    /**
     * Keywords narrow the favorites. When none survive filtering, every favorite is returned.
     */
    public Cursor queryFavorite(String[] keywords, String orderBy){
	    String favoriteSelection = getFavoriteSelection();
	    String selection = getSelectionString(keywords);
	    if ( StringUtil.isStringValid(selection)){
		    selection = favoriteSelection + " AND " + selection;
	    } else {
		    selection = favoriteSelection;
	    }

        return sqLiteDatabase.query("Video", TableSchema.VIDEO.COLS, selection, null, null, null, orderBy);
    }

    public Cursor queryFavorite(String orderBy) {
       String selection = getFavoriteSelection();

        return sqLiteDatabase.query("Video", TableSchema.VIDEO.COLS, selection, null, null, null, orderBy);
    }

    /**
     * Same folder rule as queryByFolder, then optional keywords, and always the favorite condition
     * last, each joined by AND.
     */
    public Cursor queryFavoriteByFolder(String folderPath, String orderBy, String[] keywords){
	    String escapedPath = escapeQuotes(folderPath);
	    String selection = "_PATH LIKE '" + escapedPath + "/_%' AND _PATH NOT LIKE '" + escapedPath + "/_%/_%' ";
	    String keywordSelection = getSelectionString(keywords);
	    if (StringUtil.isStringValid(keywordSelection)){
		    selection += " AND " + keywordSelection;
	    }
	    String favoriteSelection = getFavoriteSelection();
	    selection += " AND " + favoriteSelection;

	    if (!StringUtil.isStringValid(selection)){
		    return null;
	    }

        return sqLiteDatabase.query("Video", TableSchema.VIDEO.COLS, selection, null, null, null, orderBy);
    }

    /**
     * Returns the number of rows deleted, which is 0 when the id is absent.
     */
    @Override
    public int deleteByID(String _id) {
        return sqLiteDatabase.delete("Video", "_ID = ?", new String[] {_id});
    }

    public int deleteByPath(String path) {
        return sqLiteDatabase.delete("Video", "_PATH = ?", new String[] {path});
    }

    /**
     * Convenience form that stores empty strings as source and source_id.
     */
    public long insert(long extID, String name, long duration, String path, long size,
                       String mimeType, String thumnail, int width, int height,
                       long createDate, long updateDate ) {
        return insert(extID, name, duration, path, size,  mimeType,  thumnail,  width,  height,  createDate,  updateDate, "", "" );
    }

    /**
     * New rows start with LAST_PLAYED set to now and RESUME_OFFSET 0. A create or update date of 0
     * is replaced by the current time in seconds, for example 5000 ms since the epoch becomes 5.
     * The result is the new row id from SQLiteDatabase.insert, or -1 on failure.
     */
    public long insert(long extID, String name, long duration, String path, long size,
                       String mimeType, String thumnail, int width, int height,
                       long createDate, long updateDate, String dataSource, String sourceId) {
        ContentValues values = new ContentValues();
        values.put("EXTID", extID);
        values.put("_NAME",name);
        values.put("_DURATION", duration);
        values.put("_PATH", path);
        values.put("SIZE", size);
        values.put("_MIME_TYPE", mimeType);
        values.put("_THUMBNAIL", thumnail);
        values.put("WIDTH", width);
        values.put("HEIGHT", height);
        values.put("LAST_PLAYED", DateUtil.nowStr());
        values.put("RESUME_OFFSET", 0);
        if ( 0 == createDate ) {
            values.put("_CREATE_DATE", System.currentTimeMillis() / 1000);
        } else {
            values.put("_CREATE_DATE", createDate);
        }

        if ( 0 == updateDate ) {
            values.put("_UPDATE_DATE", System.currentTimeMillis() / 1000);
        } else {
            values.put("_UPDATE_DATE", updateDate);
        }
	    values.put("source", dataSource);
	    values.put("source_id", sourceId);

        return sqLiteDatabase.insert("Video", null, values);
    }

	/**
	 * Refresh used by migration. It matches on EXTID and leaves the path, the dates, LAST_PLAYED,
	 * RESUME_OFFSET and the source columns unchanged. The result is the number of rows changed.
	 */
	public long update(long extID, String name, long duration, String path, long size,
					   String mimeType, String thumnail, int width, int height,
					   long createDate, long updateDate ){

		ContentValues values = new ContentValues();
		values.put("_NAME",name);
		values.put("_DURATION", duration);
		values.put("SIZE", size);
		values.put("_MIME_TYPE", mimeType);
		values.put("_THUMBNAIL", thumnail);
		values.put("WIDTH", width);
		values.put("HEIGHT", height);

		return sqLiteDatabase.update("Video", values, "EXTID = ?", new String[] {String.valueOf(extID)});
	}

    /**
     * Touches only LAST_PLAYED, leaving the resume position as it was.
     */
    public long update4LastPlayed(long _ID) {
        ContentValues values = new ContentValues();
        values.put("LAST_PLAYED", DateUtil.nowStr());

        return sqLiteDatabase.update("Video", values, "_ID = ?", new String[] {String.valueOf(_ID)});
    }

    /**
     * Stores the playback position and the play time together, so both columns describe the same
     * play.
     */
    public long update4LastPlayedOffset(long _ID, int resumeOffset) {
        ContentValues values = new ContentValues();
        values.put("RESUME_OFFSET", resumeOffset);
        values.put("LAST_PLAYED", DateUtil.nowStr());

        return sqLiteDatabase.update("Video", values, "_ID = ?", new String[] {String.valueOf(_ID)});
    }

    /**
     * Rewrites the MediaStore-derived fields of one row by local _ID. _UPDATE_DATE here is
     * System.currentTimeMillis(), a value in milliseconds.
     */
    public long update(long _ID, long extID, long duration, String thumnail, int width, int height) {
        ContentValues values = new ContentValues();
        values.put("EXTID", extID);
        values.put("_DURATION", duration);
        values.put("_THUMBNAIL", thumnail);
        values.put("WIDTH", width);
        values.put("HEIGHT", height);
        values.put("_UPDATE_DATE", System.currentTimeMillis());

        return sqLiteDatabase.update("Video", values, "_ID = ?", new String[] {String.valueOf(_ID)});
    }

    /**
     * Returns every external MediaStore video with the columns that migration and
     * insertVideoFromSystem read. ContentResolver.query may return null, and callers check for
     * this.
     */
    public Cursor queryAllFromSystem() {
        ContentResolver resolver = mContext.getContentResolver();

        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id", "title", "_display_name", "mime_type",
                        "duration", "_data", "_size", "width", "height", "date_added", "date_modified" },
                null, null, null);

        return cursor;
    }

    /**
     * Same projection as queryAllFromSystem, limited to the entry whose _data path equals the
     * argument.
     */
    public Cursor queryFromSystem(String data) {
        ContentResolver resolver = mContext.getContentResolver();

        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id", "title", "_display_name", "mime_type",
                        "duration", "_data", "_size", "width", "height", "date_added", "date_modified" },
                MediaStore.Video.Media.DATA + " = ?", new String[] {data}, null);

        return cursor;
    }

    /**
     * Returns the first MediaStore thumbnail path for the video id. The result is null for an
     * invalid id, a null cursor, no thumbnail row, or an IllegalStateException during the lookup.
     */
    public String getThumbnailFromSystem(String _id) {
        String thumnailPath = null;

        if ( !StringUtil.isStringValid(_id) ) {
            return thumnailPath;
        }

        try {
            ContentResolver resolver = mContext.getContentResolver();
            String[] projection = {MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID};
            Cursor cursor = resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Video.Thumbnails.VIDEO_ID + " = ?", new String[]{_id}, null);

            if(cursor == null) {
                return thumnailPath;
            }

            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
                thumnailPath = cursor.getString(index);
            }
            cursor.close();

        } catch(IllegalStateException e) {

        }

        return thumnailPath;
    }

    /**
     * isEqual true selects rows with EXTID -1, which removeInvalidRealMedias checks against the
     * file system. false selects all other rows, which removeInvalid checks against MediaStore.
     */
    public Cursor queryAllFromNative(boolean isEqual, String orderBy ) {
        String comparison = isEqual == true ? " = -1" : " != -1";
        return sqLiteDatabase.query("Video", TableSchema.VIDEO.COLS, "EXTID"+comparison, null, null, null, orderBy);
    }

	/**
	 * Deletes each EXTID -1 row whose _PATH no longer exists on disk.
	 */
	public void removeInvalidRealMedias() {
		Cursor cursor = queryAllFromNative(true, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			do {
				String _ID = String.valueOf
						(getLong(cursor, "_ID"));
				String _PATH = cursor.getString(cursor.getColumnIndex("_PATH"));

				File file = new File (_PATH);
				if (!file.exists()){
					deleteByID(_ID);
				}

			} while (cursor.moveToNext());
		}
		cursor.close();
	}

    /**
     * Runs the file check first, then deletes each remaining row whose EXTID no longer matches any
     * MediaStore _id. A null MediaStore cursor leaves the row in place.
     */
    private void removeInvalid(){

	    removeInvalidRealMedias();

	    Cursor cursor = queryAllFromNative(false, null);
	    if (cursor.getCount() > 0) {
		    cursor.moveToFirst();

		    do {
			    String _ID = String.valueOf
					    (getLong(cursor, "_ID"));

			    String _EXTID = String.valueOf
					    (getLong(cursor, "EXTID"));

			    Cursor cursorSystem = null;

			    try {
				    cursorSystem = queryByPathFromSystem(_EXTID);
			    } catch (IllegalArgumentException e) {
				    // In a do-while, continue jumps to the moveToNext condition, so a rejected id
				    // skips only this row and does not stop the loop.
				    continue;
			    }

			    if (null != cursorSystem) {
				    if ( 0 == cursorSystem.getCount() ) {
					    deleteByID(_ID);
				    }

				    cursorSystem.close();
			    }

		    } while (cursor.moveToNext());
	    }
	    cursor.close();
    }

    /**
     * Despite the name, this looks up a MediaStore video by its _id, which removeInvalid supplies
     * from EXTID.
     */
    private Cursor queryByPathFromSystem(String _id) {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "title"},
                MediaStore.Video.Media._ID + " = ?", new String[]{_id}, null);
        return cursor;
    }

}
