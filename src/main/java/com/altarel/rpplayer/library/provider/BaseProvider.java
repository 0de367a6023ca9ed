/*
 * Base class for the table providers: each subclass supplies migration and deleteByID, and can
 * call query to run a SQLite query whose result comes back wrapped in an RPCursor along with every
 * argument that produced it.
 */
package com.altarel.rpplayer.library.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altarel.rpplayer.library.db.RPCursor;

public abstract class BaseProvider {

    public abstract void migration();

    public abstract int deleteByID(String id);

    /**
     * The cursor is stored on the RPCursor together with the database, table and every clause, so
     * the wrapper carries the rows and the full query that made them.
     */
    RPCursor query(SQLiteDatabase db, String table, String[] columns, String selection,
                   String[] selectionArgs, String groupBy, String having,
                   String orderBy) {

        RPCursor rpCursor = new RPCursor();

        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

        rpCursor.setSqLiteDatabase(db);
        rpCursor.setCursor(cursor);
        rpCursor.setTable(table);
        rpCursor.setColumns(columns);
        rpCursor.setSelection(selection);
        rpCursor.setSelectionArgs(selectionArgs);
        rpCursor.setGroupBy(groupBy);
        rpCursor.setHaving(having);
        rpCursor.setOrderBy(orderBy);

        return rpCursor;
    }
}
