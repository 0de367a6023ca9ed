/*
 * Creates and upgrades the app's SQLite database, which holds the Audio, Video, Cloud, PC and
 * other tables the providers use. SQLiteOpenHelper calls onCreate on a fresh install and onUpgrade
 * when the stored version is below DB_VERSION. onCreate builds every table at the current schema
 * directly. onUpgrade applies version-gated steps in ascending order, then re-runs the CREATE
 * TABLE IF NOT EXISTS helpers for Favorite, Cloud and PC. Because the helpers use IF NOT EXISTS,
 * editing one changes only databases where that table is still missing; an existing table keeps
 * its columns unless onUpgrade alters it.
 */
package com.altarel.rpplayer.library.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.altarel.rpplayer.util.LogUtil;

public class DBHelper extends SQLiteOpenHelper {
    private static final String TAG = "DBHelper";

    private static final String DB_NAME = ".RP2020_DB";

    private static final int DB_VERSION_5 = 5;
    private static final int DB_VERSION_4 = 4;
    private static final int DB_VERSION_3 = 3;
    private static final int DB_VERSION_2 = 2;
    private static final int DB_INITIAL_VERSION = 1;
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on devices holding an older
     * database; each step in onUpgrade is gated on one of the constants above.
     */
    private static final int DB_VERSION = DB_VERSION_5;

    public DBHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, DB_NAME, factory, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Audio stores its timestamps as text, while createVideoTable declares the Video
        // timestamps as integers.
        db.execSQL("CREATE TABLE IF NOT EXISTS Audio (_ID integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "EXTID integer, "
                + "_NAME varchar(255), "
                + "_ALBUM varchar(255), "
                + "_ARTIST varchar(255), "
                + "_DURATION integer,"
                + "_PATH text NOT NULL, "
                + "SIZE integer,"
                + "_MIME_TYPE varchar(255), "
                + "_THUMBNAIL text, "
                + "_CREATE_DATE varchar(128) NOT NULL, "
                + "_UPDATE_DATE varchar(128) NOT NULL)");

        db.execSQL("CREATE TABLE IF NOT EXISTS PCDevice (_ID integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "instance_id varchar(255), "
                + "instance_name varchar(255), "
                + "version text, "
                + "base_url varchar(255), "
                + "is_active integer, "
                + "internal_IP varchar(16), "
                + "external_IP varchar(16), "
                + "_CREATE_DATE varchar(128) NOT NULL, "
                + "_UPDATE_DATE varchar(128) NOT NULL)");

        // New installs get task_id here directly; older databases receive it from the version 3
        // step in onUpgrade.
        db.execSQL("CREATE TABLE IF NOT EXISTS DownloadMediaInfo (_ID integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "source_id integer, "
                + "mi_id varchar(255), "
                + "media_id varchar(255), "
                + "mediaowner_id varchar(255), "
                + "asset_id long, "
                + "instance_id varchar(255), "
                + "instance_name varchar(255), "
                + "mi_title varchar(255), "
                + "mi_url varchar(255), "
                + "mi_status varchar(64), "
                + "mi_quality varchar(64), "
                + "_CREATE_DATE varchar(128) NOT NULL, "
                + "_UPDATE_DATE varchar(128) NOT NULL, "
                + "task_id integer )");

        db.execSQL("CREATE TABLE IF NOT EXISTS Playlist (_ID integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "_NAME varchar(255), "
                + "_TYPE integer, "
                + "_CLIPS integer, "
                + "_LENGTH integer, "
                + "_CREATE_DATE varchar(128) NOT NULL, "
                + "_UPDATE_DATE varchar(128) NOT NULL)");

        db.execSQL("CREATE TABLE IF NOT EXISTS PlaylistItem (_ID integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "_PLAYLISTID integer, "
                + "_MEDIAID integer, "
                + "_CREATE_DATE varchar(128) NOT NULL, "
                + "_UPDATE_DATE varchar(128) NOT NULL)");

        // These helpers are the same ones onUpgrade uses to create or rebuild tables, which keeps
        // fresh and upgraded schemas aligned.
        createVideoTable(db);
        createTransferTaskTable(db);
        createFavoriteTable(db);
        createCloudTable(db);
        createPCTable(db);

        LogUtil.i(TAG, "Database initialized");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d(TAG, "db upgrade from " + oldVersion + " to " + newVersion);

        // Each of the first two blocks runs only when the upgrade crosses its version, so a jump
        // from 1 to 5 applies every step in turn; this one adds source and source_id to a Video
        // table from version 1.
        if (newVersion >= DB_VERSION_2 && oldVersion < DB_VERSION_2) {
            db.execSQL("Alter table Video add column source varchar(64)");
            db.execSQL("Alter table Video add column source_id varchar(64)");
        }

        if (newVersion >= DB_VERSION_3 && oldVersion < DB_VERSION_3) {
            db.execSQL("Alter table DownloadMediaInfo add column task_id integer");

            // TransferTask first appears at version 3; IF NOT EXISTS makes the call do nothing if
            // the table is already there.
            createTransferTaskTable(db);
        }

        // Unlike the blocks above, this one is gated on oldVersion alone. Any database at version
        // 4 or lower has its Video table rebuilt by renaming it, recreating it from
        // createVideoTable, copying the rows and dropping the old copy, so the date values can be
        // converted on the way.
        if (oldVersion <= DB_VERSION_4) {
            db.execSQL("Alter table Video RENAME TO TEMP_Video");

            LogUtil.i(TAG, "Rename Video to TEMP_Video");

            createVideoTable(db);

            // Reads the old rows with the current column list, so TEMP_Video must already hold
            // every column in TableSchema.VIDEO.COLS; the version 2 step above supplies source and
            // source_id.
            Cursor cursor = db.query("TEMP_Video", TableSchema.VIDEO.COLS, null, null, null, null, null);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                ContentValues video = new ContentValues();

                video.put("EXTID", cursor.getInt(cursor.getColumnIndex("EXTID")));
                video.put("_NAME", cursor.getString(cursor.getColumnIndex("_NAME")));
                video.put("_PATH", cursor.getString(cursor.getColumnIndex("_PATH")));
                video.put("_DURATION", cursor.getLong(cursor.getColumnIndex("_DURATION")));
                video.put("SIZE", cursor.getLong(cursor.getColumnIndex("SIZE")));
                video.put("WIDTH", cursor.getInt(cursor.getColumnIndex("WIDTH")));
                video.put("HEIGHT", cursor.getInt(cursor.getColumnIndex("HEIGHT")));
                video.put("RESUME_OFFSET", cursor.getLong(cursor.getColumnIndex("RESUME_OFFSET")));
                video.put("_THUMBNAIL", cursor.getString(cursor.getColumnIndex("_THUMBNAIL")));
                video.put("LAST_PLAYED", cursor.getString(cursor.getColumnIndex("LAST_PLAYED")));
                video.put("source", cursor.getString(cursor.getColumnIndex("source")));
                video.put("source_id", cursor.getString(cursor.getColumnIndex("source_id")));
                video.put("_MIME_TYPE", cursor.getString(cursor.getColumnIndex("_MIME_TYPE")));

                String createDate = cursor.getString(cursor.getColumnIndex("_CREATE_DATE"));
                String updateDate = cursor.getString(cursor.getColumnIndex("_UPDATE_DATE"));

                // Both dates must be numeric strings; otherwise Long.parseLong throws
                // NumberFormatException, and the exception propagates out of onUpgrade.
                long create = Long.parseLong(createDate);
                long update = Long.parseLong(updateDate);

                // 13 as milliseconds
                if (createDate.length() == 13) {
                    // Only the create date's length is checked, and it decides the unit for both
                    // dates: "1600000000123" (13 digits) is treated as milliseconds and stored as
                    // 1600000000, while a 10-digit value is copied unchanged.
                    video.put("_CREATE_DATE", create / 1000);
                    video.put("_UPDATE_DATE", update / 1000);
                } else {
                    video.put("_CREATE_DATE", create);
                    video.put("_UPDATE_DATE", update);
                }

                // _ID is not copied, so each row gets a fresh id here and the ids from the old
                // table are not kept.
                db.insert("Video", null, video);

                cursor.moveToNext();
            }

            cursor.close();

            // The temporary table is dropped only after the loop has copied every row.
            db.execSQL("Drop table TEMP_Video");
        }

        // Runs on every upgrade whatever the old version was; IF NOT EXISTS leaves tables that are
        // already present untouched, so their existing columns do not change.
        createFavoriteTable(db);
        createCloudTable(db);
        createPCTable(db);

        LogUtil.i(TAG, "newVersion: " + newVersion + " === oldVersion: " + oldVersion);
    }

    /**
     * Shared by onCreate and the rebuild in onUpgrade; LAST_PLAYED is NOT NULL, so each copied row
     * needs a value there.
     */
    private void createVideoTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Video (_ID integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "EXTID integer, "
                + "_NAME varchar(255), "
                + "_DURATION integer,"
                + "_THUMBNAIL text, "
                + "_PATH text NOT NULL, "
                + "SIZE integer,"
                + "_MIME_TYPE varchar(255), "
                + "WIDTH integer,"
                + "HEIGHT integer,"
                + "LAST_PLAYED varchar(128) NOT NULL, "
                + "RESUME_OFFSET integer,"
                + "_CREATE_DATE integer, "
                + "_UPDATE_DATE integer, "
                + "source varchar(64), "
                + "source_id varchar(64))");
    }

    private void createTransferTaskTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS TransferTask (_ID integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "TYPE integer, "
                + "STATUS integer, "
                + "DEVICE varchar(128), "
                + "URI varchar(1024), "
                + "TID varchar(128))");
    }

    private void createFavoriteTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS Favorite (_ID integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "SOURCE_ID varchar(128) NOT NULL, "
                + "TYPE integer, "
                + "DEVICE_ID varchar(128), "
                + "_CREATE_DATE varchar(128) NOT NULL, "
                + "_UPDATE_DATE varchar(128) NOT NULL)");
    }

    /**
     * CloudProvider filters these rows by USER_ID and DEFAULT_VIDEO, and FAVORITE_VIDEO holds the
     * 1 or 0 written by toggleFavorite.
     */
    private void createCloudTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS Cloud (_ID integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "TITLE varchar, "
                + "FILE_NAME varchar, "
                + "FILE_SIZE integer, "
                + "FILE_FORMAT varchar(128), "
                + "STATUS varchar(128), "
                + "TYPE varchar(128), "
                + "HEIGHT integer, "
                + "WIDTH integer, "
                + "BITRATE integer, "
                + "ROTATION integer, "
                + "DURATION integer, "
                + "VIDEO_FORMAT varchar(128), "
                + "AUDIO_FORMAT varchar(128), "
                + "DEVICE_TYPE varchar(128), "
                + "MEDIA_ID varchar, "
                + "MEDIA_TYPE varchar(128), "
                + "SOURCE varchar, "
                + "SOURCE_ID varchar, "
                + "RESUME_OFFSET integer, "
                + "MEDIA_OWNER_ID varchar(128), "
                + "DEFAULT_VIDEO integer, "
                + "ACCESS_DATE integer, "
                + "ADD_DATE integer, "
                + "CREATE_DATE integer, "
                + "MOD_DATE integer, "
                + "DISPLAY_CREATE_DATE integer, "
                + "DISPLAY_CREATE_DATE_SCORE integer, "
                + "IMAGE_BASE_PATH varchar, "
                + "IMAGE_FILES varchar, "
                + "IMAGE_URL varchar, "
                + "IMAGE_OVERLAY_FILES varchar, "
                + "FAVORITE_VIDEO integer, "
                + "USER_ID varchar)");

    }

    /**
     * The same statement runs on install and on every upgrade, so fresh and upgraded databases
     * that lack the table get identical PC columns.
     */
    private void createPCTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS PC (_ID integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "TITLE varchar, "
                + "FILE_NAME varchar, "
                + "FILE_SIZE integer, "
                + "FILE_FORMAT varchar(128), "
                + "FILE_PATH varchar, "
                + "HEIGHT integer, "
                + "WIDTH integer, "
                + "BITRATE integer, "
                + "ROTATION integer, "
                + "DURATION integer, "
                + "VIDEO_FORMAT varchar(128), "
                + "AUDIO_FORMAT varchar(128), "
                + "MEDIA_ID varchar(128), "
                + "MEDIA_TYPE varchar(128), "
                + "MIME_TYPE varchar(128), "
                + "SOURCE varchar(128), "
                + "SOURCE_ID varchar(128), "
                + "IS_ACCESSIBLE integer, "
                + "ADD_DATE integer, "
                + "CREATE_DATE integer, "
                + "MOD_DATE integer, "
                + "DISPLAY_CREATE_DATE integer, "
                + "DISPLAY_CREATE_DATE_SCORE integer, "
                + "IMAGE_URL varchar, "
                + "FAVORITE_VIDEO integer, "
                + "USER_ID varchar, "
                + "INSTANCE_ID varchar)");
    }
}
