/*
 * Manages the PlaylistItem table, where each row links a playlist ID to a media ID and is
 * addressed by its own _ID. getInstance returns one shared object built on the first Context,
 * which keeps a writable database from DBHelper. Every query, insert, update and delete runs on
 * that database, and queries return cursors the caller must close.
 */
package com.altarel.rpplayer.library.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PlayListItemProvider extends BaseProvider {
    private static final String TAG = "PlayListItemProvider";

    private static PlayListItemProvider instance;

    private SQLiteDatabase sqLiteDatabase;

    private Context mContext;

    private PlayListItemProvider(Context context) {
        mContext = context;
        DBHelper dbHelper = new DBHelper(context, null);

        sqLiteDatabase = dbHelper.getWritableDatabase();
    }

    public static PlayListItemProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (PlayListItemProvider.class) {
                if (instance == null)
                    instance = new PlayListItemProvider(context);
            }
        }
        return instance;
    }

    /**
     * orderBy is passed through as the ORDER BY text; null returns rows in no set order.
     */
    public Cursor queryAll(String orderBy) {
        return sqLiteDatabase.query(
                "PlaylistItem",
                TableSchema.PLAYLISTITEM.COLS,
                null, null, null, null, orderBy);
    }

    public Cursor queryByID(String ID) {
        return sqLiteDatabase.query(
                "PlaylistItem",
                TableSchema.PLAYLISTITEM.COLS,
                "_ID = ?", new String[]{ID},
                null, null, null);
    }

    @Override
    public int deleteByID(String ID) {
        return sqLiteDatabase.delete(
                "PlaylistItem",
                "_ID = ?",
                new String[]{ID}
        );
    }

    public long insert(
            String playListID,
            String mediaID
    ) {
        ContentValues cv = new ContentValues();
        cv.put("_PLAYLISTID", playListID);
        cv.put("_MEDIAID", mediaID);

        // Returns the new row id, or -1 if the insert fails; no timestamps are written for items.
        return sqLiteDatabase.insert("PlaylistItem", null, cv);
    }

    public int update(
            String ID,
            String playListID,
            String mediaID
    ) {
        ContentValues cv = new ContentValues();
        // _ID is written back with the same value used in the where clause, so the row keeps its
        // key.
        cv.put("_ID", ID);
        cv.put("_PLAYLISTID", playListID);
        cv.put("_MEDIAID", mediaID);

        return sqLiteDatabase.update(
                "PlaylistItem",
                cv,
                "_ID =?",
                new String[]{ID}
        );
    }

    public int deleteAll() {
        // Clears every item of every playlist.
        return sqLiteDatabase.delete("PlaylistItem", null, null);
    }

    @Override
    public void migration() {
    }

};
