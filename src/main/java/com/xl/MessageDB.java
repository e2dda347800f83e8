/*
 * Stores chat data in a per-user SQLite file: a msglist table summarising conversations, plus one
 * table per peer holding message time and content. insert writes to both and creates the peer's
 * table on first use. querylist and querycontent return cursors and keep their handle in db, so
 * the cursors stay usable until close(). del and dellist remove summary rows, reusing that handle
 * or opening one.
 */
package com.xl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MessageDB 
     extends SQLiteOpenHelper{
	
	//聊天列表DB配置
    private static final String DB_NAME = "msg%s.db";
    public static final String TBL_NAME_MSGLIST = "msglist";
    public static final String TBL_NAME_MSGCONTENT = "msglist%s";
    
    //聊天列表表的字段
    public static final String DB_TAG_ID = "xlno";
    public static final String DB_TAG_NICK = "nick";
    public static final String DB_TAG_HEADMD5 = "headmd5";
    public static final String DB_TAG_UNREADMSG = "unread";
    public static final String DB_TAG_LASTMSG = "last";
    public static final String DB_TAG_LASTMSGTIME = "lasttime";

  //聊天内容中表的字段
    public static final String DB_TAG_TIME = "time";
    public static final String DB_TAG_CONTENT = "content";
  
    
    private static final String CREATE_TAB_LIST = " create table msglist("
    	+"_id integer primary key autoincrement,"
    	+DB_TAG_ID+","
    	+DB_TAG_NICK+","
    	+DB_TAG_HEADMD5+","
    	+DB_TAG_UNREADMSG+","
    	+DB_TAG_LASTMSG+","
    	+DB_TAG_LASTMSGTIME+") ";

    /**
     * The "if not exists" clause lets insert run this before every message without failing once
     * the table exists.
     */
    private static final String CREATE_TAB_CONTENT = " create table if not exists %s("
    	+"_id integer primary key autoincrement,"
    	+DB_TAG_TIME+","
    	+DB_TAG_CONTENT+") ";

    /**
     * Shared handle used by cursors and deletes. onCreate, the query methods, del and dellist set
     * it; close clears it, and so does insert when it closes a handle it opened itself.
     */
    private SQLiteDatabase db;
    
    String myid =MyAppAplication.getName(); 
    public MessageDB(Context c, String myid){
        // 参数分别代表：上下文，数据库名，游标工厂，数据库版本号
    	super(c, String.format(DB_NAME, myid), null, 2);
    }

    public void onCreate(SQLiteDatabase db){
    	this.db=db;//保存数据库句柄
        db.execSQL(CREATE_TAB_LIST);
    }
    
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
    	
    }
    
    /**
     * Doubles every double quote and wraps the name in quotes, so id a"b gives "msglista""b".
     */
    String getMsgContentTabName(String id){
    	//表名加引号，防止id中的特殊字符改变SQL语句
    	return "\"" + String.format(TBL_NAME_MSGCONTENT, id).replace("\"", "\"\"") + "\"";
    }
    
    String getCreateTabContentStr(String id){
    	return String.format(CREATE_TAB_CONTENT, getMsgContentTabName(id));
    }
    
    // 增加数据
    public void insert(ContentValues values, boolean isSend){
    	// getWritableDatabase returns the already-open instance when there is one, so comparing it
    	// with kept tells whether this call opened the handle.
    	SQLiteDatabase kept = this.db;
    	SQLiteDatabase db = this.getWritableDatabase();
    	String id = values.getAsString(MessageDB.DB_TAG_ID);
    	
    	ContentValues values1 = new ContentValues();
    	
    	//插入消息列表
    	values1.put(MessageDB.DB_TAG_ID, values.getAsString(MessageDB.DB_TAG_ID));
    	values1.put(MessageDB.DB_TAG_NICK, values.getAsString(MessageDB.DB_TAG_NICK));
    	values1.put(MessageDB.DB_TAG_LASTMSG, values.getAsString(MessageDB.DB_TAG_CONTENT));
    	values1.put(MessageDB.DB_TAG_LASTMSGTIME, values.getAsString(MessageDB.DB_TAG_TIME));
    	values1.put(MessageDB.DB_TAG_HEADMD5, values.getAsString(MessageDB.DB_TAG_HEADMD5));
    	values1.put(MessageDB.DB_TAG_UNREADMSG, 1);
    	db.insert("msglist", null, values1);
    	
    	//插入消息内容
    	values1.clear();
    	values1.put(MessageDB.DB_TAG_TIME, values.getAsString(MessageDB.DB_TAG_TIME));
    	values1.put(MessageDB.DB_TAG_CONTENT, values.getAsString(MessageDB.DB_TAG_CONTENT));
    	String dbstr = this.getCreateTabContentStr(""+id);
    	db.execSQL(dbstr);
    	dbstr =  this.getMsgContentTabName(""+id);
    	db.insert(dbstr, null, values1);	
    	//只关闭本次打开的句柄，querylist等保存的共享句柄留给close()
    	if(kept!=db){
    	   db.close();
    	   this.db=null;
    	}
    	
    	Log.i("MyFavrite", "add");
    }
    
    /**
     * 查询所有好友列表上的消息.
     * @return 查询所需要的结果指针.
     */
    public Cursor querylist() {
    	SQLiteDatabase db = this.getWritableDatabase();
    	// Rows come back newest first by _id.
    	Cursor c = db.query("msglist", null, null, null, "_id", null, "_id desc");
    	this.db = db;
    	return c;
    }
    
    /**
     * 查询所有好友内容上的消息.
     * @return 查询所需要的结果指针.
     */
    public Cursor querycontent(String id) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	// Fails for a peer without a table, since only insert creates these tables.
    	Cursor c = db.query(this.getMsgContentTabName(id), null, null, null, null, null, null);
    	this.db = db;
    	return c;
    }
    
    /**
     * 根据行ID删除消息列表中一行.
     * @param id 要删除的行ID.
     */
    public void del(int id){
    	// id is the msglist _id, not the peer id; only the summary row is removed.
    	if(this.db==null)
    	   this.db=this.getWritableDatabase();
    	this.db.delete("msglist", "_id=?", new String[] { String.valueOf(id)});
    }
    
    /**
     * 根据好友ID删除消息列表中的记录.
     * @param id 好友ID.
     */
    public void dellist(String id){
    	if(this.db==null)
    	   this.db=this.getWritableDatabase();
    	// Removes every summary row for that peer; the peer's content table is kept.
    	this.db.delete("msglist", "xlno=?", new String[] { id});
    }
    
    @Override
    public void close(){
    	// Closes the shared handle, which also invalidates cursors returned by the query methods.
    	if(this.db!=null)
    	   this.db.close();
    	this.db=null;
    }
}
