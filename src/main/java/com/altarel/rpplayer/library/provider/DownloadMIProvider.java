/*
 * Keeps download and upload task records in the DownloadMediaInfo SQLite table. It offers queries
 * that return open cursors, plus insert, update and delete helpers keyed by mi_id with
 * instance_id, by row _ID, task_id, mi_url or mi_status. One process-wide instance, created by
 * getInstance(Context), holds the writable database that the query and write methods share. Rows
 * carry a source_id fixed per operation: insertforDownload writes 2, insertforUpload writes 3, and
 * the tag methods filter on 1. Returned cursors belong to the caller, who must close them.
 */
package com.altarel.rpplayer.library.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.altarel.rpplayer.util.DateUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.io.File;

public class DownloadMIProvider extends BaseProvider{

    private final static String TAG = DownloadMIProvider.class.getSimpleName();

    /**
     * Values stored in mi_status. The success value 2 is what the literal 2 in several where
     * clauses below matches. 2000, 2001, 3000 and 3001 form the set that queryOnGoingTask selects.
     */
    public static final int STATUS_CANCEL = -1;
    //失败
    public static final int STATUS_FAIL = 0;
    //成功
    public static final int STATUS_SUCCEED = 2;
    public static final int STATUS_DOWN_START = 2000;
    //下载任务运行中
    public static final int STATUS_DOWN_GOING = 2001;
    //下载任务等待中
    public static final int STATUS_DOWN_QUEUE = 2002;
    //下载任务暂停
    public static final int STATUS_DOWN_PAUSE = 2003;
    //上传云任务初始化
    public static final int STATUS_UPLOAD_INIT = 3000;
    //上传云任务运行中
    public static final int STATUS_UPLOAD_GOING = 3001;
    //上传云任务等待中
    public static final int STATUS_UPLOAD_QUEUE = 3002;
    //上传云任务暂停
    public static final int STATUS_UPLOAD_PAUSE = 3003;

    public static final int STATUS_TAG_INIT = 8000;
    public static final int STATUS_TAG_POSTED = 8001;


    private Context mContext;
    private SQLiteDatabase sqLiteDatabase;
    /**
     * Set only by getInstance(Context) and never reset, so it lives for the rest of the process.
     */
    private static DownloadMIProvider instance = null;

    /**
     * Returns null until getInstance(Context) has run once, so callers of this form rely on that
     * call having happened earlier.
     */
    public static DownloadMIProvider getInstance() {
        return instance;
    }

    /**
     * Double-checked lazy creation under the class lock. The Context from the first call is kept,
     * and later calls ignore their argument.
     */
    public static DownloadMIProvider getInstance(Context context) {

        if (instance== null){
            synchronized(DownloadMIProvider.class){
                if (instance== null){
                    instance = new DownloadMIProvider(context);
                }
            }
        }
        return instance;
    }

    private DownloadMIProvider(Context context) {
        super();
        mContext = context;
        // The database is opened once here and reused by every later query and write. An
        // SQLiteException while opening is caught, so the field is set only when opening succeeds.
        DBHelper dbHelper = new DBHelper(mContext, null);

        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
        }
        catch(SQLiteException e){

        }
    }

    /**
     *
     * @return
     *   Cursor
     */
    public Cursor queryByID(String _id,String instanceId){

        // Both values are bound, so an mi_id that appears on several instances returns only this
        // instance's rows, most recently updated first.
        Cursor cursor = sqLiteDatabase.query("DownloadMediaInfo", TableSchema.DOWNLOADMEDIAINFO.COLS,"mi_id =? and instance_id=?", new String[] { _id,instanceId }, null, null, "_UPDATE_DATE DESC");

        return cursor;
    }

    /**
     * -2 selects every record not yet succeeded, -3 selects all records
     * @return
     *   Cursor
     */
    public Cursor queryByAll(int status){

        // Turns the code into a clause tail. -2 gives "!=2" (every row not at STATUS_SUCCEED), and
        // any other value gives "=status"; for example, 2001 becomes mi_status=2001. For -3 the
        // built string is discarded and a null selection returns every row. Results are ordered
        // newest created first.
        String condition="";
        if(status == -2) {
            condition = "!="+DownloadMIProvider.STATUS_SUCCEED;
        }else{
            condition = "=" + status;
        }

        Cursor cursor = sqLiteDatabase.query("DownloadMediaInfo", TableSchema.DOWNLOADMEDIAINFO.COLS,
                (-3 == status)?null : ("mi_status" + condition),null, null, null, "_CREATE_DATE DESC");

        return cursor;
    }

    /**
     *
     * @return
     *   Cursor
     */
    public Cursor queryByStatus(String status){

        // The status string is appended to the clause without binding, so it must be a bare SQL
        // value such as "2002".
        String condition="="+status;

        Cursor cursor = sqLiteDatabase.query("DownloadMediaInfo", TableSchema.DOWNLOADMEDIAINFO.COLS,
                "mi_status" + condition,null, null, null, "_UPDATE_DATE DESC");

        return cursor;
    }

    /**
     *
     * @return
     *   Cursor
     */
    public Cursor queryOnGoingTask(){

        // The literal codes equal STATUS_DOWN_START, STATUS_DOWN_GOING, STATUS_UPLOAD_INIT and
        // STATUS_UPLOAD_GOING, so queued and paused tasks are left out.
        Cursor cursor = sqLiteDatabase.query("DownloadMediaInfo", TableSchema.DOWNLOADMEDIAINFO.COLS,
                "mi_status IN (2000,2001,3000,3001)",null, null, null, "_UPDATE_DATE DESC");

        return cursor;
    }

    /**
     *
     * @return
     *   Cursor
     */
    public Cursor queryTag2DownloadTodoList(String status, String instanceId){

        // The order must match the placeholders built below: instance, then status, then source
        // "1".
        String[] whereArgs = new String[]{
                instanceId
                , status
                , "1"
        };
        StringBuilder sb_where=new StringBuilder();
        sb_where.append("instance_id=?");
        sb_where.append(" AND mi_status=?");
        sb_where.append(" AND source_id=?");

        // Ascending create date puts the earliest-added pending item first.
        Cursor cursor = sqLiteDatabase.query("DownloadMediaInfo",
                TableSchema.DOWNLOADMEDIAINFO.COLS,
                sb_where.toString(),whereArgs, null, null, "_CREATE_DATE ASC");

        return cursor;
    }


    /**
     *
     * @return
     *   Cursor
     */
    public Cursor queryTag2DownloadDoingList(String instancId){

        // Selects source 1 rows of this instance that have not reached status 2, with the least
        // recently updated row first.
        String[] whereArgs = new String[]{
                instancId
                , "1"
        };

        StringBuilder sb_where=new StringBuilder();
        sb_where.append("mi_status!= 2");
        sb_where.append(" AND instance_id=?");
        sb_where.append(" AND source_id=?");

        Cursor cursor = sqLiteDatabase.query("DownloadMediaInfo",
                TableSchema.DOWNLOADMEDIAINFO.COLS,
                sb_where.toString(),whereArgs, null, null, "_UPDATE_DATE ASC");

        return cursor;
    }

    /**
     *
     * @return
     *   Cursor
     */
    public Cursor queryForNonUpdate(){
        // Spans every source and instance: any row whose status is not 2.
        Cursor cursor = sqLiteDatabase.query("DownloadMediaInfo", TableSchema.DOWNLOADMEDIAINFO.COLS,
                "mi_status!= 2", null, null, null, "_UPDATE_DATE DESC");

        return cursor;
    }


    /**
     * insert uploadcloud    pc
     * @param _id
     * @param assetId
     * @param instanceId
     * @param title
     * @return row id
     */
    public long insertforUpload(String _id,String mediaId,String assetId,String
            instanceId, String instancename, String title ,long taskId ,String mi_url,String mi_status){
        // Builds a source 3 row with an empty owner and quality "0". Both dates take the current
        // time. SQLiteDatabase.insert returns the new row ID, or -1 when the insert fails.
        ContentValues values = new ContentValues();

        values.put("source_id", "3");
        values.put("mi_id", _id);
        values.put("media_id", mediaId);
        values.put("mediaowner_id", "");
        values.put("asset_id", assetId);
        values.put("instance_id", instanceId);
        values.put("instance_name", instancename);
        values.put("mi_title", title);
        values.put("mi_url", mi_url);
        values.put("mi_status", mi_status);
        values.put("mi_quality", "0");
        values.put("task_id", taskId);
        values.put("_UPDATE_DATE", DateUtil.nowStr());
        values.put("_CREATE_DATE", DateUtil.nowStr());

        long insertCount =  sqLiteDatabase.insert("DownloadMediaInfo", null, values);
        return insertCount;
    }



    /**
     * insert downcloud    pc
     * @param mediaId
     * @param mediaOwnerId
     * @param assetId
     * @param instanceId
     * @param title
     * @return row id
     */
    public long insertforDownload(String mediaId,String mediaOwnerId,String assetId,String
            instanceId ,String instance_name ,  String title ,String url, String status,long taskId){
        // Builds a source 2 row with empty quality and no mi_id. The task_id is what
        // updateStatusByTaskId and queryMediaByTaskId later match on.
        ContentValues values = new ContentValues();

        values.put("source_id", "2");
        values.put("media_id", mediaId);
        values.put("mediaowner_id", mediaOwnerId);
        values.put("asset_id", assetId);
        values.put("instance_id", instanceId);
        values.put("instance_name", instance_name);
        values.put("mi_title", title);
        values.put("mi_url", url);
        values.put("mi_status", status);
        values.put("mi_quality", "");
        values.put("_UPDATE_DATE", DateUtil.nowStr());
        values.put("_CREATE_DATE", DateUtil.nowStr());
        values.put("task_id", taskId);

        long insertCount =  sqLiteDatabase.insert("DownloadMediaInfo", null, values);
        return insertCount;
    }

    /**
     * insert downcloud    pc
     * @param mediaId
     * @param mediaOwnerId
     * @param assetId
     * @param instanceId
     * @param title
     * @param createDate
     * @return row id
     */
    public long insertforDownload(String mediaId,String mediaOwnerId,String assetId,String
            instanceId ,String instance_name ,  String title ,String url, String status,long taskId
            ,String createDate){

        // A missing or invalid createDate falls back to now, while _UPDATE_DATE is always now.
        // Sorting by _CREATE_DATE therefore uses the supplied date whenever one is given.
        if(!StringUtil.isStringValid(createDate))
            createDate = DateUtil.nowStr();

        ContentValues values = new ContentValues();

        values.put("source_id", "2");
        values.put("media_id", mediaId);
        values.put("mediaowner_id", mediaOwnerId);
        values.put("asset_id", assetId);
        values.put("instance_id", instanceId);
        values.put("instance_name", instance_name);
        values.put("mi_title", title);
        values.put("mi_url", url);
        values.put("mi_status", status);
        values.put("mi_quality", "");
        values.put("_UPDATE_DATE", DateUtil.nowStr());
        values.put("_CREATE_DATE", createDate);
        values.put("task_id", taskId);

        long insertCount =  sqLiteDatabase.insert("DownloadMediaInfo", null, values);
        return insertCount;
    }

    /**
     * insert syncup    cloud
     * @param sourceId
     * @param _id
     * @param instanceId
     * @param createDate
     * @return row id
     */
    public long insertforSyncUp(String sourceId,String _id,String instanceId,String instance_name ,
                                String mi_url,String mi_status,String mi_quality,String createDate){
        // Returns 0 without inserting when _id is null or empty. Unlike the other inserts, the
        // source_id comes from the caller, and no title, asset or task_id is written.
        if(TextUtils.isEmpty(_id)) return 0;

        if(!StringUtil.isStringValid(createDate)){
            createDate = DateUtil.nowStr();
        }
        ContentValues values = new ContentValues();

        values.put("source_id", sourceId);
        values.put("mi_id", _id);
        values.put("instance_id", instanceId);
        values.put("instance_name", instance_name);
        values.put("mi_url", mi_url);
        values.put("mi_status", mi_status);
        values.put("mi_quality", mi_quality);
        values.put("_UPDATE_DATE", DateUtil.nowStr());
        values.put("_CREATE_DATE", createDate);

        long insertCount =  sqLiteDatabase.insert("DownloadMediaInfo", null, values);

        return insertCount;
    }




    /**
     * update        media      status
     * @param _id
     * @param instanceId
     * @param assetId
     * @param title
     * @param status
     * @param quality
     * @return
     */
    public long update(String _id,String instanceId,String assetId,String title
            ,String status,String quality){

        // An empty _id returns 0 with nothing written. Every row matching mi_id and instance_id
        // gets the new asset, title, status and quality. The result is the number of rows changed.
        if(TextUtils.isEmpty(_id)) return 0;
        ContentValues values = new ContentValues();

        values.put("asset_id", assetId);
        values.put("mi_title", title);
        values.put("mi_status", status);
        values.put("mi_quality", quality);
        values.put("_UPDATE_DATE", DateUtil.nowStr());

        long countFlag = sqLiteDatabase.update("DownloadMediaInfo", values,
                            "mi_id = ? and instance_id = ?",
                            new String[]{_id, instanceId});

        return countFlag;
    }


    /**
     * update        media      id by url
     * @param _id
     * @param mi_url
     * @return
     */
    public long update(String _id,String mi_url){

        // Re-keys every row whose mi_url equals the given url to the new mi_id, whatever its
        // source. _UPDATE_DATE is left unchanged here.
        if(TextUtils.isEmpty(_id)) return 0;
        ContentValues values = new ContentValues();
        values.put("mi_id", _id);

        long countFlag = sqLiteDatabase.update("DownloadMediaInfo", values,
                "mi_url = ?",
                new String[]{mi_url});

        return countFlag;
    }

    /**
     * @param _id
     * @param instanceId
     * @param status
     * @return
     */
    public int updateTag2DownloadItemStatus(String _id,String instanceId,String status){
        // Changes only mi_status and leaves _UPDATE_DATE as it was, so the update-date ordering of
        // queryTag2DownloadDoingList is not shifted by this call.
        if(TextUtils.isEmpty(_id)) return 0;
        ContentValues values = new ContentValues();
        values.put("mi_status", status);
        int countFlag = sqLiteDatabase.update("DownloadMediaInfo", values,
                "mi_id = ? and instance_id = ?",
                new String[]{_id,instanceId});

        return countFlag;
    }

    /**
     * update        media      status
     * @param mi_url
     * @param _id
     * @param status
     * @return
     */
    public int updateCloudDownloadStatus(String mi_url, String _id, String status){
        ContentValues values = new ContentValues();
        values.put("_UPDATE_DATE", DateUtil.nowStr());
        values.put("mi_status", status);
        // mi_url is replaced only when a valid url is supplied; otherwise the stored path is kept.
        if(StringUtil.isStringValid(mi_url)){
            values.put("mi_url", mi_url);
        }
        String[] whereArgs = new String[]{
                _id
        };

        // Matches the primary key _ID, passed in as _id, and only among source 2 rows. An ID
        // belonging to an upload row therefore updates nothing and returns 0.
        StringBuilder sb_where=new StringBuilder();
        sb_where.append("source_id = 2");
        sb_where.append(" and _ID= ?");

        int countFlag = sqLiteDatabase.update("DownloadMediaInfo", values,
                sb_where.toString(), whereArgs);

        return countFlag;
    }

    /**
     * update        media      status
     * @param _id
     * @return
     */
    public int updateCloudUploadStatus(String _id,String cloudId,String mediaOwnerId,String title,String url,String status,String id){
        // Here _id becomes the row's new mi_id, while id selects the row by _ID among source 3
        // rows. Every listed column is overwritten, so a null argument stores NULL.
        ContentValues values = new ContentValues();
        values.put("mi_id", _id);
        values.put("media_id", cloudId);
        values.put("mediaowner_id", mediaOwnerId);
        values.put("mi_title", title);
        values.put("mi_url", url);
        values.put("mi_status", status);
        values.put("_UPDATE_DATE", DateUtil.nowStr());

        String[] whereArgs = new String[]{
                id
        };

        StringBuilder sb_where=new StringBuilder();
        sb_where.append("source_id = 3");
        sb_where.append(" and _ID = ? ");

        int countFlag = sqLiteDatabase.update("DownloadMediaInfo", values,
                sb_where.toString(), whereArgs);

        return countFlag;
    }

    /**
     * update        media      status
     * @param status
     * @param id
     * @return
     */
    public int updatePcDownloadStatus(String id, String status,String url){
        // Performs the same write as updateCloudDownloadStatus with a different argument order: id
        // is the _ID and comes first, then status, then url.
        ContentValues values = new ContentValues();
        values.put("_UPDATE_DATE", DateUtil.nowStr());

        values.put("mi_status", status);
        if(StringUtil.isStringValid(url)){
            values.put("mi_url", url);
        }

        String[] whereArgs = new String[]{
                id
        };

        StringBuilder sb_where=new StringBuilder();
        sb_where.append("source_id = 2");
        sb_where.append(" and _ID= ?");

        int countFlag = sqLiteDatabase.update("DownloadMediaInfo", values,
                sb_where.toString(), whereArgs);

        return countFlag;
    }

    /**
     * update        media      status
     * @param assetId
     * @param title
     * @param url
     * @param status
     * @param id
     * @return
     */
    public int updatePcUploadStatus(String assetId,String title,String url,String status,String id){
        ContentValues values = new ContentValues();
        // asset_id is kept when the new value is not valid, but title and url are always
        // overwritten.
        if(StringUtil.isStringValid(assetId)){
            values.put("asset_id", assetId);
        }
        values.put("mi_title", title);
        values.put("mi_url", url);
        values.put("mi_status", status);
        values.put("_UPDATE_DATE", DateUtil.nowStr());

        String[] whereArgs = new String[]{
                id
        };

        StringBuilder sb_where=new StringBuilder();
        sb_where.append("source_id = 3");
        sb_where.append(" and _ID = ? ");

        int countFlag = sqLiteDatabase.update("DownloadMediaInfo", values,
                sb_where.toString(), whereArgs);

        return countFlag;
    }

    /**
     *
     * @param mi_id
     * @param instanceId
     * @param assetId
     * @param title
     * @param status
     * @param quality
     * @param  owenerId
     */
    public void updateTag2DownloadStatus(String mi_id,String instanceId,String assetId,String
            title ,int status    ,String quality, int owenerId){

        // A null or empty mi_id returns without touching the database. The int owner id is stored
        // as text in mediaowner_id.
        if(TextUtils.isEmpty(mi_id)) return;
        try {
            ContentValues values = new ContentValues();

            values.put("asset_id", assetId);
            values.put("mi_title", title);
            values.put("mi_status", status);
            values.put("mi_quality", quality);

            values.put("mediaowner_id", String.valueOf(owenerId));

            values.put("_UPDATE_DATE", DateUtil.nowStr());

            int flag = sqLiteDatabase.update("DownloadMediaInfo", values,
                    "source_id = 1 and mi_id = ? and instance_id = ?",
                    new String[]{mi_id, instanceId});
            // Warns on any count other than one, including zero matches. Rows that did match stay
            // updated.
            if(1 != flag)
                Log.w(TAG, "updateTag2DownloadStatus multi record miid="+mi_id+" pcId:"+instanceId+" asset="+assetId+" title:"+title);

        }
        catch (SQLiteException e) {}
    }

    /**
     *
     * @param status
     * @param taskId
     * @return
     */
    public int updateStatusByTaskId(int status,long taskId){

        // Sets the status on every row carrying this task_id, of any source, and returns how many
        // rows changed.
        ContentValues values = new ContentValues();

        values.put("mi_status", String.valueOf(status));
        values.put("_UPDATE_DATE", DateUtil.nowStr());

        int affCount = sqLiteDatabase.update("DownloadMediaInfo", values,
                "task_id = ? " , new String[]{String.valueOf(taskId)});
        // Logs when the task_id matched no row or several rows. The update still stands either
        // way.
        if(1!= affCount){
            Log.w(TAG, "not find record taskid="+taskId+" count="+affCount);
        }


        // remove the local file of the single matching record with source 1
        Cursor cursor = sqLiteDatabase.query("DownloadMediaInfo",
                TableSchema.DOWNLOADMEDIAINFO.COLS,
                "source_id = 1 and task_id =?",new String[]{String.valueOf(taskId)}, null, null,null);

        // The file is removed only when exactly one source 1 row has this task_id. Its mi_url is
        // treated as a local path, and this happens whatever status was just written.
        if(1 == cursor.getCount()){
            cursor.moveToFirst();
            // getColumnIndex looks up the name among the queried columns, so
            // TableSchema.DOWNLOADMEDIAINFO.COLS must include mi_url.
            String fileName = cursor.getString(cursor.getColumnIndex("mi_url"));
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        }
        else{
            Log.w(TAG, "not only one record find taskid="+taskId+" count="+cursor.getCount());
        }

        // The cursor is closed on both branches before the update count is returned.
        cursor.close();

        return affCount;
    }


    /**
     *
     * @return 0 not found
     */
    @Override
    public int deleteByID(String id){

        // _ID is the primary key, so at most one row is removed.
        int resultCount = sqLiteDatabase.delete("DownloadMediaInfo"
                ,"_ID =?" , new String[]{id});

        return resultCount;
    }

    /**
     *
     * @return 0 not found
     */
    public int deleteByMiID(String id){

        // Removes every row with this mi_id, across all instances and sources.
        int resultCount = sqLiteDatabase.delete("DownloadMediaInfo"
                ,"mi_id =?" , new String[]{id});

        return resultCount;
    }

    public int deleteAll(){

        // A null where clause deletes every row; the return is the number removed.
        int resultCount = sqLiteDatabase.delete("DownloadMediaInfo", null , null);

        return resultCount;
    }



    /**
     *
     * @return 0 not found
     */
    public int deleteByStatus(String status){

        // The status is appended without binding; for example, "2" gives mi_status=2, which
        // removes every succeeded row.
        String condition="="+status;
        int resultCount = sqLiteDatabase.delete("DownloadMediaInfo"
                ,"mi_status"+ condition , null);

        return resultCount;
    }

    /**
     *
     * @param assetId
     * @param instanceId
     */
    public Cursor queryMediaByPC(String assetId, String instanceId) {

        // A non-empty cursor means a completed (status 2) source 2 record exists for this asset on
        // this instance.
        Cursor cursor = sqLiteDatabase.query("DownloadMediaInfo",
                TableSchema.DOWNLOADMEDIAINFO.COLS,
                "asset_id =?" +
                        " and instance_id=?" +
                        " and mi_status=2" +
                        " and source_id=2",
                new String[]{
                        assetId,
                        instanceId
                },
                null, null, "_UPDATE_DATE DESC");

        return cursor;
    }

    /**
     *
     * @param cloudId
     * @param mediaOwnerId
     */
    public Cursor queryMediaByCloud(String cloudId, String mediaOwnerId) {

        // Performs the same completed-download check, keyed on the cloud media_id and its owner
        // instead of asset and instance.
        Cursor cursor = sqLiteDatabase.query("DownloadMediaInfo",
                TableSchema.DOWNLOADMEDIAINFO.COLS,
                "media_id =?" +
                        " and mediaowner_id=?" +
                        " and mi_status=2" +
                        " and source_id=2",
                new String[]{
                        cloudId,
                        mediaOwnerId
                },
                null, null, "_UPDATE_DATE DESC");

        return cursor;
    }


    /**
     * @param taskId
     * @return the record _ID, or -1 unless exactly one record matches
     */
    public int queryMediaByTaskId(long taskId) {

        // The lookup spans all sources, so two rows sharing a task id also produce -1.
        int flag = -1;

        Cursor cursor = sqLiteDatabase.query("DownloadMediaInfo",TableSchema.DOWNLOADMEDIAINFO.COLS,"task_id =?",new String[]{String.valueOf(taskId)}, null, null,null);

        if(1 == cursor.getCount()){
            cursor.moveToFirst();

            // With exactly one match, the _ID is read from that row. This needs _ID among the
            // queried columns.
            flag = cursor.getInt(cursor.getColumnIndex("_ID"));
        }
        else{
            Log.w(TAG, "not find record taskid="+taskId+" count="+cursor.getCount());
        }

        cursor.close();

        return flag;
    }

    @Override
    public void migration() {

    }
}
