/*
 * Opens a SQLite database file named msgcontentlist that holds one table of the same name with
 * time and content columns, and returns its rows newest first.
 */
package com.xl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyMessage extends SQLiteOpenHelper {
	private SQLiteDatabase db;
	String id;

	public static final String TBL_NAME_MSGCONTENTLIST = "msgcontentlist";

	public static final String DB_TAG_TIME = "time";
	public static final String DB_TAG_CONTENT = "content";
	//存储内容

	String date;

	String content;

	private static final String CREATE_MSGCONTENTLIST = " create table %s(_id integer primary key autoincrement,"
		+ DB_TAG_TIME + "," + DB_TAG_CONTENT + ") ";

	String getCreateMsgListDBStr(String id) {
		// The %s placeholder is filled with the fixed table name, so every call yields the same
		// statement.
		String create = String.format(CREATE_MSGCONTENTLIST, TBL_NAME_MSGCONTENTLIST);
		return create;
	}

	MyMessage(Context context) {
		super(context, TBL_NAME_MSGCONTENTLIST, null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		this.db = db;
		db.execSQL(getCreateMsgListDBStr(id)); // 创建DB

	}

	@Override
	public void close() {
		if (db != null) {
			db.close();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		

	}

	public Cursor query() {

		SQLiteDatabase db = this.getWritableDatabase();

		// Grouping by the unique _id keeps every row. The cursor is returned unpositioned and its
		// database left open.
		Cursor c = db.query(TBL_NAME_MSGCONTENTLIST, null, null, null,
				"_id", null, "_id desc");

		return c;
	}

	public void del(int id) {
		if (db == null) {
			db = this.getWritableDatabase();
		}
	}

	public void del(String ID) {
		if (db == null) {
			db = this.getWritableDatabase();
		}
	}

}
