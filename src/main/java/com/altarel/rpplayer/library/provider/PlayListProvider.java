/*
 * Manages the Playlist table, where each row holds a name, type, clip count, length, and create
 * and update times. getInstance returns one shared object made from the first Context, with a
 * writable database from DBHelper that every method uses directly. Playlists can be found or
 * deleted either by _ID or by _NAME.
 */
package com.altarel.rpplayer.library.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altarel.rpplayer.util.DateUtil;

public class PlayListProvider extends BaseProvider {
    private static final String TAG = "PlayListProvider";

    private static PlayListProvider instance;

    private SQLiteDatabase sqLiteDatabase;

    private Context mContext;

    private PlayListProvider(Context context) {
        mContext = context;
        DBHelper dbHelper = new DBHelper(context, null);

        sqLiteDatabase = dbHelper.getWritableDatabase();
    }

    public static PlayListProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (PlayListProvider.class) {
                if (instance == null)
                    instance = new PlayListProvider(context);
            }
        }

        return instance;
    }

    public Cursor queryAll(String orderBy) {

        return sqLiteDatabase.query(
                "Playlist",
                TableSchema.PLAYLIST.COLS,
                null, null, null, null, orderBy);
    }

    /**
     * Matches _NAME with =, so the cursor holds every row with exactly that name.
     */
    public Cursor queryByName(String name) {
        return sqLiteDatabase.query(
                "Playlist",
                TableSchema.PLAYLIST.COLS,
                "_NAME = ?", new String[]{name},
                null, null, null);
    }

    @Override
    public int deleteByID(String ID) {
        return sqLiteDatabase.delete(
                "Playlist",
                "_ID = ?",
                new String[]{ID}
        );
    }

    /**
     * Removes every row with a matching name and returns how many were removed.
     */
    public int deleteByName(String listName) {
        return sqLiteDatabase.delete(
                "Playlist",
                "_NAME = ?",
                new String[]{listName}
        );
    }

    public long insert(
            String name,
            int type,
            int clips,
            int length
    ) {
        ContentValues cv = new ContentValues();
        cv.put("_NAME", name);
        cv.put("_TYPE", type);
        cv.put("_CLIPS", clips);
        cv.put("_LENGTH", length);
        // Both dates are set at creation; update refreshes only _UPDATE_DATE, so _CREATE_DATE
        // keeps the first time.
        cv.put("_CREATE_DATE", DateUtil.nowStr());
        cv.put("_UPDATE_DATE", DateUtil.nowStr());

        return sqLiteDatabase.insert("Playlist", null, cv);
    }

    public int update(
            String ID,
            String name,
            int type,
            int clips,
            int length
    ) {
        ContentValues cv = new ContentValues();
        // _ID is rewritten with the value that selects the row, so the key does not change.
        cv.put("_ID", ID);
        cv.put("_NAME", name);
        cv.put("_TYPE", type);
        cv.put("_CLIPS", clips);
        cv.put("_LENGTH", length);
        cv.put("_UPDATE_DATE", DateUtil.nowStr());

        // Returns the number of rows changed, or 0 if no playlist has this _ID.
        return sqLiteDatabase.update(
                "Playlist",
                cv,
                "_ID =?",
                new String[]{ID}
        );
    }

    public int deleteAll() {
        // Removes all playlists; rows in the separate PlaylistItem table are not touched here.
        return sqLiteDatabase.delete("Playlist", null, null);
    }

    @Override
    public void migration() {
    }
};
