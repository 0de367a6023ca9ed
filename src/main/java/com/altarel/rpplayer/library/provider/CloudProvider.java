/*
 * Reads and writes the Cloud table, the per-user list of media records keyed by MEDIA_ID. One
 * lazily created instance owns a writable database from DBHelper. Lookups return either plain
 * cursors or RPCursor wrappers built by the base class query. The filtered query builds its WHERE
 * clause and argument list side by side, so each added condition gets one bound value in the same
 * position. migration does nothing; rows here are written only through insert, update and
 * toggleFavorite.
 */
package com.altarel.rpplayer.library.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altarel.rpplayer.library.db.RPCursor;
import com.altarel.rpplayer.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CloudProvider extends BaseProvider {
    private static CloudProvider instance = null;

    private SQLiteDatabase sqLiteDatabase;
    private Context mContext;

    private CloudProvider(Context context) {
        mContext = context;

        DBHelper dbHelper = new DBHelper(context, null);
        sqLiteDatabase = dbHelper.getWritableDatabase();
    }

    /**
     * Same lazy singleton as the other providers: the Context from the first call is kept and
     * later ones are ignored.
     */
    public synchronized static CloudProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (CloudProvider.class) {
                if (instance == null) {
                    instance = new CloudProvider(context);
                }
            }
        }

        return instance;
    }

    @Override
    public void migration() {
    }

    @Override
    public int deleteByID(String id) {
        return sqLiteDatabase.delete("Cloud", "_ID = ?", new String[] { id });
    }

    public int deleteByMediaID(String mediaID) {
        return sqLiteDatabase.delete("Cloud", "MEDIA_ID = ?", new String[] { mediaID });
    }

    /**
     * Clears the rows of every user, not just one user's.
     */
    public int deleteAll() {
        return sqLiteDatabase.delete("Cloud", null, null);
    }

    public Cursor queryAll(String userId) {
        return sqLiteDatabase.query("Cloud", TableSchema.CLOUD.COLS,
                "USER_ID =?", new String[]{userId}, null, null, null);
    }

    /**
     * Shorthand for the four-argument query with favoriteOnly set to false.
     */
    public RPCursor query(String userId, String searchText, String orderBy) {
        return query(userId, searchText, false, orderBy);
    }

    public RPCursor query(String userId, String searchText, boolean favoriteOnly, String orderBy) {
        // DEFAULT_VIDEO is always bound to "0", so default entries are excluded from every result
        // of this method.
        StringBuffer condition = new StringBuffer("DEFAULT_VIDEO =? AND USER_ID =?");
        List<String> args = new ArrayList<>();

        args.add("0");
        args.add(userId);

        if (favoriteOnly) {
            condition.append(" AND FAVORITE_VIDEO = ?");
            args.add("1");
        }

        if (StringUtil.isStringValid(searchText)) {
            condition.append(" AND TITLE Like ?");
            // The search text is wrapped in % wildcards for a substring match; for example, user
            // "u1" with favorites on and search "cat" gives the args ["0","u1","1","%cat%"].
            args.add("%" + searchText + "%");
        }

        // The array keeps the order in which the args were added, which matches the order of the ?
        // placeholders in condition.
        String[] arg = new String[args.size()];
        args.toArray(arg);

        return query(this.sqLiteDatabase, "Cloud", TableSchema.CLOUD.COLS,
                condition.toString(), arg, null, null, orderBy);
    }

    public Cursor queryByID(String id) {
        return sqLiteDatabase.query("Cloud", TableSchema.CLOUD.COLS,
                "_ID = ?", new String[]{id}, null, null, null);
    }

    public RPCursor queryByMediaId(String mediaId) {

        return query(this.sqLiteDatabase, "Cloud",
                TableSchema.CLOUD.COLS, "MEDIA_ID=?",
                new String[]{mediaId}, null, null, null);
    }

    public long insert(ContentValues values) {
        return sqLiteDatabase.insert("Cloud", null, values);
    }

    /**
     * Returns the count of rows changed; every row sharing the MEDIA_ID is updated.
     */
    public long update(ContentValues values, String mediaId) {
        return this.sqLiteDatabase.update("Cloud", values, "MEDIA_ID =?", new String[]{mediaId});
    }

    public boolean toggleFavorite(String mediaId, boolean isFavorite){
        ContentValues insertedValue = new ContentValues();
        insertedValue.put("FAVORITE_VIDEO", isFavorite ? 1 : 0);

        // True when at least one row with that MEDIA_ID changed; false means no such media is
        // stored.
        return this.sqLiteDatabase.update("Cloud", insertedValue, "MEDIA_ID =?", new String[]{mediaId}) > 0;
    }
}
