/*
 * Wraps an Android Cursor together with the parameters of the SQLiteDatabase.query that produced
 * it. Callers fill in the database, table, columns, selection, grouping and order through the
 * setters. reQuery closes the old cursor and runs that query again, and the reading methods
 * delegate straight to the current cursor.
 */
package com.altarel.rpplayer.library.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A query result that remembers the query that made it, so reQuery() can run it again, also after
 * close().
 */
public class RPCursor {
    private SQLiteDatabase mSqLiteDatabase;
    private Cursor mCursor;
    private String mTable;
    private String[] mColumns;
    private String mSelection;
    private String[] mSelectionArgs;
    private String mGroupBy;
    private String mHaving;
    private String mOrderBy;

    public void setSqLiteDatabase(SQLiteDatabase sqLiteDatabase) {
        mSqLiteDatabase = sqLiteDatabase;
    }

    public void setCursor(Cursor cursor) {
        mCursor = cursor;
    }

    public void setTable(String table) {
        mTable = table;
    }

    public void setColumns(String[] columns) {
        mColumns = columns;
    }

    public void setSelection(String selection) {
        mSelection = selection;
    }

    public void setSelectionArgs(String[] selectionArgs) {
        mSelectionArgs = selectionArgs;
    }

    public void setGroupBy(String groupBy) {
        mGroupBy = groupBy;
    }

    public void setHaving(String having) {
        mHaving = having;
    }

    public void setOrderBy(String orderBy) {
        mOrderBy = orderBy;
    }

    /**
     * Runs the remembered query again and puts its fresh result in place of the old one.
     */
    public synchronized void reQuery() {
        // Closing first frees the old cursor before its field is replaced. Both methods lock the
        // same object, so a close cannot interleave with the swap.
        close();
        // Needs setSqLiteDatabase and setTable first; a null database throws NullPointerException.
        mCursor = mSqLiteDatabase.query(mTable, mColumns, mSelection, mSelectionArgs, mGroupBy, mHaving, mOrderBy);
    }

    public synchronized void close() {
        // A null or already closed cursor is skipped, so close may be called repeatedly. The field
        // is kept, so isClosed stays true until reQuery.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
    }

    public boolean isClosed() {
        // Also true before any cursor has been set.
        return mCursor == null || mCursor.isClosed();
    }

    public int getCount() {
        return mCursor.getCount();
    }

    public boolean moveToFirst() {
        return mCursor.moveToFirst();
    }

    public boolean moveToNext() {
        return mCursor.moveToNext();
    }

    public boolean moveToPosition(int position) {
        return mCursor.moveToPosition(position);
    }

    public boolean isAfterLast() {
        return mCursor.isAfterLast();
    }

    public int getColumnIndex(String columnName) {
        // Returns -1 for an unknown column, which CloudMediaInfo.parseCursor relies on.
        return mCursor.getColumnIndex(columnName);
    }

    public String getString(int columnIndex) {
        return mCursor.getString(columnIndex);
    }

    public int getInt(int columnIndex) {
        return mCursor.getInt(columnIndex);
    }

    public long getLong(int columnIndex) {
        return mCursor.getLong(columnIndex);
    }
}
