/*
 * Keeps a local Audio table in step with the device's media store and serves reads and deletes on
 * it. One instance is created lazily through getInstance and holds a writable database opened via
 * DBHelper, plus the Context used for content-resolver queries. migration walks every row from
 * queryAllFromSystem and looks each file path up with queryByPath. It calls insert only for paths
 * not yet stored, fetching album art with getThumbnailFromSystem along the way. migration never
 * updates or removes rows, so running it again adds only paths that are new since the last run.
 */
package com.altarel.rpplayer.library.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;

import com.altarel.rpplayer.util.DateUtil;

public class AudioProvider extends BaseProvider {
    private static final String TAG = "AudioProvider";

    /**
     * Shared by every caller once built; the Context passed on the first getInstance call is the
     * one kept, and contexts passed later are ignored.
     */
    private static AudioProvider instance = null;

    private SQLiteDatabase sqLiteDatabase;
    private Context mContext;

    private AudioProvider(Context context) {
        mContext = context;

        DBHelper dbHelper = new DBHelper(context, null);
        sqLiteDatabase = dbHelper.getWritableDatabase();
    }

    /**
     * Double-checked creation: the outer test skips locking once the instance exists, and the
     * inner test stops two threads that both saw null from building two providers.
     */
    public static AudioProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (AudioProvider.class) {
                if (instance == null) {
                    instance = new AudioProvider(context);
                }
            }
        }

        return instance;
    }

    @Override
    public void migration() {
        Cursor cursor = queryAllFromSystem();

        // A null cursor means the media store query threw IllegalArgumentException, so nothing is
        // migrated.
        if (null == cursor) return;

        // Positions on the first row so the do-while below can read it before advancing; an empty
        // result closes the cursor and returns without touching the table.
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }

        Cursor cur;
        do {
            // Each system row is matched by its file path, so _PATH is the de-duplication key: a
            // path already stored is skipped even if its title or size has changed since.
            cur = queryByPath(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));

            if (cur != null) {
                if (cur.getCount() == 0) {
                    // Album art is resolved per new row through a separate albums query keyed by
                    // the row's ALBUM_ID.
                    insert(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)),
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)),
                            getThumbnailFromSystem(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID))));

                }

                // Closed on each pass so that one lookup cursor per system row is not left open.
                cur.close();
            }
        } while (cursor.moveToNext());

        cursor.close();
    }

    public Cursor queryAll(String orderBy) {
        // orderBy is handed straight to SQLite; null leaves the row order unspecified.
        return sqLiteDatabase.query("Audio", TableSchema.AUDIO.COLS, null, null, null, null, orderBy);
    }

    public Cursor queryByPath(String path) {
        return sqLiteDatabase.query("Audio", TableSchema.AUDIO.COLS, "_PATH = ?", new String[]{path}, null, null, null);
    }

    @Override
    public int deleteByID(String audioID) {
        // Returns the number of rows deleted, which is 0 when no _ID matches.
        return sqLiteDatabase.delete("Audio", "_ID = ?", new String[] { audioID });
    }

    public int deleteByPath(String path) {
        return sqLiteDatabase.delete("Audio", "_PATH = ?", new String[] { path });
    }

    /**
     * Returns the new row id, or -1 when SQLite's insert fails, for example when path is null and
     * breaks the NOT NULL constraint on _PATH.
     */
    public long insert(String name, String album, String artist, long duration, String path, long size, String mimeType, String thumbnail) {
        ContentValues values = new ContentValues();
        values.put("_NAME", name);
        values.put("_ALBUM", album);
        values.put("_ARTIST", artist);
        values.put("_DURATION", duration);
        values.put("_PATH", path);
        values.put("SIZE", size);
        values.put("_MIME_TYPE", mimeType);
        values.put("_THUMBNAIL", thumbnail);

        // Both timestamps come from separate calls to DateUtil.nowStr, so each holds the current
        // time at insert.
        values.put("_CREATE_DATE", DateUtil.nowStr());
        values.put("_UPDATE_DATE", DateUtil.nowStr());

        return this.sqLiteDatabase.insert("Audio", null, values);
    }

    public Cursor queryAllFromSystem() {
        try
        {
            return mContext.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.MIME_TYPE,
                            MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATA},
                    null, null, null);
        }
        catch (IllegalArgumentException e)
        {
            // The exception is turned into a null return, which migration treats as having nothing
            // to migrate.
            return null;
        }
    }

    /**
     * Uses the same projection as queryAllFromSystem but filters to one DATA path; unlike that
     * method, it does not catch exceptions.
     */
    public Cursor queryFromSystem(String path) {

        return mContext.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.MIME_TYPE,
                        MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, null);
    }

    /**
     * Returns the ALBUM_ART value of the album whose _ID equals albumID. It returns null when
     * albumID is null, when the resolver gives no cursor, or when no album row matches.
     */
    public String getThumbnailFromSystem(String albumID) {
        Cursor cursor;
        String[] projection = null;
        String string = null;
        if (albumID == null)
            return string;

        String selection = MediaStore.Audio.Albums._ID + " = ?";
        String[] selectionArgs = new String[] { albumID };

        projection = new String[] { MediaStore.Audio.Albums.ALBUM_ART };
        cursor = mContext.getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs,
                null);
        if (cursor == null)
            return string;

        if (!cursor.moveToFirst()) {
            string = null;
        } else {
            string = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART));
        }
        cursor.close();

        return string;
    }
}
