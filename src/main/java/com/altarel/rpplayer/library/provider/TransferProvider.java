/*
 * Records download and upload transfers as rows of the TransferTask table through a single
 * writable SQLiteDatabase that a lazily created singleton holds. A download row is first inserted
 * with its TID and an empty URI; updateDownloadStatus later fills in the URI. An upload row is
 * inserted with its URI and an empty TID; updateUploadStatus later fills in the TID. Lookups
 * filter by TYPE together with device, TID or URI, and the status-based queries and deletes work
 * across both types.
 */
package com.altarel.rpplayer.library.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.util.StringUtil;

public class TransferProvider {
    /**
     * Stored in the TYPE column and bound as strings in the selections, so 1 matches download rows
     * and 2 matches upload rows.
     */
    public static final int TRANSFER_DOWNLOAD = 1;
    public static final int TRANSFER_UPLOAD = 2;

    private static final String TAG = "TransferProvider";

    /**
     * Opened once in the constructor and shared by every method. Nothing in this class closes it.
     */
    private SQLiteDatabase sqLiteDatabase;

    private static TransferProvider ourInstance;

    /**
     * The context passed on the first call creates the database helper; later calls ignore their
     * argument and return the existing instance.
     */
    public static TransferProvider getInstance(Context context) {
        if (ourInstance == null) {
            // The null check is repeated inside the lock so that two threads entering together
            // construct only one instance.
            synchronized (TAG) {
                if (ourInstance == null) {
                    Context ctx = context;
                    // A null context falls back to the application context from MyApplication.
                    if (ctx == null) {
                        ctx = MyApplication.getInstance().getApplicationContext();
                    }
                    ourInstance = new TransferProvider(ctx);
                }
            }
        }
        return ourInstance;
    }

    private TransferProvider(Context context) {
        // getWritableDatabase can create or upgrade the database file, so the first getInstance
        // call may do disk work.
        sqLiteDatabase = new DBHelper(context, null).getWritableDatabase();
    }

    /**
     * Returns the new row's _ID, or -1 if the insert fails. A null deviceId is stored as ""
     * because queryDownload maps null to "" as well, and a SQL "= ?" comparison with NULL would
     * never match.
     */
    public long insertDownload(String deviceId, String tid, int status) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TableSchema.TRANSFERTASK.DEVICE, deviceId == null ? "" : deviceId);
        contentValues.put(TableSchema.TRANSFERTASK.TID, tid);
        contentValues.put(TableSchema.TRANSFERTASK.TYPE, TRANSFER_DOWNLOAD);
        contentValues.put(TableSchema.TRANSFERTASK.STATUS, status);
        contentValues.put(TableSchema.TRANSFERTASK.URI, "");

        return sqLiteDatabase.insert(TableSchema.TRANSFERTASK.TABLE, null, contentValues);
    }

    public int updateDownloadStatus(String id, int status, String uri) {
        ContentValues contentValues = new ContentValues();
        // The URI is written only when StringUtil.isStringValid accepts it; otherwise the stored
        // URI, "" after insertDownload, stays as it is. Returns the number of rows whose _ID
        // equals id, 0 or 1.
        if (StringUtil.isStringValid(uri)) {
            contentValues.put(TableSchema.TRANSFERTASK.URI, uri);
        }
        contentValues.put(TableSchema.TRANSFERTASK.STATUS, status);

        return sqLiteDatabase.update(TableSchema.TRANSFERTASK.TABLE, contentValues,  TableSchema.TRANSFERTASK.ID + " = ?", new String[]{id});
    }

    public Cursor queryDownload(String deviceId, String tid) {
        // Null becomes "" to match how insertDownload stores a missing device.
        if (deviceId == null) {
            deviceId = "";
        }
        String selection = TableSchema.TRANSFERTASK.TYPE + " =? and " + TableSchema.TRANSFERTASK.DEVICE + " =? and " + TableSchema.TRANSFERTASK.TID + " =?";
        String[] selectionArgs = new String[]{String.valueOf(TRANSFER_DOWNLOAD), deviceId, tid};
        return sqLiteDatabase.query(TableSchema.TRANSFERTASK.TABLE, TableSchema.TRANSFERTASK.COLS, selection, selectionArgs, null, null, null);
    }

    public Cursor queryDownloadWithoutStatus(String deviceId, String tid, int status) {
        if (deviceId == null) {
            deviceId = "";
        }
        // The status is written into the SQL text as an integer literal, while the other values
        // are bound. For status 3 the clause is "TYPE =? and STATUS != 3 and DEVICE =? and TID
        // =?", which returns matching downloads in any other state.
        String selection = TableSchema.TRANSFERTASK.TYPE + " =? and " + TableSchema.TRANSFERTASK.STATUS
                + " != " + status + " and " + TableSchema.TRANSFERTASK.DEVICE + " =? and " + TableSchema.TRANSFERTASK.TID + " =?";
        String[] selectionArgs = new String[]{String.valueOf(TRANSFER_DOWNLOAD), deviceId, tid};
        return sqLiteDatabase.query(TableSchema.TRANSFERTASK.TABLE, TableSchema.TRANSFERTASK.COLS, selection, selectionArgs, null, null, null);
    }

    public long insertUpload(String deviceId, String uri, int status) {
        // An invalid URI returns -1 without touching the database, the same value a failed insert
        // returns, so callers cannot tell the two cases apart.
        if (!StringUtil.isStringValid(uri)) {
            return -1;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(TableSchema.TRANSFERTASK.DEVICE, deviceId == null ? "" : deviceId);
        // TID starts as "" and is set later by updateUploadStatus, once a non-empty value is
        // known.
        contentValues.put(TableSchema.TRANSFERTASK.TID, "");
        contentValues.put(TableSchema.TRANSFERTASK.URI, uri);
        contentValues.put(TableSchema.TRANSFERTASK.TYPE, TRANSFER_UPLOAD);
        contentValues.put(TableSchema.TRANSFERTASK.STATUS, status);

        return sqLiteDatabase.insert(TableSchema.TRANSFERTASK.TABLE, null, contentValues);
    }

    public int updateUploadStatus(String id, int status, String tid) {
        ContentValues contentValues = new ContentValues();
        // As in updateDownloadStatus, an invalid tid leaves the stored one unchanged, and only the
        // status is always written.
        if (StringUtil.isStringValid(tid)) {
            contentValues.put(TableSchema.TRANSFERTASK.TID, tid);
        }
        contentValues.put(TableSchema.TRANSFERTASK.STATUS, status);

        return sqLiteDatabase.update(TableSchema.TRANSFERTASK.TABLE, contentValues,  TableSchema.TRANSFERTASK.ID + " = ?", new String[]{id});
    }

    /**
     * Takes an int _ID, while the other updates and deleteTransferById take it as a String; both
     * forms end up as a bound string argument.
     */
    public int updateStatusById(int id, int status) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TableSchema.TRANSFERTASK.STATUS, status);

        return sqLiteDatabase.update(TableSchema.TRANSFERTASK.TABLE, contentValues,  TableSchema.TRANSFERTASK.ID + " = ?", new String[]{String.valueOf(id)});
    }

    public Cursor queryUpload(String deviceId, String uri) {
        if (deviceId == null) {
            deviceId = "";
        }
        String selection = TableSchema.TRANSFERTASK.TYPE + " =? and " + TableSchema.TRANSFERTASK.DEVICE + " =? and " + TableSchema.TRANSFERTASK.URI + " =?";
        String[] selectionArgs = new String[]{String.valueOf(TRANSFER_UPLOAD), deviceId, uri};
        return sqLiteDatabase.query(TableSchema.TRANSFERTASK.TABLE, TableSchema.TRANSFERTASK.COLS, selection, selectionArgs, null, null, null);
    }

    /**
     * Unlike queryUpload, this does not filter on DEVICE, so it matches upload rows for the URI
     * from every device whose status differs from the given one.
     */
    public Cursor queryUploadWithoutStatus(String uri, int status) {
        String selection = TableSchema.TRANSFERTASK.TYPE + " =? and " + TableSchema.TRANSFERTASK.STATUS
                + " != " + status + " and " + TableSchema.TRANSFERTASK.URI + " =?";
        String[] selectionArgs = new String[]{String.valueOf(TRANSFER_UPLOAD), uri};
        return sqLiteDatabase.query(TableSchema.TRANSFERTASK.TABLE, TableSchema.TRANSFERTASK.COLS, selection, selectionArgs, null, null, null);
    }

    /**
     * Filters on status only, so download and upload rows come back together; callers must read
     * TYPE to tell them apart.
     */
    public Cursor queryByStatus(int status) {
        String selection = TableSchema.TRANSFERTASK.STATUS + "=?";
        String[] selectionArgs = new String[]{String.valueOf(status)};
        return sqLiteDatabase.query(TableSchema.TRANSFERTASK.TABLE, TableSchema.TRANSFERTASK.COLS, selection, selectionArgs, null, null, null);
    }

    public Cursor queryById(int id) {
        String selection = TableSchema.TRANSFERTASK.ID + "=?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        return sqLiteDatabase.query(TableSchema.TRANSFERTASK.TABLE, TableSchema.TRANSFERTASK.COLS, selection, selectionArgs, null, null, null);
    }

    public Cursor queryAll() {
        return sqLiteDatabase.query(TableSchema.TRANSFERTASK.TABLE, TableSchema.TRANSFERTASK.COLS, null, null, null, null, null);
    }

    /**
     * Returns the number of rows removed, 0 if no row has that _ID.
     */
    public int deleteTransferById(String id) {
        return sqLiteDatabase.delete(TableSchema.TRANSFERTASK.TABLE, TableSchema.TRANSFERTASK.ID + " =?", new String[]{id});
    }

    /**
     * A null where clause removes every row of both types.
     */
    public int deleteAll() {
        return sqLiteDatabase.delete(TableSchema.TRANSFERTASK.TABLE, null, null);
    }

}
