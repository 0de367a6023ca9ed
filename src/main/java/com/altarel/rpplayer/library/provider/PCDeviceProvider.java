/*
 * Stores and reads the PCDevice table of known PC instances. Each row is keyed by instance_id and
 * carries a name, version, base url, internal and external IP, and create and update times.
 * getInstance builds one shared object from the first Context it gets, and that object opens a
 * writable database through DBHelper once. Every method runs directly on that handle. The query
 * methods return open cursors sorted by newest update first, and the caller must close them;
 * migration combines queryByID with insert or update to keep one device's row current.
 */
package com.altarel.rpplayer.library.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.altarel.rpplayer.util.DateUtil;

public class PCDeviceProvider extends BaseProvider {

    private static final String TAG = "PCDeviceProvider";

    /**
     * Created lazily by getInstance; later calls return it and ignore the Context they pass.
     */
    private static PCDeviceProvider instance;

    private SQLiteDatabase sqLiteDatabase;

    private Context mContext;

    private PCDeviceProvider(Context context) {
        mContext = context;
        DBHelper dbHelper = new DBHelper(context, null);

        sqLiteDatabase = dbHelper.getWritableDatabase();
    }

    public static PCDeviceProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (PCDeviceProvider.class) {
                if (instance == null)
                    instance = new PCDeviceProvider(context);
            }
        }
        return instance;
    }

    /**
     * Matches every row with this instance_id; the caller owns the returned cursor and must close
     * it.
     */
    public Cursor queryByID(String ID) {
        Cursor cursor = sqLiteDatabase.query(
                "PCDevice",
                TableSchema.PCDEVICE.COLS,
                "instance_id =?", new String[]{ID},
                null, null, "_UPDATE_DATE DESC"
        );

        return cursor;
    }

    /**
     * Both instance_id and internal_IP must match, so a device seen under a new internal address
     * yields no rows here.
     */
    public Cursor queryByIDAndIP(String ID, String iP) {
        Cursor cursor = sqLiteDatabase.query(
                "PCDevice",
                TableSchema.PCDEVICE.COLS,
                "instance_id =? and internal_IP =?", new String[]{ID, iP},
                null, null, "_UPDATE_DATE DESC"
        );

        return cursor;
    }

    public Cursor queryByAll() {
        Cursor cursor = sqLiteDatabase.query(
                "PCDevice",
                TableSchema.PCDEVICE.COLS,
                null, null,
                null, null, "_UPDATE_DATE DESC"
        );

        return cursor;
    }

    public long insert(String instanceID, String instanceName,
                       String version, String base_url,
                       String internal_IP, String external_IP) {
        // A null or empty instance ID skips the database and returns 0, which differs from the -1
        // that SQLiteDatabase.insert returns on failure.
        if (TextUtils.isEmpty(instanceID))
            return 0;

        ContentValues cv = new ContentValues();
        cv.put("instance_id", instanceID);
        cv.put("instance_name", instanceName);
        cv.put("version", version);
        cv.put("base_url", base_url);
        cv.put("internal_IP", internal_IP);
        cv.put("external_IP", external_IP);
        // A new row starts with both dates set; update later refreshes only _UPDATE_DATE.
        cv.put("_UPDATE_DATE", DateUtil.nowStr());
        cv.put("_CREATE_DATE", DateUtil.nowStr());

        return sqLiteDatabase.insert("PCDevice", null, cv);
    }

    public long update(String instanceID, String version,
                       String base_url, String internal_IP, String external_IP) {

        // Returns 0 for a null or empty ID without touching the table; otherwise returns the
        // number of rows changed, which is every row with that instance_id. The instance name is
        // not written here, so the stored name stays.
        if (TextUtils.isEmpty(instanceID))
            return 0;

        ContentValues cv = new ContentValues();
        cv.put("version", version);
        cv.put("base_url", base_url);
        cv.put("internal_IP", internal_IP);
        cv.put("external_IP", external_IP);
        cv.put("_UPDATE_DATE", DateUtil.nowStr());

        return sqLiteDatabase.update(
                "PCDevice",
                cv,
                "instance_id = ?",
                new String[]{instanceID}
        );
    }

    // Inserts the device if unknown, otherwise updates it when version, base url or internal IP changed
    public synchronized void migration(
            String instanceID, String instanceName, String version,
            String base_url, String internal_IP, String external_IP) {

        String logInfo = "";

        if (TextUtils.isEmpty(instanceID))
            return;

        // The method is synchronized on the shared instance, so two threads running migration
        // cannot both find zero rows and insert the same instance.
        Cursor mPlayerCursor = queryByID(instanceID);
        // moveToFirst positions the cursor on the most recently updated row; on an empty cursor it
        // returns false and the count check below takes the insert branch.
        mPlayerCursor.moveToFirst();

        if (mPlayerCursor.getCount() == 0) {
            // Insert
            logInfo =
                    instanceID + " " +
                            instanceName + " " +
                            base_url + " " +
                            internal_IP + " " +
                            external_IP;

            insert(instanceID, instanceName, version, base_url, internal_IP, external_IP);

            Log.d(TAG, "added for insert device check after " + logInfo);

        } else {

            String dbVersion = mPlayerCursor.getString(mPlayerCursor.getColumnIndex("version"));
            String dbBase_Url = mPlayerCursor.getString(mPlayerCursor.getColumnIndex("base_url"));
            String dbInternal_IP = mPlayerCursor.getString(mPlayerCursor.getColumnIndex("internal_IP"));
            mPlayerCursor.getString(mPlayerCursor.getColumnIndex("external_IP"));

            // Only version, base url and internal IP are compared, so a change in the external IP
            // alone writes nothing. For example, stored version 2 against incoming version 3
            // triggers update, which also rewrites external_IP.
            if (!dbVersion.equals(version) || !dbBase_Url.equals(base_url) ||
                    !dbInternal_IP.equals(internal_IP)) {
                // update
                update(instanceID, version, base_url, internal_IP, external_IP);

                Log.d(TAG, "added by devuser for the update DB");
            } else {
                Log.d(TAG, "added by devuser for the same DB");
            }
        }

        mPlayerCursor.close();
    }

    @Override
    public int deleteByID(String ID) {
        // Deletes by the table's _ID row key, not by instance_id; deleteByInstanceId covers that
        // case.
        return sqLiteDatabase.delete("PCDevice", "_ID =?", new String[]{ID});
    }

    public int deleteByInstanceId(String instanceId) {
        return sqLiteDatabase.delete("PCDevice", "instance_id =?", new String[]{instanceId});
    }

    public int deleteAll() {
        Log.d(TAG, "pd-check delete all");
        // A null where clause removes every device row.
        return sqLiteDatabase.delete("PCDevice", null, null);
    }

    @Override
    public void migration() {
    }
};
