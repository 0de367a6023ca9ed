/*
 * Tracks favorites in the Favorite table, where each row holds a TYPE code (1 local, 2 PC, 3
 * cloud, 4 local folder, 5 PC folder), a SOURCE_ID and, for PC entries, a DEVICE_ID. Local items,
 * local folders and PC folders are toggled by whether a row exists: a check counts matching rows,
 * and a toggle deletes the first match or inserts a new row. PC and cloud media favorites instead
 * live in a FAVORITE_VIDEO column read through PCProvider and CloudProvider. One lazily created
 * instance holds the writable database.
 */
package com.altarel.rpplayer.library.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altarel.rpplayer.library.db.RPCursor;
import com.altarel.rpplayer.util.DateUtil;

public class FavoriteProvider extends BaseProvider{
    private static final String TAG = FavoriteProvider.class.getSimpleName();
    private static FavoriteProvider instance = null;
    private Context mContext;
    private SQLiteDatabase sqLiteDatabase;
    /**
     * TYPE codes stored in the Favorite table. Every insert and type-filtered query passes one of
     * them, as an int or as a bound string.
     */
    private static final int PC = 2;
    private static final int CLOUD = 3;
    private static final int LOCAL = 1;
    private static final int LOCAL_FOLDER = 4;
    private static final int PC_FOLDER = 5;

    /**
     * Opens the writable database once. The Context is kept so the PC and cloud methods can reach
     * the PCProvider and CloudProvider singletons.
     */
    private FavoriteProvider(Context context) {
        super();
        mContext = context;
        DBHelper dbHelper = new DBHelper(mContext, null);
        sqLiteDatabase = dbHelper.getWritableDatabase();
    }

    /**
     * The first caller's Context is used; later arguments are ignored.
     */
    public static FavoriteProvider getInstance(Context context) {
        if (instance== null){
            synchronized(FavoriteProvider.class){
                if (instance== null){
                    instance = new FavoriteProvider(context);
                }
            }
        }
        return instance;
    }

    public Cursor queryAll(){
        Cursor cursor = sqLiteDatabase.query("Favorite", TableSchema.FAVORITE.COLS, null,null, null, null, null);

        return cursor;
    }

    private Cursor queryForLocalBySourceID(String sourceID){


        Cursor cursor = sqLiteDatabase.query("Favorite", TableSchema.FAVORITE.COLS, "TYPE = ? and SOURCE_ID =?",new String[]{String.valueOf(LOCAL),sourceID}, null, null, null);

        return cursor;
    }

    public Cursor queryForPCBySourceIDAndDeviceID(String sourceID, String deviceID){


        // All three values are bound, so the same source on different devices yields separate
        // results.
        Cursor cursor = sqLiteDatabase.query("Favorite", TableSchema.FAVORITE.COLS, "TYPE = ? and SOURCE_ID =? and DEVICE_ID =?",new String[]{String.valueOf(PC),sourceID,deviceID}, null, null, null);

        return cursor;
    }

    @Override
    public int deleteByID(String ID){

        return sqLiteDatabase.delete("Favorite", "_ID = ?",new String[]{ID});
    }

    public int deletePCAndCloud(){

        // Removes PC and cloud media rows (types 2 and 3) but keeps local, local-folder and
        // PC-folder favorites.
        return sqLiteDatabase.delete("Favorite", "TYPE = ? or TYPE = ?",new String[]{String.valueOf(PC), String.valueOf(CLOUD)});
    }

    private long insertForLocal(String sourceID){
        return insert(LOCAL, null,sourceID);
    }

    private long insertForLocalFolder(String sourceID){
        return insert(LOCAL_FOLDER, null,sourceID);
    }


    private long insertForPC(String deviceID,String sourceID){
        return insert(PC, deviceID,sourceID);
    }

    private long insertForPCFolder(String deviceID,String sourceID){
        return insert(PC_FOLDER, deviceID,sourceID);
    }

    /**
     * Both dates take the current time. Local types pass a null deviceId, which stores NULL in
     * DEVICE_ID.
     */
    private long insert(int type, String deviceId, String sourceId){
        ContentValues values = new ContentValues();

        values.put("TYPE" ,type);
        values.put("DEVICE_ID", deviceId);
        values.put("SOURCE_ID", sourceId);
        values.put("_CREATE_DATE" , DateUtil.nowStr());
        values.put("_UPDATE_DATE", DateUtil.nowStr());
        return sqLiteDatabase.insert("Favorite", null, values);
    }

    public int deleteAll(){

        return sqLiteDatabase.delete("Favorite", null , null);
    }

    /**
     * Any matching row counts as a favorite, even if several exist.
     */
    public boolean checkLocalFavorite(String mediaId){
        Cursor cursor = queryForLocalBySourceID(mediaId);
        boolean result = false;
        if(cursor.getCount() > 0){
            result = true;
        }
        cursor.close();
        return result;
    }

    public void toggleFavoriteForLocal(String mediaId){

        // If several rows match, only the first is deleted, so checkLocalFavorite still returns
        // true after the toggle.
        Cursor cursor = queryForLocalBySourceID(mediaId);
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            int  id = cursor.getInt(cursor.getColumnIndex("_ID"));
            //删除收藏
            deleteByID(String.valueOf(id));

        }else{
            //添加收藏
            insertForLocal(mediaId);
        }
        cursor.close();
    }


    private Cursor queryForLocalFolder(String mediaId){

        Cursor cursor = sqLiteDatabase.query("Favorite", TableSchema.FAVORITE.COLS, "TYPE = ? and SOURCE_ID =?",new String[]{String.valueOf(LOCAL_FOLDER),mediaId}, null, null, null);
        return cursor;
    }

    public boolean checkLocalFolderFavorite(String mediaId){
        Cursor cursor = queryForLocalFolder(mediaId);
        boolean result = false;
        if(cursor.getCount() > 0){
            result = true;
        }
        cursor.close();
        return result;
    }

    public void toggleFavoriteForLocalFolder(String mediaId){

        // Uses the same presence toggle as the local item, but with TYPE 4 in both the lookup and
        // the insert.
        Cursor cursor = queryForLocalFolder(mediaId);
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            int  id = cursor.getInt(cursor.getColumnIndex("_ID"));
            //删除收藏
            deleteByID(String.valueOf(id));

        }else{
            //添加收藏
            insertForLocalFolder(mediaId);
        }
        cursor.close();
    }



    /**
     * The state comes from the FAVORITE_VIDEO column of the first row PCProvider returns. A value
     * of 1 means favorite, and no row means false.
     */
    public boolean checkPCFavorite(String deviceId,String mediaId){
        PCProvider pcProvider = PCProvider.getInstance(mContext);
        RPCursor cursor = pcProvider.queryByMediaId(mediaId, deviceId);
        boolean result = false;
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            if(1 == cursor.getInt(cursor.getColumnIndex("FAVORITE_VIDEO"))){
                result = true;
            }
        }

        cursor.close();
        return result;
    }

    /**
     * Unlike the other toggles, the caller supplies the new state rather than it being derived
     * from the current one.
     */
    public void toggleFavoriteForPC(String deviceId,String mediaId, boolean isFavorite){
        PCProvider pcProvider = PCProvider.getInstance(mContext);
        pcProvider.toggleFavorite(mediaId, deviceId,isFavorite);
    }



    private Cursor queryForPCFolder(String path, String deviceId){

        // path is matched against SOURCE_ID and device against DEVICE_ID, the same columns
        // insertForPCFolder fills.
        Cursor cursor = sqLiteDatabase.query("Favorite", TableSchema.FAVORITE.COLS, "TYPE = ? and SOURCE_ID =? and DEVICE_ID =?",new String[]{String.valueOf(PC_FOLDER),path,deviceId}, null, null, null);
        return cursor;
    }


    public boolean checkPCFolderFavorite(String path, String deviceId){
        Cursor cursor = queryForPCFolder(path, deviceId);
        boolean result = false;
        if(cursor.getCount() > 0){
            result = true;
        }

        cursor.close();
        return result;
    }

    public void toggleFavoriteForPCFolder(String path, String deviceId){
        Cursor cursor = queryForPCFolder(path, deviceId);
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            int  id = cursor.getInt(cursor.getColumnIndex("_ID"));
            //删除收藏
            deleteByID(String.valueOf(id));
        }else{
            //添加收藏
            insertForPCFolder(deviceId, path);
        }
        cursor.close();
    }



    /**
     * This reads CloudProvider's FAVORITE_VIDEO for the first matching row, so no Favorite row is
     * involved.
     */
    public boolean checkCloudFavorite(String mediaId){
        CloudProvider cloudProvider = CloudProvider.getInstance(mContext);
        RPCursor cursor = cloudProvider.queryByMediaId(mediaId);
        boolean result = false;
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            if(1 == cursor.getInt(cursor.getColumnIndex("FAVORITE_VIDEO"))){
                result = true;
            }
        }

        cursor.close();
        return result;
    }

    public void toggleFavoriteForCloud(String mediaId){
        // Reads the current flag and asks CloudProvider to store its inverse; for example, a
        // stored 1 becomes false. A missing row reads as false, so the request becomes true.
        boolean isFavorite = checkCloudFavorite(mediaId);
        CloudProvider cloudProvider = CloudProvider.getInstance(mContext);
        cloudProvider.toggleFavorite(mediaId, !isFavorite);

    }

    /**
     * Gives callers the local TYPE code, 1.
     */
    public  static int GetLocalType(){
        return LOCAL;
    }

    @Override
    public void migration() {

    }
}
