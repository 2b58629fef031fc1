/*
 * Moves TableData objects in and out of the fetalheart table through a database handle obtained
 * from the application object, reached by casting the context's application context to
 * ApplicationEx. Reads query every column of every row ordered by start_time descending and copy
 * columns into TableData by name; the single-row lookups scan that result in Java and stop at the
 * first match. Writes build ContentValues for one insert or for updates of hasResult or server_id,
 * selected by start_time or server_id. Each method fetches its database handle afresh and closes
 * any cursor it opened.
 */
package com.belterix.home.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belterix.home.ApplicationEx;

import java.util.ArrayList;
import java.util.List;

/**
 *  数据库操作工具类
 */
public class TableDataUtil {
    /**
     * 获取全部数据，按开始时间倒序
     * @param context
     * @return
     */
    public static List<TableData> getTableData(Context context){
        List<TableData> lists = new ArrayList<>();
        ApplicationEx app = (ApplicationEx) context.getApplicationContext();
        SQLiteDatabase db = app.getDB().getReadableDatabase();
        // Null projection and selection fetch all columns and rows; "start_time desc" puts the
        // latest session first, and the list keeps that order.
        Cursor cursor = db.query("fetalheart",null,null,null,null,null,"start_time" + " desc");
        TableData tableData;
        // An empty table yields an empty list, not null.
        while (cursor.moveToNext()) {
            tableData = new TableData();
            tableData.setStart_time(cursor.getLong(cursor.getColumnIndex("start_time")));
            tableData.setEnd_time(cursor.getLong(cursor.getColumnIndex("end_time")));
            tableData.setDay(cursor.getInt(cursor.getColumnIndex("day")));
            // The hasResult column lands in the hasRead field.
            tableData.setHasRead(cursor.getInt(cursor.getColumnIndex("hasResult")));
            tableData.setServerid(cursor.getInt(cursor.getColumnIndex("server_id")));
            tableData.setFetalheart(cursor.getString(cursor.getColumnIndex("fetalheart")));
            tableData.setToco(cursor.getString(cursor.getColumnIndex("toco")));
            tableData.setMove(cursor.getString(cursor.getColumnIndex("move")));

            tableData.setServiceheart(cursor.getString(cursor.getColumnIndex("serviceheart")));
            tableData.setServicetoco(cursor.getString(cursor.getColumnIndex("servicetoco")));
            tableData.setServicemove(cursor.getString(cursor.getColumnIndex("servicemove")));
            tableData.setServicetime(cursor.getString(cursor.getColumnIndex("servicetime")));
            tableData.setToken(cursor.getString(cursor.getColumnIndex("token")));
            lists.add(tableData);
        }
        cursor.close();

        return lists;
    }

    /**
     * 根据时间获取对应的数据
     * @param context
     * @param start_time
     * @return
     */
    public static TableData getDataByTime(Context context,long start_time){
        ApplicationEx app = (ApplicationEx) context.getApplicationContext();
        SQLiteDatabase db = app.getDB().getReadableDatabase();
        // No WHERE clause is used; the whole table is read and each row's start_time is compared
        // to the argument in the loop below.
        Cursor cursor = db.query("fetalheart",null,null,null,null,null,"start_time" + " desc");
        // Created before the loop, so a miss returns a TableData with default values (start_time
        // 0, strings null) rather than null.
        TableData tableData = new TableData();
        while (cursor.moveToNext()) {

            if((start_time)==cursor.getLong(cursor.getColumnIndex("start_time"))){
                tableData.setStart_time(cursor.getLong(cursor.getColumnIndex("start_time")));
                tableData.setEnd_time(cursor.getLong(cursor.getColumnIndex("end_time")));
                tableData.setDay(cursor.getInt(cursor.getColumnIndex("day")));
                tableData.setHasRead(cursor.getInt(cursor.getColumnIndex("hasResult")));
                tableData.setServerid(cursor.getInt(cursor.getColumnIndex("server_id")));
                tableData.setFetalheart(cursor.getString(cursor.getColumnIndex("fetalheart")));
                tableData.setToco(cursor.getString(cursor.getColumnIndex("toco")));
                tableData.setMove(cursor.getString(cursor.getColumnIndex("move")));

                tableData.setServiceheart(cursor.getString(cursor.getColumnIndex("serviceheart")));
                tableData.setServicetoco(cursor.getString(cursor.getColumnIndex("servicetoco")));
                tableData.setServicemove(cursor.getString(cursor.getColumnIndex("servicemove")));
                tableData.setServicetime(cursor.getString(cursor.getColumnIndex("servicetime")));
                tableData.setToken(cursor.getString(cursor.getColumnIndex("token")));
                // If several rows share the start_time, only the first one the cursor yields is
                // copied.
                break;
            }
        }
        cursor.close();

        return tableData;
    }

    /**
     * 添加一条
     * @param context
     * @param tableData
     */
    public static void addTabelData(Context context,TableData tableData){
        ApplicationEx app = (ApplicationEx) context.getApplicationContext();
        SQLiteDatabase db = app.getDB().getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("start_time", tableData.getStart_time());
        values.put("end_time", tableData.getEnd_time());
        values.put("day", tableData.getDay());
        // hasResult is stored as 0 on every insert, whatever the object's hasRead holds;
        // modifyResult or modifyReadState change it later.
        values.put("hasResult", 0);
        values.put("server_id", tableData.getServerid());
        values.put("fetalheart", tableData.getFetalheart());
        values.put("toco", tableData.getToco());
        values.put("move", tableData.getMove());

        values.put("serviceheart", tableData.getServiceheart());
        values.put("servicetoco", tableData.getServicetoco());
        values.put("servicemove", tableData.getServicemove());
        values.put("servicetime", tableData.getServicetime());
        values.put("token", tableData.getToken());
        // _id is omitted so SQLite assigns it; the row id or -1 that insert returns is not passed
        // back to the caller.
        db.insert("fetalheart", null, values);
    }

    /**
     * 修改hasResult
     * @param context
     * @param serviceid
     * @param hasResult
     */
    public static void modifyResult(Context context, int serviceid, int hasResult){
        ApplicationEx app = (ApplicationEx) context.getApplicationContext();
        SQLiteDatabase db = app.getDB().getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("hasResult", hasResult);
        String whereClause = "server_id" + "=?";
        // The int is bound as text, e.g. 42 becomes "42"; the INTEGER affinity of server_id makes
        // SQLite compare it as a number, and every matching row is updated, or none if nothing
        // matches.
        String[] whereArgs = {""+serviceid};
        db.update("fetalheart",values,whereClause,whereArgs);
    }

    /**
     * 修改server_id
     * @param context
     * @param starTtime
     * @param serviceid
     */
    public static void modifyService(Context context,long starTtime,int serviceid){
        ApplicationEx app = (ApplicationEx) context.getApplicationContext();
        SQLiteDatabase db = app.getDB().getReadableDatabase();
        ContentValues values = new ContentValues();
        // Only server_id changes; the row is picked by its start_time.
        values.put("server_id", serviceid);
        String whereClause = "start_time" + "=?";
        // start_time is bound as text, e.g. 1500 becomes "1500"; the column's numeric affinity
        // lets it match the stored number.
        String[] whereArgs = {""+starTtime};
        db.update("fetalheart",values,whereClause,whereArgs);
    }

    /**
     * Sets the same hasResult column as modifyResult, but selects rows by start_time instead of
     * server_id.
     */
    public static void modifyReadState(Context context,long starTtime,int hasRead){
        ApplicationEx app = (ApplicationEx) context.getApplicationContext();
        SQLiteDatabase db = app.getDB().getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("hasResult", hasRead);
        String whereClause = "start_time" + "=?";
        String[] whereArgs = {""+starTtime};
        db.update("fetalheart",values,whereClause,whereArgs);
    }

    /**
     * The server id string is bound as given without parsing, unlike getDataByServerID, which
     * parses it to an int.
     */
    public static void modifyReadState(Context context,String serverId,int hasRead){
        ApplicationEx app = (ApplicationEx) context.getApplicationContext();
        SQLiteDatabase db = app.getDB().getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("hasResult", hasRead);
        String whereClause = "server_id" + "=?";
        String[] whereArgs = {serverId};
        db.update("fetalheart",values,whereClause,whereArgs);
    }

    /**
     * 根据服务器ID获取对应的数据
     * @param context
     * @param serverId
     * @return
     */
    public static TableData getDataByServerID(Context context,String serverId){
        ApplicationEx app = (ApplicationEx) context.getApplicationContext();
        SQLiteDatabase db = app.getDB().getReadableDatabase();
        Cursor cursor = db.query("fetalheart",null,null,null,null,null,"start_time" + " desc");
        // As in getDataByTime, a miss returns a default-valued TableData rather than null.
        TableData tableData = new TableData();
        while (cursor.moveToNext()) {
            // serverId is parsed on every row, so a null or non-numeric value throws
            // NumberFormatException at the first row; with an empty table the loop never runs and
            // an empty TableData comes back instead.
            if((Integer.parseInt(serverId)) ==cursor.getInt(cursor.getColumnIndex("server_id"))){
                tableData.setStart_time(cursor.getLong(cursor.getColumnIndex("start_time")));
                tableData.setEnd_time(cursor.getLong(cursor.getColumnIndex("end_time")));
                tableData.setDay(cursor.getInt(cursor.getColumnIndex("day")));
                tableData.setHasRead(cursor.getInt(cursor.getColumnIndex("hasResult")));
                tableData.setServerid(cursor.getInt(cursor.getColumnIndex("server_id")));
                tableData.setFetalheart(cursor.getString(cursor.getColumnIndex("fetalheart")));
                tableData.setToco(cursor.getString(cursor.getColumnIndex("toco")));
                tableData.setMove(cursor.getString(cursor.getColumnIndex("move")));

                tableData.setServiceheart(cursor.getString(cursor.getColumnIndex("serviceheart")));
                tableData.setServicetoco(cursor.getString(cursor.getColumnIndex("servicetoco")));
                tableData.setServicemove(cursor.getString(cursor.getColumnIndex("servicemove")));
                tableData.setServicetime(cursor.getString(cursor.getColumnIndex("servicetime")));
                tableData.setToken(cursor.getString(cursor.getColumnIndex("token")));
                break;
            }
        }
        cursor.close();

        return tableData;
    }

}
