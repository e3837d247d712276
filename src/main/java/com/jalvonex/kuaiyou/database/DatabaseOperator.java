/*
 * Wraps one SQLite database holding three tables: search history, download records and ignored
 * updates. getInstance builds a single shared object whose constructor opens a writable handle
 * through the inner helper, which creates the tables on first use and drops and recreates all of
 * them on a version change. Generic insert, delete, update and query wrappers catch exceptions and
 * log them, returning 0, false or null. The table-specific methods build ContentValues or
 * selections and delegate to those wrappers. Download rows are matched by APP_ID and read back
 * through a fixed column projection whose order getDownFromCurso relies on.
 */
package com.jalvonex.kuaiyou.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvonex.kuaiyou.bean.IgnoreUpdate;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.download.Downloads;
import com.jalvonex.kuaiyou.utils.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseOperator {

    public static final String MY_TAG = "DatabaseOperator";
    /**
     * The database file name; changing it makes the helper open or create a different, empty file.
     */
    private static final String DB_NAME = "kuaiyou.db";
    /**
     * Passed to the helper as the schema version. Raising it, for example from 3 to 4, runs
     * onUpgrade on existing installs, which drops every table and so discards stored downloads,
     * history and ignore entries.
     */
    private int version = 3;

    // 搜索历史列表
    public static final String TABLE_SEARCH_HISTORY = "search_history";
    public static final String SEARCHTIME = "search_time";
    public static final String KEYWORD = "keyword";
    /**
     * Besides _id, no column is unique, so one row per keyword is kept only by
     * insertOrUpdateSearch checking before it inserts.
     */
    public static final String SQL_CREATE_SEARCH_HISTORY_TABLE = "create table if not exists " + TABLE_SEARCH_HISTORY
            + " (_id integer primary key autoincrement not null, " + KEYWORD + "  varchar(50) not null," + SEARCHTIME
            + " searchtime long);";
    /**
     * These drop statements are run only from onUpgrade, before the tables are recreated.
     */
    public static final String SQL_DEL_SEARCH_HISTORY_TABLE = "drop table if exists " + TABLE_SEARCH_HISTORY;

    // 下载显示Table
    public static final String TABLE_DOWNLOAD = "down_threads";
    /**
     * These column names are shared by both the download table and the ignore-update table, so
     * renaming one changes both schemas.
     */
    public static final String URL = "url";
    public static final String FILE_PATH = "file_path";
    public static final String FILESIZE = "file_size";
    public static final String DOWNLOADED_LENGTH = "downloaded_length";
    public static final String UPDATE_TIME = "update_time";
    public static final String STATUS = "status";
    public static final String TYPE = "type";
    public static final String PACKAGE_NAME = "package_name";
    public static final String APP_VERSION = "app_version";
    public static final String APP_VERSION_NAME = "app_version_name";
    public static final String IMAGE_URL = "image_url";
    public static final String APP_NAME = "app_name";
    public static final String APP_ID = "app_id";
    public static final String DOWNLOAD_COUNT = "download_count";
    public static final String HOT_RES_CATEGORY = "hot_res_category";

    // 忽略更新Table
    public static final String TABLE_IGNORE_UPDATE = "ignore_update";
    /**
     * This column exists only in the ignore-update table.
     */
    public static final String UPDATE_HOTFLAG = "hotflag";

    /**
     * Only the package name and app name are NOT NULL here. file_size is declared as text in this
     * table, whereas the download table declares it as an integer.
     */
    public static final String SQL_CREATE_IGNORE_UPDATE_TABLE = "create table if not exists " + TABLE_IGNORE_UPDATE
            + " (_id integer primary key autoincrement not null, " + PACKAGE_NAME + "  varchar(200) not null,"
            + TYPE + " varchar(50)," + APP_ID + " varchar(20)," + UPDATE_HOTFLAG + " varchar(20)," + FILESIZE
            + " varchar(100)," + DOWNLOAD_COUNT + " varchar(20)," + HOT_RES_CATEGORY + " varchar(20)," + APP_NAME
            + "  varchar(200) not null);";

    /**
     * app_id has no unique constraint, so several rows can share one app id. The lookups below
     * return the first match, and queryAllDownloads keeps the last match.
     */
    public static final String SQL_CREATE_DOWNLOAD_TABLE = "create table if not exists " + TABLE_DOWNLOAD
            + " (_id integer primary key autoincrement not null," + URL + " varchar(1024)," + FILE_PATH
            + " varchar(100)," + FILESIZE + " integer," + DOWNLOADED_LENGTH + " integer," + UPDATE_TIME + " long,"
            + STATUS + " integer," + TYPE + " varchar(50)," + PACKAGE_NAME + " varchar(100)," + APP_VERSION
            + " integer," + APP_VERSION_NAME + " varchar(100)," + IMAGE_URL + " varchar(1024)," + APP_NAME
            + " varchar(100)," + DOWNLOAD_COUNT + " varchar(20)," + HOT_RES_CATEGORY + " varchar(20)," + APP_ID
            + " varchar(50))";

    public static final String SQL_DEL_IGNORE_UPDATE_TABLE = "drop table if exists " + TABLE_IGNORE_UPDATE;
    public static final String SQL_DEL_DOWNLOAD_TABLE = "drop table if exists " + TABLE_DOWNLOAD;

    /**
     * The shared instance, created lazily under the lock held by getInstance.
     */
    private static DatabaseOperator instance;
    public Context myContext = null;
    private SQLiteDatabase mySQLiteDatabase = null;
    private DatabaseHelper myDatabaseHelper = null;
    /**
     * The projection for download queries. Its order differs from the create statement
     * (UPDATE_TIME comes fifth, before STATUS), and getDownFromCurso reads the columns by these
     * positions.
     */
    private String[] columns;

    private DatabaseOperator(Context context) {
        // The indices run from 0 to 15: for example, index 4 is UPDATE_TIME, read with getLong,
        // and index 6 is DOWNLOADED_LENGTH. Reordering this array without changing
        // getDownFromCurso would put values into the wrong fields.
        columns = new String[]{
                "_id", DatabaseOperator.URL, DatabaseOperator.FILE_PATH,
                DatabaseOperator.FILESIZE, DatabaseOperator.UPDATE_TIME, DatabaseOperator.STATUS,
                DatabaseOperator.DOWNLOADED_LENGTH, DatabaseOperator.TYPE, DatabaseOperator.PACKAGE_NAME,
                DatabaseOperator.APP_VERSION, DatabaseOperator.APP_VERSION_NAME, DatabaseOperator.IMAGE_URL,
                DatabaseOperator.APP_NAME, DatabaseOperator.APP_ID,
                DatabaseOperator.DOWNLOAD_COUNT, DatabaseOperator.HOT_RES_CATEGORY
        };
        // The context must be stored before openDatabase, because the helper is built from it.
        myContext = context;
        openDatabase();
    }

    /**
     * The method is synchronized, so two first callers cannot create two instances. The context is
     * used only on the first call, and later arguments are ignored.
     */
    public synchronized static DatabaseOperator getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseOperator(context);
        }
        return instance;
    }

    /**
     * Opens only when there is no handle or the handle has been closed, so repeated calls are
     * cheap. If opening fails, the error is only logged and the handle keeps its previous value.
     */
    public void openDatabase() {
        try {
            if (mySQLiteDatabase == null || !mySQLiteDatabase.isOpen()) {
                this.myDatabaseHelper = new DatabaseHelper(myContext);
                this.mySQLiteDatabase = myDatabaseHelper.getWritableDatabase();

                LogUtil.i(MY_TAG, "open Database success");
            }
        } catch (Exception e) {
            LogUtil.e(MY_TAG, "open Database fail", e);
        }
    }

    /**
     * Requires an open database, because it dereferences both fields. Afterwards the handle is
     * null, so other methods need openDatabase again before they can work.
     */
    public void closeDatabase() {
        this.mySQLiteDatabase.close();
        this.mySQLiteDatabase = null;
        this.myDatabaseHelper.close();
        this.myDatabaseHelper = null;
        LogUtil.i(MY_TAG, "close database success");
    }

    /**
     * Unlike the wrappers below, this method has no try block, so SQL errors reach the caller.
     */
    public void executeSQL(String strSql) {
        this.mySQLiteDatabase.execSQL(strSql);
    }

    /**
     * Returns the new row id on success. SQLiteDatabase.insert returns -1 when the insert fails,
     * and the method returns 0 if an exception was thrown. Anything not greater than 0 is logged
     * as a failure.
     */
    public long insertData(String strTableName, ContentValues initialValues) {
        long result = 0;
        try {
            result = mySQLiteDatabase.insert(strTableName, null, initialValues);
            if (result > 0) {
                LogUtil.i(MY_TAG, "insert data in " + strTableName + " success");
            } else {
                LogUtil.e(MY_TAG, "insert data failed");
            }
        } catch (Exception e) {
            LogUtil.e("Database Operator insertData", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns true only when at least one row was removed. Returns false when no row matched or an
     * exception was caught.
     */
    public boolean deleteData(String strTableName, String whereClause, String whereArgs[]) {
        boolean flag = false;
        try {
            int result = mySQLiteDatabase.delete(strTableName, whereClause, whereArgs);
            if (result > 0) {
                flag = true;
            } else {
                flag = false;
            }
        } catch (Exception e) {
            LogUtil.e("Database Operator deleteData", e.getMessage(), e);
        }
        return flag;
    }

    /**
     * Returns false when no row matched, even though "success" is still logged in that case. An
     * exception also leaves the result false.
     */
    public boolean updateData(String strTableName, ContentValues updateValues, String whereClause,
                              String whereArgs[]) {
        boolean flag = false;
        int result = 0;
        try {
            result = mySQLiteDatabase.update(strTableName, updateValues, whereClause, whereArgs);
            if (result > 0) {
                flag = true;
            } else {
                flag = false;
            }
            LogUtil.i("Database Operator updateData", "success");
        } catch (Exception e) {
            LogUtil.e("Database Operator updateData", e.getMessage(), e);
        }
        return flag;
    }

    /**
     * Returns null if the query throws. Every caller in this class checks for null, and the caller
     * must close the returned cursor.
     */
    public Cursor fetchDataByCondition(String strTableName, String[] columns, String selection,
                                       String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        Cursor cursor = null;
        try {
            cursor = mySQLiteDatabase
                    .query(strTableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (Exception e) {
            LogUtil.e("Database Operator queryData", e.getMessage(), e);
        }
        return cursor;
    }


    /**
     * A non-static inner class, so the constructor can read the outer instance's version field.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {

            super(context, DatabaseOperator.DB_NAME, null, DatabaseOperator.this.version);
        }

        /**
         * Called by SQLiteOpenHelper only when the database file has no schema yet. The create
         * statements use "if not exists", so they are harmless when run again from onUpgrade.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(DatabaseOperator.SQL_CREATE_SEARCH_HISTORY_TABLE);
            db.execSQL(DatabaseOperator.SQL_CREATE_DOWNLOAD_TABLE);
            db.execSQL(SQL_CREATE_IGNORE_UPDATE_TABLE);
        }

        /**
         * Ignores oldVersion and newVersion: any upgrade wipes all three tables and rebuilds them
         * empty through onCreate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.execSQL(DatabaseOperator.SQL_DEL_SEARCH_HISTORY_TABLE);
            db.execSQL(DatabaseOperator.SQL_DEL_DOWNLOAD_TABLE);
            db.execSQL(SQL_DEL_IGNORE_UPDATE_TABLE);
            onCreate(db);
        }
    }

    /**
     * A new row starts as STATUS_WAITING with no file size, path or downloaded length; updateFile
     * and updateDownProgress fill these in later. No existence check is made, so calling this
     * twice for one appId stores two rows.
     */
    public void insertDown(String url, String packageName, String name, String type,
                           String imageUrl, int version, final String appId, String download_count, String hot_res_category) {
        ContentValues cv = new ContentValues();
        cv.put(URL, url);
        cv.put(PACKAGE_NAME, packageName);
        cv.put(UPDATE_TIME, System.currentTimeMillis());
        cv.put(STATUS, Constants.STATUS_WAITING);
        cv.put(APP_NAME, name);
        cv.put(TYPE, type);
        cv.put(IMAGE_URL, imageUrl);
        cv.put(APP_VERSION, version);
        cv.put(APP_ID, appId);
        cv.put(DOWNLOAD_COUNT, download_count);
        cv.put(HOT_RES_CATEGORY, hot_res_category);
        insertData(TABLE_DOWNLOAD, cv);
    }

    /**
     * Removes every row with this app id, including any duplicates.
     */
    public void deleteDown(String appId) {
        deleteData(TABLE_DOWNLOAD, APP_ID + "=?", new String[]{appId});
    }

    public void deleteDownByStatus(int status) {
        deleteData(TABLE_DOWNLOAD, STATUS + "=?", new String[]{String.valueOf(status)});
    }

    /**
     * The row is matched on APP_ID. A status of -1 leaves STATUS unchanged.
     */
    public void updateDownProgress(String appId, int downloadlength, int status) {
        ContentValues cv = new ContentValues();
        cv.put(DOWNLOADED_LENGTH, downloadlength);
        // The timestamp is refreshed on every progress write, and this value drives the
        // newest-first order that queryDownloads uses for the downloading list.
        cv.put(UPDATE_TIME, System.currentTimeMillis());
        if (status != -1) {
            cv.put(STATUS, status);
        }
        updateData(TABLE_DOWNLOAD, cv, APP_ID + "=?", new String[]{appId});
    }

    /**
     * Records the file size and local path for the app's row. The same -1 rule as
     * updateDownProgress applies, so a status of -1 leaves STATUS unchanged.
     */
    public void updateFile(String appId, int fileSize, String filePath, int status) {
        ContentValues cv = new ContentValues();
        cv.put(FILESIZE, fileSize);
        cv.put(FILE_PATH, filePath);
        if (status != -1) {
            cv.put(STATUS, status);
        }
        cv.put(UPDATE_TIME, System.currentTimeMillis());
        updateData(TABLE_DOWNLOAD, cv, APP_ID + "=?", new String[]{appId});
    }

    /**
     * Sets the status unconditionally, with no -1 sentinel, and refreshes the timestamp.
     */
    public void updateDownStatus(String appId, int status) {
        ContentValues cv = new ContentValues();
        cv.put(STATUS, status);
        cv.put(UPDATE_TIME, System.currentTimeMillis());
        updateData(TABLE_DOWNLOAD, cv, APP_ID + "=?", new String[]{appId});
    }

    /**
     * Returns the first row for the app id and closes the cursor on both branches. Returns null
     * when there is no row or the query failed.
     */
    public Downloads isDownExsit(String appId) {
        Cursor c = fetchDataByCondition(TABLE_DOWNLOAD, columns, APP_ID
                + "=?", new String[]{appId}, null, null, null, null);
        if (c != null && c.moveToNext()) {
            Downloads entity = getDownFromCurso(c);
            c.close();
            return entity;
        } else if (c != null) {
            c.close();
        }
        return null;
    }

    /**
     * Runs the same query as isDownExsit and returns the same result.
     */
    public Downloads isDownExsitByAppId(String appId) {
        Cursor c = fetchDataByCondition(TABLE_DOWNLOAD, columns, APP_ID
                + "=?", new String[]{appId}, null, null, null, null);
        if (c != null && c.moveToNext()) {
            Downloads entity = getDownFromCurso(c);
            c.close();
            return entity;
        } else if (c != null) {
            c.close();
        }
        return null;
    }

    /**
     * flag 1 正在下载列表 flag 2 已下载完成列表 flag 3 下载管理列表
     */
    public List<Downloads> queryDownloads(int flag) {
        // Status thresholds split the rows. A status above 4 counts as finished, and 4 or below as
        // not finished. The downloading list takes only statuses up to 1, ordered by status
        // ascending and then by the newest update time. For example, status 5 lands only in the
        // finished list. Any other flag leaves both the selection and the order null, which
        // returns all rows unsorted.
        String selection = null;
        String order = null;
        if (flag == Constants.QUERY_FINISHED) {
            selection = DatabaseOperator.STATUS + ">4";
        } else if (flag == Constants.QUERY_NOT_FINISHED) {
            selection = DatabaseOperator.STATUS + "<=4";
        } else if (flag == Constants.QUERY_DOWNLOADING) {
            selection = DatabaseOperator.STATUS + "<=1";
            order = DatabaseOperator.STATUS + " asc," + DatabaseOperator.UPDATE_TIME + " desc";
        }
        Cursor c = fetchDataByCondition(DatabaseOperator.TABLE_DOWNLOAD, columns, selection, null,
                null, null, order, null);
        List<Downloads> downList = new ArrayList<Downloads>();
        if (c != null) {
            while (c.moveToNext()) {
                downList.add(getDownFromCurso(c));
            }
            c.close();
        }
        return downList;
    }

    /**
     * Returns null only if the query failed, and an empty map when the table is empty. Because the
     * map is keyed by app id, a later duplicate row replaces an earlier one.
     */
    public Map<String, Downloads> queryAllDownloads() {
        Cursor c = fetchDataByCondition(DatabaseOperator.TABLE_DOWNLOAD, columns, null,
                null, null, null, null, null);
        Map<String, Downloads> downloads = new HashMap<String, Downloads>();
        if (c != null) {
            while (c.moveToNext()) {
                Downloads entity = getDownFromCurso(c);
                downloads.put(entity.getAppId(), entity);
            }
            c.close();
        } else {
            return null;
        }
        return downloads;
    }

    /**
     * Reads the cursor by position, so the cursor must come from the columns projection; a cursor
     * with any other projection would misassign fields.
     */
    private Downloads getDownFromCurso(Cursor c) {
        return new Downloads(c.getInt(0), c.getString(1), c.getString(2),
                c.getInt(3), c.getLong(4), c.getInt(5), c.getInt(6), c.getString(7),
                c.getString(8), c.getInt(9), c.getString(10), c.getString(11), c.getString(12), c.getString(13), c.getString(14), c.getString(15));
    }

    /**
     * Stores file size and download count as strings, matching this table's text columns. No
     * duplicate check is made before inserting.
     */
    public void insertIgnoreUpdate(String name, String packageName, String appId, String hotFlag,
                                   String type, String fileSize, String download_count, String hot_res_category) {
        ContentValues cv = new ContentValues();
        cv.put(APP_NAME, name);
        cv.put(PACKAGE_NAME, packageName);
        cv.put(APP_ID, appId);
        cv.put(UPDATE_HOTFLAG, hotFlag);
        cv.put(TYPE, type);
        cv.put(FILESIZE, fileSize);
        cv.put(DOWNLOAD_COUNT, download_count);
        cv.put(HOT_RES_CATEGORY, hot_res_category);
        insertData(TABLE_IGNORE_UPDATE, cv);
    }

    /**
     * Matches on package name rather than app id, removing every ignore entry for that package.
     */
    public void delIgnoreUpdate(String packageName) {
        deleteData(TABLE_IGNORE_UPDATE, PACKAGE_NAME + "=?", new String[]{packageName});
    }

    public List<IgnoreUpdate> queryIgnoreUpdates() {
        // This local array shadows the field of the same name. The eight values passed to
        // IgnoreUpdate follow this local order.
        String columns[] = new String[]{APP_NAME, PACKAGE_NAME, TYPE, FILESIZE, DOWNLOAD_COUNT, HOT_RES_CATEGORY, APP_ID, UPDATE_HOTFLAG};
        Cursor c = fetchDataByCondition(TABLE_IGNORE_UPDATE, columns, null, null, null, null, null, null);
        List<IgnoreUpdate> iUpdates = new ArrayList<IgnoreUpdate>();
        if (c != null) {
            while (c.moveToNext()) {
                iUpdates.add(new IgnoreUpdate(c.getString(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7)));
            }
            c.close();
        }
        return iUpdates;
    }

    /**
     * Keeps one row per keyword as long as inserts go through this method: a repeat search only
     * moves its timestamp, which lifts the keyword to the top of getAllKeywords.
     */
    public void insertOrUpdateSearch(String keyword) {
        if (isKeywordExsit(keyword)) {
            updateSearch(keyword);// 更新时间
        } else {
            ContentValues cv = new ContentValues();
            cv.put(SEARCHTIME, Calendar.getInstance().getTimeInMillis());
            cv.put(KEYWORD, keyword);
            insertData(TABLE_SEARCH_HISTORY, cv);
        }

    }

    /**
     * Updates the timestamp of every row whose keyword matches exactly.
     */
    public void updateSearch(String keyword) {
        ContentValues cv = new ContentValues();
        cv.put(SEARCHTIME, Calendar.getInstance().getTimeInMillis());
        updateData(TABLE_SEARCH_HISTORY, cv, KEYWORD + "=?", new String[]{keyword});
    }

    /**
     * True when at least one row holds exactly this keyword. A failed query counts as false.
     */
    public boolean isKeywordExsit(String keyword) {
        boolean flag = false;
        Cursor c = fetchDataByCondition(TABLE_SEARCH_HISTORY, new String[]{"_id"}, KEYWORD
                        + "=?", new String[]{keyword}, null, null, null, null);
        if (c != null && c.moveToNext()) {
            flag = true;
        }
        if (c != null) {
            c.close();
        }
        return flag;
    }

    /**
     * Returns keywords newest first by search time. When the query fails, the result is an empty
     * list rather than null.
     */
    public List<String> getAllKeywords() {
        Cursor cursor = fetchDataByCondition(TABLE_SEARCH_HISTORY, new String[]{KEYWORD, "_id"}, null,
                null, null, null, SEARCHTIME + " desc", null);
        List<String> keys = new ArrayList<String>();
        while (cursor != null && cursor.moveToNext()) {
            keys.add(cursor.getString(0));
        }
        if (cursor != null) {
            cursor.close();
        }
        return keys;
    }
}
