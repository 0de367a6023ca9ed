/*
 * Reads and writes the PC table of media entries, each scoped by INSTANCE_ID and, for listings, by
 * USER_ID. getInstance returns one shared object built from the first Context, holding a writable
 * database from DBHelper. The two query overloads build a filtered where clause and return an
 * RPCursor through BaseProvider's query; the other methods call SQLiteDatabase directly. Media are
 * addressed by the pair MEDIA_ID and INSTANCE_ID, and rows by _ID.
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

public class PCProvider extends BaseProvider {

    private static PCProvider instance;

    private SQLiteDatabase sqLiteDatabase;

    private Context mContext;

    private PCProvider(Context context) {
        mContext = context;
        DBHelper dbHelper = new DBHelper(context, null);

        sqLiteDatabase = dbHelper.getWritableDatabase();
    }

    public static PCProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (PCProvider.class) {
                if (instance == null)
                    instance = new PCProvider(context);
            }
        }
        return instance;
    }

    @Override
    public int deleteByID(String ID) {
        return sqLiteDatabase.delete(
                "PC",
                "_ID = ?",
                new String[]{ID}
        );
    }

    /**
     * Removes this media ID only under the given instance; the same media ID under another
     * instance is kept.
     */
    public int deleteByMediaID(String deleted_ID, String instance_id) {
        return sqLiteDatabase.delete(
                "PC",
                "MEDIA_ID = ? and INSTANCE_ID = ?",
                new String[]{deleted_ID, instance_id}
        );
    }

    public int deleteAll() {
        return sqLiteDatabase.delete("PC", null, null);
    }

    /**
     * Arguments follow the placeholder order: user ID first, then instance ID.
     */
    public Cursor queryAll(String instance_id, String user_id) {
        return sqLiteDatabase.query(
                "PC",
                TableSchema.PC.COLS,
                "USER_ID =? and INSTANCE_ID =?",
                new String[]{user_id, instance_id},
                null, null, null);
    }

    public RPCursor query(String instanceID, String userID, String search, String order) {
        // Same as the full query with isFavorite false, so favourite state does not filter the
        // rows.
        return query(instanceID, userID, search, false, order);
    }

    public RPCursor query(String instanceID, String userID,
                          String search, boolean isFavorite, String order) {
        System.out.println("instanceId: " + instanceID
                + "\n"
                + "userId: " + userID
                + " \n"
                + "keyword: " + search
                + "\n"
                + "isFavorite: " + isFavorite
                + "\n"
                + "order: " + order
        );
        // whereArg must grow in step with each ? appended to where, because SQLite binds the
        // arguments by position.
        List<String> whereArg = new ArrayList<String>();
        StringBuffer where = new StringBuffer();

        where.append("USER_ID =? AND ");
        where.append("INSTANCE_ID =?");

        whereArg.add(userID);
        whereArg.add(instanceID);

        if (isFavorite) {
            where.append(" AND FAVORITE_VIDEO = ?");
            whereArg.add("1");
        }
        // With isFavorite true and search "cat", the clause becomes USER_ID =? AND INSTANCE_ID =?
        // AND FAVORITE_VIDEO = ? AND TITLE Like ?, with args userID, instanceID, "1", "%cat%".
        if (StringUtil.isStringValid(search)) {
            where.append(" AND TITLE Like ?");
            // The search text is wrapped in % so it matches anywhere in the title; any % or _ in
            // the search text also acts as a LIKE wildcard.
            whereArg.add("%" + search + "%");
        }

        String[] arg = whereArg.toArray(new String[whereArg.size()]);

        // order is used as the ORDER BY text unchanged; null leaves the row order unspecified.
        RPCursor cursor = query(
                sqLiteDatabase, "PC",
                TableSchema.PC.COLS,
                where.toString(), arg,
                null, null, order);
        return cursor;
    }

    public Cursor queryByID(String ID) {
        return sqLiteDatabase.query(
                "PC",
                TableSchema.PC.COLS,
                "_ID = ?", new String[]{ID},
                null, null, null);
    }

    public RPCursor queryByMediaId(String instance_id, String mediaId) {
        RPCursor cursor = query(sqLiteDatabase,
                "PC",
                TableSchema.PC.COLS,
                "MEDIA_ID =? and INSTANCE_ID =?",
                new String[]{mediaId, instance_id},
                null, null, null);
        return cursor;
    }

    public long insert(ContentValues cv) {
        return sqLiteDatabase.insert("PC", null, cv);
    }

    public long update(ContentValues cv, String instance_id, String mediaId) {
        return sqLiteDatabase.update(
                "PC",
                cv,
                "MEDIA_ID = ? and INSTANCE_ID =?",
                new String[]{mediaId, instance_id}
        );
    }

    public boolean toggleFavorite(String instance_id, String media_id, boolean isFavoritted) {
        ContentValues cv = new ContentValues();
        // Stored as 1 or 0, the same "1" value that the favourite filter in query looks for.
        cv.put("FAVORITE_VIDEO", isFavoritted ? 1 : 0);
        // True when at least one matching row changed; false if no entry has this media ID under
        // the instance.
        return sqLiteDatabase.update("PC", cv, "MEDIA_ID = ? and INSTANCE_ID =?", new String[]{media_id, instance_id}) > 0;
    }

    @Override
    public void migration() {
    }
};
